/*
 * Builds the support zip in the user's Desktop, or in the home folder when there is no Desktop,
 * and returns its path. Entries are written in a fixed order: the diagnostic report, the
 * installation record, the printer record, gpp-user logs, agent logs, the tail of wrapper.log, and
 * the installation log. Failures fetching the printer, agent logs or wrapper.log become text
 * entries in the zip. A failure on the install log is silently skipped, and I/O errors from the
 * gpp-user logs propagate to the caller.
 */
package br.com.ixvarix.printerproxy.user.diagnostics;

import br.com.ixvarix.printerproxy.agent.api.PrinterResourceApi;
import br.com.ixvarix.printerproxy.agent.api.SupportResourceApi;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.config.PrinterDetail;
import br.com.ixvarix.printerproxy.user.backend.GppClientRegistry;
import br.com.ixvarix.printerproxy.util.GppUtils;

import io.vertx.core.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monta o .zip para levar ao suporte (Desktop): o diagnóstico todo, a ficha da instalação, a ficha da impressora e os logs recentes — os do gpp-user,
 * os do agente (via SupportResourceApi), o wrapper.log e o log da instalação, com limite de tamanho.
 */
public final class SupportBundle {

  private static final Logger logger = LoggerFactory.getLogger(SupportBundle.class);

  /**
   * 10 MiB (10485760 bytes), applied separately to the gpp-user logs and passed to the agent as
   * its own limit.
   */
  private static final int MAX_LOGS_BYTES = 10 * 1024 * 1024;
  private static final int MAX_WRAPPER_LOG_BYTES = 2 * 1024 * 1024; // só a cauda do wrapper.log entra no pacote

  private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

  private SupportBundle() {
  }

  public static Path create(final JsonObject report) throws IOException {
    final InstallationInfo info = DiagnosticReport.installation();
    // The name uses the unit's external id, falling back to the hostname; safe() turns "Caixa 3/A"
    // into "Caixa_3_A" before it joins the yyyyMMdd-HHmmss stamp.
    final String station = info != null && info.getUnit() != null ? info.getUnit().getExternalId() : null;
    final String name = "GPP-suporte-" + safe(station != null ? station : DiagnosticReport.installationJson(null).getString("hostname"))
      + "-" + STAMP.format(LocalDateTime.now()) + ".zip";
    final Path zipPath = outputDir().resolve(name);

    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipPath))) {
      text(zip, "diagnostico.json", report.encodePrettily());
      text(zip, "instalacao.json", DiagnosticReport.installationJson(info).encodePrettily());
      text(zip, "impressora.json", printer());
      userLogs(zip);
      agentLogs(zip);
      wrapperLog(zip);
      installLog(zip);
    }
    logger.info("Pacote de suporte gerado em {}", zipPath);
    return zipPath;
  }

  private static Path outputDir() {
    final Path desktop = Paths.get(System.getProperty("user.home"), "Desktop");
    return Files.isDirectory(desktop) ? desktop : Paths.get(System.getProperty("user.home"));
  }

  private static String printer() {
    try {
      final PrinterResourceApi api =
        GppClientRegistry.instance().lookup(PrinterResourceApi.class.getSimpleName());
      // The printer is looked up by the current OS user name; a null detail yields "{}".
      final PrinterDetail pd = api.get(System.getProperty("user.name"));
      return pd != null ? JsonObject.mapFrom(pd).encodePrettily() : "{}";
    } catch (Exception e) {
      return new JsonObject().put("erro", e.getMessage()).encodePrettily();
    }
  }

  private static void userLogs(final ZipOutputStream zip) throws IOException {
    final File[] logs = new File(GppUtils.APP_WORK_DIR, "logs")
      .listFiles((d, n) -> n.startsWith("gpp-user") && n.endsWith(".log"));
    if (logs == null) return;
    // Newest first, and the loop stops at the first file that would exceed the limit. With 10 MiB
    // and files of 4, 7 and 1 MiB in that order, only the 4 MiB file goes in, because 4+7 > 10
    // breaks the loop before the 1 MiB file.
    Arrays.sort(logs, Comparator.comparingLong(File::lastModified).reversed());
    long total = 0;
    for (final File f : logs) {
      if (total + f.length() > MAX_LOGS_BYTES) break;
      zip.putNextEntry(new ZipEntry("user/" + f.getName()));
      Files.copy(f.toPath(), zip);
      zip.closeEntry();
      total += f.length();
    }
  }

  private static void agentLogs(final ZipOutputStream zip) throws IOException {
    try {
      final SupportResourceApi api =
        GppClientRegistry.instance().lookup(SupportResourceApi.class.getSimpleName());
      // The agent returns a zip in memory; each of its entries is copied under the same name, so
      // the agent decides the folder layout.
      final byte[] agentZip = api.agentLogs(MAX_LOGS_BYTES);
      try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(agentZip))) {
        ZipEntry e;
        while ((e = in.getNextEntry()) != null) {
          zip.putNextEntry(new ZipEntry(e.getName()));
          in.transferTo(zip);
          zip.closeEntry();
        }
      }
    } catch (Exception e) {
      text(zip, "agent/INDISPONIVEL.txt", "Não foi possível obter os logs do agente: " + e.getMessage());
    }
  }

  private static void wrapperLog(final ZipOutputStream zip) throws IOException {
    final File f = new File(GppUtils.APP_INSTALL_DIR, "bin" + File.separator + "wrapper.log");
    if (!f.isFile()) return;
    try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
      // This keeps only the last 2 MiB. For a 5 MiB file, start is 3 MiB and buf holds 2 MiB; for
      // a file under 2 MiB, start is 0 and the whole file is read.
      final long start = Math.max(0, raf.length() - MAX_WRAPPER_LOG_BYTES);
      final byte[] buf = new byte[(int) (raf.length() - start)];
      raf.seek(start);
      raf.readFully(buf);
      zip.putNextEntry(new ZipEntry("wrapper.log"));
      zip.write(buf);
      zip.closeEntry();
    } catch (Exception e) {
      text(zip, "wrapper-INDISPONIVEL.txt", e.getMessage());
    }
  }

  private static void installLog(final ZipOutputStream zip) {
    final String programData = System.getenv("ProgramData");
    // The copy under ProgramData is preferred; conf/instalacao.log in the install folder is used
    // when ProgramData is unset or the file is absent.
    File f = programData == null ? null
      : new File(programData, "Exemplo Software" + File.separator + "GTI Printer Proxy" + File.separator + "instalacao.log");
    if (f == null || !f.isFile()) {
      f = new File(GppUtils.APP_INSTALL_DIR, "conf" + File.separator + "instalacao.log");
    }
    if (!f.isFile()) return;
    try {
      zip.putNextEntry(new ZipEntry("instalacao.log"));
      Files.copy(f.toPath(), zip);
      zip.closeEntry();
    } catch (Exception ignored) {
    }
  }

  private static void text(final ZipOutputStream zip, final String name, final String content) throws IOException {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(content.getBytes(StandardCharsets.UTF_8));
    zip.closeEntry();
  }

  private static String safe(final String s) {
    // A null name becomes "gpp"; anything outside letters, digits, dot, underscore and hyphen
    // becomes "_".
    return s == null ? "gpp" : s.replaceAll("[^A-Za-z0-9._-]", "_");
  }

}
