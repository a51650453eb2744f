/*
 * Reads gpp-user's diagnostic report and support bundle under different station, printer, clock
 * and log conditions. A report holds groups that each hold checks, and check() picks one by group
 * id and check id. It returns null when the check is absent, which some tests assert. The running
 * services are shared with the other classes, so tests that delete whoami.dat, choose a missing
 * printer or redirect the sign-in URL restore them in finally.
 */
package br.com.ixvarix.printerproxy.user.diagnostics;

import static br.com.ixvarix.printerproxy.GppTestSupport.PRINTER;
import static br.com.ixvarix.printerproxy.GppTestSupport.STATION;
import static br.com.ixvarix.printerproxy.GppTestSupport.UI;
import static br.com.ixvarix.printerproxy.GppTestSupport.WORK;
import static br.com.ixvarix.printerproxy.GppTestSupport.choosePrinter;
import static br.com.ixvarix.printerproxy.GppTestSupport.configure;
import static br.com.ixvarix.printerproxy.GppTestSupport.getJson;
import static br.com.ixvarix.printerproxy.GppTestSupport.postJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ixvarix.printerproxy.GppTestSupport;

import io.vertx.core.json.JsonObject;

import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 11 and 13, and the report's rules, with gpp-agent and gpp-user started as their mains do. */
class DiagnosticJobsTest {

	@BeforeAll
	static void start() throws Exception {
		GppTestSupport.start();
	}

	/**
	 * A linear search through groups, then through their checks, where the first match wins. Null
	 * means the report left the check out, as it does for config on a configured station.
	 */
	private static JsonObject check(JsonObject report, String group, String id) {
		for (Object g : report.getJsonArray("groups")) {
			if (group.equals(((JsonObject) g).getString("id"))) {
				for (Object c : ((JsonObject) g).getJsonArray("checks")) {
					if (id.equals(((JsonObject) c).getString("id"))) {
						return (JsonObject) c;
					}
				}
			}
		}
		return null;
	}

	@Test
	void reportsAConfiguredStationWithItsPrinterAsWorking() throws Exception {
		configure("operador", "senha123");
		choosePrinter(PRINTER);
		JsonObject report = getJson(UI + "diagnostic-report");
		assertEquals(STATION, report.getJsonObject("installation").getString("station"));
		// A configured station has no config check in the report at all.
		assertNull(check(report, "computer", "config"));
		assertEquals("ok", check(report, "computer", "agent").getString("status"));
		// The printing API runs on a free port, not on the WMS's 8080.
		assertEquals("GPP-P003", check(report, "computer", "print-service").getString("code"));
		JsonObject printer = check(report, "printer", "printer");
		assertEquals("ok", printer.getString("status"));
		assertEquals("GC420t", printer.getString("model"));
		// The printer check offers two actions, a ZPL test followed by an EPL test, in that order.
		assertEquals(List.of("zpl", "epl"), List.of(printer.getJsonArray("actions").getJsonObject(0).getJsonObject("params").getString("lang"),
				printer.getJsonArray("actions").getJsonObject(1).getJsonObject("params").getString("lang")));
		assertEquals("ok", check(report, "connections", "auth").getString("status"));
		assertEquals("ok", check(report, "connections", "wms").getString("status"));
		assertEquals("ok", check(report, "computer", "clock").getString("status"));
		JsonObject summary = report.getJsonObject("summary");
		assertEquals(0, summary.getInteger("errors"));
		// The summary counts no errors but one item that needs attention.
		assertEquals("1 item precisa de atenção", summary.getString("title"));
	}

	@Test
	void anUnconfiguredStationStopsBothKindsOfPrinting() throws Exception {
		// Without whoami.dat the station counts as unconfigured, so the report flags config and
		// remote printing and says both kinds of printing are stopped.
		Files.deleteIfExists(WORK.resolve("whoami.dat"));
		try {
			JsonObject report = getJson(UI + "diagnostic-report");
			assertEquals("GPP-C001", check(report, "computer", "config").getString("code"));
			assertEquals("GPP-R003", check(report, "connections", "remote").getString("code"));
			assertEquals("A impressão pelo WMS e a impressão remota estão paradas nesta máquina.",
					report.getJsonObject("summary").getString("message"));
		} finally {
			configure("operador", "senha123");
		}
	}

