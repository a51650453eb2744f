/*
 * Checks WorkDirMigration against a fresh @TempDir used as the home folder for each test. old()
 * seeds a file under home/.ixvarix/<name> whose content is the folder's name, so a test can tell
 * which old folder a migrated file came from. target() is the non-dev destination.
 */
package br.com.ixvarix.printerproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WorkDirMigration's rules: the new folder wins, the old ones go, a dev run doesn't migrate. */
class WorkDirMigrationTest {

	@TempDir
	Path home;

	private Path old(String name, String file) throws Exception {
		Path f = home.resolve(".ixvarix").resolve(name).resolve(file);
		Files.createDirectories(f.getParent());
		// Writing the folder name as the content is what lets the assertions trace the file's
		// origin.
		Files.writeString(f, name);
		return f;
	}

	private Path target() {
		return home.resolve(".letweinnovation").resolve("gti-printer-proxy");
	}

	@Test
	void movesTheOldFolderWithDataAndRemovesTheOldBase() throws Exception {
		old("gti-printer-proxy_dev", "whoami.dat");
		old("gti-printer-proxy", "data/gpp.mv.db");
		// Traced: both old folders exist, and only gti-printer-proxy is moved, so data/gpp.mv.db
		// arrives containing "gti-printer-proxy". The _dev folder's whoami.dat doesn't reach the
		// target. The whole .ixvarix base is deleted, and migrate returns a message.
		assertTrue(WorkDirMigration.migrate(home).startsWith("Dados da versão anterior movidos"));
		assertEquals("gti-printer-proxy", Files.readString(target().resolve("data/gpp.mv.db")));
		assertFalse(Files.exists(target().resolve("whoami.dat")));
		assertFalse(Files.exists(home.resolve(".ixvarix")));
	}

	@Test
	void anExistingTargetWinsAndTheOldFoldersAreStillRemoved() throws Exception {
		Files.createDirectories(target());
		Files.writeString(target().resolve("whoami.dat"), "novo");
		old("gti-printer-proxy", "whoami.dat");
		// An existing target means no move: migrate returns null and target data stays as it is.
		// The old base is still deleted, so a second call also finds nothing and returns null.
		assertNull(WorkDirMigration.migrate(home));
		assertEquals("novo", Files.readString(target().resolve("whoami.dat")));
		assertFalse(Files.exists(home.resolve(".ixvarix")));
		assertNull(WorkDirMigration.migrate(home), "nothing left to migrate");
	}

	@Test
	void aDevRunUsesItsOwnFolderAndLeavesTheOldDataAlone() throws Exception {
		Path kept = old("gti-printer-proxy", "whoami.dat");
		// The test relies on running in the dev environment. There the work folder is
		// .letweinnovation/gti-printer-proxy_dev, and the old non-dev file must survive untouched.
		assertTrue(GppConstants.isDevEvn());
		assertEquals(home.resolve(".letweinnovation").resolve("gti-printer-proxy_dev"), WorkDirMigration.workDir(home.toString()));
		assertTrue(Files.exists(kept));
	}
}
