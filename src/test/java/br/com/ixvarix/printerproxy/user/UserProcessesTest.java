/*
 * Checks gpp-user behaviour that needs real processes. It runs Cmd.exec on a command that writes
 * heavily without being waited on, checks the AppLocker lock from a second JVM running
 * AppLockerProbe, and stops a separately started UserBootstrap by writing a .KYSMF file into its
 * work dir.
 */
package br.com.ixvarix.printerproxy.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ixvarix.printerproxy.GppTestSupport;
import br.com.ixvarix.printerproxy.Processes;
import br.com.ixvarix.printerproxy.user.gui.Cmd;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** Jobs 17 and 18, in JVMs of their own: one GUI at a time, and the stop request. */
class UserProcessesTest {

	@Test
	void aCommandStartedWithoutWaitingKeepsItsOutputDrained() throws Exception {
		// The marker file is deleted first so that only this run can make it appear.
		Path done = Paths.get("target", "cmd-drained");
		Files.deleteIfExists(done);
		// More output than a pipe holds, then a mark that the command got past it.
		assertTrue(Cmd.exec("drain", false, "sh", "-c", "head -c 1000000 /dev/zero && touch " + done));
		// Polls for the marker. If the output were left unread, the command would block once the
		// pipe filled and never reach touch.
		GppTestSupport.await(() -> Files.exists(done));
	}

	@Test
	void aSecondGuiDoesNotGetTheLock() throws Exception {
		// This JVM takes the lock first, so the probe in its own JVM must find it taken. The
		// unlock in finally releases it for later runs.
		assertTrue(AppLocker.instance().tryLock());
		try {
			Processes second = new Processes("test-home-gui", AppLockerProbe.class.getName());
			assertNotNull(second.awaitLine("lock=false"));
			assertEquals(0, second.exitCode());
		} finally {
			AppLocker.instance().unlock();
		}
	}

	@Test
	void aKysmfFileInTheWorkDirStopsGppUser() throws Exception {
		// The work dir under the process's own test home, where gpp-user watches for the file.
		Path work = Paths.get("target", "test-home-kysmf", ".letweinnovation", "gti-printer-proxy_dev");
		Processes user = new Processes("test-home-kysmf", UserBootstrap.class.getName());
		try {
			assertNotNull(user.awaitLine("Iniciado."));
			// An empty file is enough to make the process log the request and exit with 0.
			Files.writeString(work.resolve(".KYSMF"), "");
			assertNotNull(user.awaitLine("Fui solicitado a encerrar a aplicação (KYSMF)"));
			assertEquals(0, user.exitCode());
		} finally {
			user.stop();
		}
	}
}