	@Test
	void aPrinterGoneFromTheSystemIsReportedAndItsChoiceRemoved() throws Exception {
		configure("operador", "senha123");
		choosePrinter("Ghost");
		try {
			JsonObject report = getJson(UI + "diagnostic-report");
			// The first report finds the chosen printer missing and removes the choice. The
			// printer endpoint then has null content, and the next report gives GPP-I001 instead.
			assertEquals("GPP-I002", check(report, "printer", "printer").getString("code"));
			assertNull(getJson(UI + "printer").getValue("content"));
			assertEquals("GPP-I001", check(getJson(UI + "diagnostic-report"), "printer", "printer").getString("code"));
		} finally {
			choosePrinter(PRINTER);
		}
	}

	@Test
	void aClockFarFromTheServersDateIsReported() throws Exception {
		String gace = System.getProperty("GRADETI_GACE_URL");
		try (ServerSocket server = new ServerSocket(0)) {
			// The Date header is ten minutes behind now, in the RFC 1123 format that HTTP uses.
			String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).minusMinutes(10));
			// A minimal HTTP server: it reads one buffer of the request, answers 200 with the
			// fixed Date and closes the connection. Exceptions after the socket is closed end the
			// loop quietly.
			Thread t = new Thread(() -> {
				while (!server.isClosed()) {
					try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
						s.getInputStream().read(new byte[4096]);
						out.write(("HTTP/1.1 200 OK\r\nDate: " + date + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
								.getBytes(StandardCharsets.US_ASCII));
					} catch (Exception e) {
						// closed
					}
				}
			});
			// Daemon, so a thread blocked in accept cannot keep the JVM alive.
			t.setDaemon(true);
			t.start();
			// The report's clock check is expected to reach this server through the sign-in URL.
			System.setProperty("GRADETI_GACE_URL", "http://127.0.0.1:" + server.getLocalPort() + "/gace");
			JsonObject clock = check(getJson(UI + "diagnostic-report"), "computer", "clock");
			assertEquals("GPP-T001", clock.getString("code"));
			// A server ten minutes behind makes the fix text say the local clock is 10 min ahead.
			assertTrue(clock.getString("fix").startsWith("O relógio está 10 min adiantado."), clock.getString("fix"));
		} finally {
			// Only the property needs restoring, because the server socket closes when the
			// try-with-resources block ends.
			System.setProperty("GRADETI_GACE_URL", gace);
		}
	}

	@Test
	void supportBundleHoldsTheReportInstallationPrinterAndLogs() throws Exception {
		configure("operador", "senha123");
		choosePrinter(PRINTER);
		JsonObject r = postJson(UI + "support-bundle", new JsonObject());
		// The bundle is written to the user's home directory, and its path comes back in the
		// answer.
		Path zip = Path.of(r.getString("path"));
		assertEquals(Path.of(System.getProperty("user.home")), zip.getParent());
		List<String> names = entries(zip);
		// It must hold the three JSON files plus logs from both gpp-user, under user/, and the
		// agent, under agent/.
		assertTrue(names.containsAll(List.of("diagnostico.json", "instalacao.json", "impressora.json")), names.toString());
		assertTrue(names.stream().anyMatch(n -> n.startsWith("user/gpp-user")), names.toString());
		assertTrue(names.stream().anyMatch(n -> n.startsWith("agent/gpp-agent")), names.toString());
		try (ZipFile z = new ZipFile(zip.toFile())) {
			assertEquals(PRINTER, new JsonObject(new String(z.getInputStream(z.getEntry("impressora.json")).readAllBytes(),
					StandardCharsets.UTF_8)).getString("name"));
		}
	}

	@Test
	void userLogsPastTheSizeCapAreLeftOut() throws Exception {
		Path big = WORK.resolve("logs").resolve("gpp-user-grande.log");
		try (RandomAccessFile f = new RandomAccessFile(big.toFile(), "rw")) {
			// setLength makes the file one byte over 10 MiB without writing any data.
			f.setLength(10 * 1024 * 1024 + 1);
		}
		// Its modification time is set a minute in the future, making it the newest user log.
		big.toFile().setLastModified(System.currentTimeMillis() + 60_000);
		try {
			// SupportBundle.create is called directly with an empty request, and no user/ entry at
			// all may appear in the result.
			List<String> names = entries(SupportBundle.create(new JsonObject()));
			assertTrue(names.stream().noneMatch(n -> n.startsWith("user/")), names.toString());
		} finally {
			Files.delete(big);
		}
	}

	/**
	 * Lists the entry names of a zip on disk, closing the file before returning.
	 */
	private static List<String> entries(Path zip) throws Exception {
		try (ZipFile z = new ZipFile(zip.toFile())) {
			return z.stream().map(ZipEntry::getName).collect(Collectors.toList());
		}
	}
}
