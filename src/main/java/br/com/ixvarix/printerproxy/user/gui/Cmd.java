/*
 * Runs external commands with stderr merged into stdout. The exec overloads drain the output on a
 * daemon monitor thread, throw it away, and report success from the exit code, unless told not to
 * wait. execWithOutput reads all the output as text and returns it, or null on failure. The List
 * overloads turn the list into an array and call the array versions; quote builds a double-quoted
 * argument.
 */
package br.com.ixvarix.printerproxy.user.gui;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cmd {

  private static final int BUFFER_SIZE = 8 * 1024;

  private static final Logger Log = LoggerFactory.getLogger(Cmd.class);

  /**
   * Same as the three-argument version with wait set to true, so it blocks until the process
   * exits.
   */
  public static boolean exec(String label, String... cmd) {
    return exec(label, true, cmd);
  }

  public static boolean exec(String label, boolean wait, String... cmd) {
    Log.info("** EXEC '{}'\r\n\t{}", label, Arrays.toString(cmd));
    // Shared with the monitor thread, which checks it to stop reading once a waited-for command
    // has finished.
    final AtomicBoolean pararMonitor = new AtomicBoolean(false);
    Process proc = null;
    Thread tStd = null;

    try {
      // Used as a suffix in the monitor thread's name, so two runs with the same label get
      // different thread names.
      String ts = String.valueOf(System.currentTimeMillis());
      proc = new ProcessBuilder(cmd)
          .redirectErrorStream(true)
          .start();
      // The output is drained even though it is discarded, so the child process never stalls
      // writing to a full pipe.
      tStd = monitorarExec(label, ts, proc.getInputStream(), false, pararMonitor);

      // With wait false the method returns true right after start and never checks the exit code.
      if (wait) {
        final int exitCode = proc.waitFor();
        if (exitCode != 0) {
          Log.error("{} - Execução falhou! Detalhes no log.", label);
          return false;
        }
        Log.info("ok.\n");
      } else
        Log.info("Comando enviado. Não espero conclusão.");
      return true;
    }
    catch (InterruptedException e) {
      Log.warn("{} - InterruptedException. Saindo.", label);
      return false;
    }
    catch (IOException e) {
      Log.error("{} - Erro ao executar.", label);
      return false;
    }
    finally {
      // With wait false the monitor keeps draining until the process closes its output.
      if (wait) {
        pararMonitor.set(true);
        if (tStd != null)
          tStd.interrupt();
      }
    }
  }

  public static boolean exec(String label, List<String> cmd) {
    return exec(label, true, cmd);
  }

  public static boolean exec(String label, boolean wait, List<String> cmd) {
    return exec(label, wait, cmd.toArray(new String[cmd.size()]));
  }

  /**
   * Null or blank input gives "\"\"". Inner double quotes get a backslash, so a"b becomes "a\"b".
   */
  public static String quote(String s) {
    if ((s == null) || (s.trim().isEmpty()))
      return "\"\"";
    String tmp = s;
    if (tmp.indexOf('"') > -1)
      tmp = tmp.replace("\"", "\\\"");
    return "\"" + tmp + "\"";
  }

  private static Thread monitorarExec(
      final String label,
      final String sufixo,
      final InputStream in,
      final boolean error,
      final AtomicBoolean pararMonitor) {

    final String tname = "Exec-" + label + "-monitor-"
        + (error ? "-error" : "") + "-" + sufixo;

    Thread t = new Thread(new Runnable(){

      public void run() {
        // If the flag is already set before the thread gets to run, nothing is read.
        if (pararMonitor.get())
          return;

        try (BufferedInputStream bis = new BufferedInputStream(in)) {
          byte[] bytes = new byte[BUFFER_SIZE];
          // Each read blocks, so the flag is only checked after data arrives or at end of stream.
          while (bis.read(bytes) != -1) {
            if (pararMonitor.get())
              break;
          }
        }
        catch (IOException e) {
          Log.error("{} - Erro monitorando execução. Saída {}. Motivo: {}",
              label, (error ? "error" : "standard"), e.getMessage());
        }
      }

    }, tname);
    // A daemon, so a monitor still draining a process that was not waited for does not keep the
    // JVM alive.
    t.setDaemon(true);
    t.start();
    return t;
  }

  public static String execWithOutput(String label, String... cmd) {
    Log.info("** EXEC COM OUTPUT '{}'\r\n\t{}", label, Arrays.toString(cmd));
    Process proc = null;

    try {
      proc = new ProcessBuilder(cmd)
          .redirectErrorStream(true)
          .start();

      StringBuilder output = new StringBuilder();
      // Reads to end of stream before waitFor. Lines are joined with \n whatever the original line
      // endings, and are decoded with the platform default charset.
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream(), Charset.defaultCharset()))) {
        String line;
        while ((line = reader.readLine()) != null) {
          output.append(line).append("\n");
        }
      }

      final int exitCode = proc.waitFor();
      if (exitCode != 0) {
        // A non-zero exit returns null after logging the collected output. Exceptions also return
        // null.
        Log.error("{} - Execução falhou! Código de saída: {}. Saída: {}", label, proc.exitValue(), output.toString());
        return null;
      }
      Log.info("ok.\n");
      return output.toString();
    }
    catch (InterruptedException e) {
      Log.warn("{} - InterruptedException. Saindo.", label);
      return null;
    }
    catch (IOException e) {
      Log.error("{} - Erro ao executar. Motivo: {}", label, e.getMessage());
      return null;
    }
    finally {
      // Runs on every path; after a normal exit the process has already ended.
      if (proc != null)
        proc.destroy();
    }
  }
}
