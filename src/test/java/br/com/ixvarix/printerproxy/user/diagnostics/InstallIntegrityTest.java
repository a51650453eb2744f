/*
 * Checks InstallIntegrity.check against a throwaway installation folder. Entries of the manifest
 * that exist are counted in total but left out of missing, so only the absent one is reported.
 * With no manifest, or with a blank or null folder, the result says nothing was checked rather
 * than claiming the installation is intact.
 */
package br.com.ixvarix.printerproxy.user.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The installation's file manifest check. */
class InstallIntegrityTest {

	@TempDir
	Path dir;

	@Test
	void listsTheManifestEntriesMissingFromTheInstallation() throws Exception {
		Files.createDirectories(dir.resolve("conf"));
		Files.createDirectories(dir.resolve("lib"));
		Files.writeString(dir.resolve("lib").resolve("a.jar"), "a");
		Files.writeString(dir.resolve("b.txt"), "b");
		// The manifest mixes a backslash path, a blank line and an entry padded with spaces. A
		// total of 3 means the blank line is not counted and the padded b.txt is matched once
		// trimmed. lib\a.jar being found shows the backslash is taken as a separator on any
		// platform.
		Files.writeString(dir.resolve(InstallIntegrity.MANIFEST), "lib\\a.jar\n\n  b.txt  \nlib\\gone.jar\n");
		InstallIntegrity.Result r = InstallIntegrity.check(dir.toString());
		assertTrue(r.checked);
		assertEquals(3, r.total);
		assertEquals(List.of("lib\\gone.jar"), r.missing);
	}

	@Test
	void withoutAManifestNothingIsClaimed() {
		assertFalse(InstallIntegrity.check(dir.toString()).checked);
		// The blank and null folders must also come back unchecked instead of failing.
		assertFalse(InstallIntegrity.check("").checked);
		assertFalse(InstallIntegrity.check(null).checked);
	}
}
