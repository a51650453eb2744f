/*
 * Checks that the installation is complete by reading the file manifest under the given folder,
 * treating each non-blank line as a relative path, and collecting those that are not regular files
 * there. The Result separates "no verdict" from a real check: checked is false when there is no
 * folder or manifest, or when reading fails, and only when it is true do total and missing
 * describe the installation.
 */
package br.com.ixvarix.printerproxy.user.diagnostics;

import br.com.ixvarix.printerproxy.util.GppUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Confere se os arquivos da instalação listados no manifesto (conf/manifesto-arquivos.txt) continuam no lugar.
 */
final class InstallIntegrity {

  private static final Logger logger = LoggerFactory.getLogger(InstallIntegrity.class);

  static final String MANIFEST = "conf" + File.separator + "manifesto-arquivos.txt";

  /**
   * Resultado da conferência: validou de verdade? quantos itens o manifesto tem? quais estão faltando?
   */
  static final class Result {

    final boolean checked;
    final int total;
    final List<String> missing;

    Result(final boolean checked, final int total, final List<String> missing) {
      this.checked = checked;
      this.total = total;
      this.missing = missing;
    }

  }

  private InstallIntegrity() {
  }

  static Result check() {
    return check(GppUtils.APP_INSTALL_DIR);
  }

  /**
   * Confere a instalação na pasta informada.
   */
  static Result check(final String dir) {
    final File manifest = new File(dir, MANIFEST);
    if (dir == null || dir.isEmpty() || !manifest.isFile()) {
      // Sem manifesto não há como afirmar nada.
      return new Result(false, 0, new ArrayList<>());
    }
    final List<String> missing = new ArrayList<>();
    int total = 0;
    try {
      for (final String line : Files.readAllLines(manifest.toPath(), StandardCharsets.UTF_8)) {
        final String rel = line.trim();
        // Blank lines are skipped and do not count toward total.
        if (rel.isEmpty()) continue;
        total++;
        // Backslashes become the platform separator, so "bin\x.exe" is looked up as bin/x.exe on
        // Linux; a directory with that name still counts as missing, since only regular files
        // pass.
        if (!new File(dir, rel.replace('\\', File.separatorChar)).isFile()) {
          missing.add(rel);
        }
      }
    } catch (Exception e) {
      logger.warn("Não consegui ler o manifesto de arquivos {}: {}", manifest, e.getMessage());
      // On a read failure, missing may already hold entries found before the error, but checked is
      // false and total is 0.
      return new Result(false, 0, missing);
    }
    if (!missing.isEmpty()) {
      logger.warn("Arquivos da instalação ausentes ({} de {}): {}", missing.size(), total, missing);
    }
    return new Result(true, total, missing);
  }
}
