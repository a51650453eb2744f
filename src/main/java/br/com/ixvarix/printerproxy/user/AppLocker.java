/*
 * Enum singleton that lets a second copy of the app detect a running one by taking an exclusive OS
 * lock on a fixed file in the JVM temp directory.
 */
package br.com.ixvarix.printerproxy.user;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Paths;

public enum AppLocker {
  I;

  private RandomAccessFile randomAccessFile;
  private FileLock fileLock;

  public static AppLocker instance() {
    return I;
  }

  /**
   * Evita que o aplicativo seja executado mais de uma vez no mesmo usuário
   */
  public boolean tryLock() throws IOException {
    File file = Paths.get(
          System.getProperty("java.io.tmpdir"),
          ".acmelabs-gpp.lock"
    ).toFile();

    randomAccessFile = new RandomAccessFile(file, "rw");
    // This returns null rather than blocking when another process holds the lock. The file stays
    // open because closing it would release the lock.
    fileLock = randomAccessFile.getChannel().tryLock();

    return (fileLock != null);
  }


  public void unlock() {
    try {
      fileLock.release();
      randomAccessFile.close();
      System.out.println("Closing");
    } catch (Exception ex) {
      System.out.print(ex.getMessage());
    }
  }
}
