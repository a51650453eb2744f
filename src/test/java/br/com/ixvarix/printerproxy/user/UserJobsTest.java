/*
 * Drives gpp-user over HTTP: the setup endpoints under UI, the printing API at printApi(...) and
 * the older path under printBase(). Printed data is captured by KeepingPrintService instances. All
 * tests share one running gpp-user and its work directory, so a test that unconfigures the
 * station, breaks whoami.dat or picks another printer restores things in finally. Most print tests
 * call configure and choosePrinter themselves instead of relying on test order. Printer and port
 * changes reach the printing API asynchronously, which is why tests poll with await until its
 * status reflects the change.
 */
package br.com.ixvarix.printerproxy.user;

import static br.com.ixvarix.printerproxy.GppTestSupport.PRINTER;
import static br.com.ixvarix.printerproxy.GppTestSupport.PRINT_SERVICE;
import static br.com.ixvarix.printerproxy.GppTestSupport.STATION;
import static br.com.ixvarix.printerproxy.GppTestSupport.UI;
import static br.com.ixvarix.printerproxy.GppTestSupport.WORK;
import static br.com.ixvarix.printerproxy.GppTestSupport.await;
import static br.com.ixvarix.printerproxy.GppTestSupport.choosePrinter;
import static br.com.ixvarix.printerproxy.GppTestSupport.configure;
import static br.com.ixvarix.printerproxy.GppTestSupport.get;
import static br.com.ixvarix.printerproxy.GppTestSupport.getJson;
import static br.com.ixvarix.printerproxy.GppTestSupport.post;
import static br.com.ixvarix.printerproxy.GppTestSupport.postJson;
import static br.com.ixvarix.printerproxy.GppTestSupport.printApi;
import static br.com.ixvarix.printerproxy.GppTestSupport.printBase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ixvarix.printerproxy.GppTestSupport;
import br.com.ixvarix.printerproxy.KeepingPrintService;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.user.backend.repo.InstallationInfoRepository;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.ConnectException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.print.PrintServiceLookup;
import javax.print.event.PrintJobEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Jobs 5–9, 12–14, 16 and 20: gpp-user as UserBootstrap deploys it, called over HTTP. */
class UserJobsTest {

	/**
	 * The label body sent by the print tests. The print service hands back what it received, so
	 * comparing it with DOC shows the data passes through unchanged.
	 */
	private static final String DOC = "^XA^FDok^FS^XZ";

	@BeforeAll
	static void start() throws Exception {
		GppTestSupport.start();
	}

	/**
	 * Builds the smallest command the v2 API accepts: app, plus a document with a title and
	 * content. The title comes back as jobName in the answer.
	 */
	private static JsonObject printCmd(String app, String content) {
		return new JsonObject().put("app", app).put("document", new JsonObject().put("title", "t").put("content", content));
	}

	@Test
	void setsUpTheInstallationAfterCheckingTheUserAndKeepsNoPassword() throws Exception {
		// The install id must be non-blank and must be the same on the next read.
		String installId = getJson(UI + "installation-info").getJsonObject("content").getString("installId");
		assertFalse(installId.isBlank());
		assertEquals(installId, getJson(UI + "installation-info").getJsonObject("content").getString("installId"));

		JsonObject refused = configure("operador", "errada");
		// A refused check answers exactly these three fields, priority 0 included, so any extra
		// field fails the equality.
		assertEquals(new JsonObject().put("success", false).put("reason", "Invalid user name or password.").put("priority", 0), refused);

		JsonObject ok = configure("operador", "senha123");
		assertTrue(ok.getBoolean("success"), ok.encode());
		assertEquals("tenant-demo", ok.getString("tenantId"));
		// whoami.dat holds the saved installation as JSON, and the password must not appear
		// anywhere in it.
		String whoami = Files.readString(WORK.resolve("whoami.dat"));
		assertFalse(whoami.contains("senha123"));
		JsonObject saved = new JsonObject(whoami);
		assertEquals(installId, saved.getString("installId"));
		// unit.externalId is the station that configure used.
		assertEquals(STATION, saved.getJsonObject("unit").getString("externalId"));
		JsonObject content = getJson(UI + "installation-info").getJsonObject("content");
		assertEquals("tenant-demo", content.getString("tenantId"));
		// readonly only appears when saving fails, as the next test shows.
		assertFalse(content.containsKey("readonly"));
	}

	@Test
	void answersReadOnlyWhenTheInstallationCannotBeSaved() throws Exception {
		Path whoami = WORK.resolve("whoami.dat");
		// Replacing whoami.dat with a directory makes writing it fail while the path still exists.
		Files.deleteIfExists(whoami);
		Files.createDirectory(whoami);
		try {
			JsonObject r = getJson(UI + "installation-info");
			// The request still succeeds, and content carries readonly true instead.
			assertTrue(r.getBoolean("success"));
			assertTrue(r.getJsonObject("content").getBoolean("readonly"));
		} finally {
			// Deleting the directory and configuring again rewrites the file for later tests.
			Files.delete(whoami);
			configure("operador", "senha123");
		}
	}

	@Test
	void listsTheQueuesAndModelsAndKeepsTheChoiceThatThePrintingApiUses() throws Exception {
		JsonArray printers = getJson(UI + "printers").getJsonArray("content");
		// Finds the test queue by name among everything the system lists.
		JsonObject test = printers.stream().map(JsonObject.class::cast).filter(p -> PRINTER.equals(p.getString("name")))
				.findFirst().orElseThrow();
		assertTrue(test.getBoolean("acceptingJobs"));
		// The models must come back in exactly this order.
		assertEquals(List.of("LP 2844", "GC420t"), getJson(UI + "printers-models").getJsonArray("content").stream()
				.map(m -> ((JsonObject) m).getString("model")).collect(Collectors.toList()));

		assertEquals(PRINTER, choosePrinter(PRINTER).getJsonObject("content").getString("name"));
		JsonObject chosen = getJson(UI + "printer").getJsonObject("content");
		// The chosen printer comes back with GC420t as its model, which the test label and the
		// diagnostic report also show.
		assertEquals("GC420t", chosen.getJsonObject("model").getString("model"));
		// The printing API picks up the choice asynchronously, so the test polls its status until
		// it names the printer.
		await(() -> PRINTER.equals(getJson(printApi("printer/status")).getJsonObject("content").getString("name")));
	}

	@Test
	void savingThePortMovesThePrintingApi() throws Exception {
		int old = getJson(UI + "preferences").getJsonObject("content").getInteger("port");
		int fresh = GppTestSupport.freePort();
		// Saving a new port answers with that port.
		assertEquals(fresh, postJson(UI + "preferences", new JsonObject().put("port", fresh))
				.getJsonObject("content").getInteger("port"));
		// The printing API must start answering on the new port.
		await(() -> get("http://127.0.0.1:" + fresh + "/api/v2/status").body().contains("GPP"));
		// It must also stop answering on the old port. A ConnectException counts as stopped, while
		// any answer returns false and keeps the polling going.
		await(() -> {
			try {
				get("http://127.0.0.1:" + old + "/api/v2/status");
				return false;
			} catch (ConnectException e) {
				return true;
			}
		});
	}

	@Test
	void printsTheDocumentOnTheChosenPrinter() throws Exception {
		configure("operador", "senha123");
		choosePrinter(PRINTER);
		// Clears the captured jobs so nextJob returns this test's document, not one left over from
		// an earlier test.
		PRINT_SERVICE.clear();
		// The status body is compared as text, so the spacing inside the JSON matters as well.
		assertEquals("{\"success\": true, \"content\": \"GPP\"}", get(printApi("status")).body());
		JsonObject r = postJson(printApi("printer"), printCmd("x", DOC));
		assertTrue(r.getBoolean("success"), r.encode());
		// The answer echoes app, names the printer used as printOn, and gives the document title
		// as jobName.
		assertEquals(new JsonObject().put("app", "x").put("printOn", PRINTER).put("jobName", "t"), r.getJsonObject("content"));
		assertEquals(DOC, PRINT_SERVICE.nextJob());
		JsonObject status = getJson(printApi("printer/status"));
		assertTrue(status.getBoolean("success"));
		// Once the job has been taken, the status shows an empty queue.
		assertEquals(0, status.getJsonObject("content").getInteger("jobsInQueue"));
	}

	/**
	 * Each row holds a request body, the expected error code and a fragment of the developer
	 * message. A missing app, a missing document or an unknown attribute gives GPP-U0011, and
	 * empty content gives GPP-U0008.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"{\"document\":{\"title\":\"t\",\"content\":\"a\"}} | GPP-U0011 | 'app'",
			"{\"app\":\"x\"} | GPP-U0011 | 'document'",
			"{\"app\":\"x\",\"document\":{\"content\":\"a\"},\"copies\":2} | GPP-U0011 | Não existe o atributo 'copies'",
			"{\"app\":\"x\",\"document\":{\"content\":\"\"}} | GPP-U0008 | não tem dados" })
	void refusesABadPrintCommand(String body, String code, String detail) throws Exception {
		configure("operador", "senha123");
		choosePrinter(PRINTER);
		// The body is posted raw so a malformed command reaches the server exactly as written.
		JsonObject reason = new JsonObject(post(printApi("printer"), "application/json", body).body()).getJsonObject("reason");
		assertEquals(code, reason.getString("code"));
		assertTrue(reason.getString("developerMessage").contains(detail), reason.encode());
	}

	@Test
	void answersBothApisWhenThePrinterReportsOnlyTheEndOfTheJob() throws Exception {
		// A second print service that reports only NO_MORE_EVENTS. It is registered with the
		// platform lookup so gpp-user can select it by name.
		KeepingPrintService quiet = new KeepingPrintService("GPP_Test_Quiet", PrintJobEvent.NO_MORE_EVENTS);
		PrintServiceLookup.registerService(quiet);
		configure("operador", "senha123");
		choosePrinter(quiet.getName());
		try {
			// Waits until the printing API uses the quiet printer, otherwise the job would go to
			// the previous one.
			await(() -> quiet.getName().equals(getJson(printApi("printer/status")).getJsonObject("content").getString("name")));
			JsonObject r = postJson(printApi("printer"), printCmd("x", DOC));
			assertTrue(r.getBoolean("success"), r.encode());
			assertEquals(DOC, quiet.nextJob());
			// The older API also answers with an empty body on success when it prints to this
			// printer.
			assertEquals("", post(printBase() + "/gti-printer-proxy/api/printer/print", "text/plain", "documentData=" + DOC).body());
			assertEquals(DOC, quiet.nextJob());
		} finally {
			choosePrinter(PRINTER);
		}
	}

	@Test
	void refusesToPrintWhileTheStationIsNotConfigured() throws Exception {
		// Saving an empty InstallationInfo leaves the station unconfigured for the print below.
		new InstallationInfoRepository().save(new InstallationInfo());
		try {
			JsonObject r = postJson(printApi("printer"), printCmd("x", DOC));
			assertFalse(r.getBoolean("success"));
			// The print is refused with the user message about the missing LC code.
			assertEquals("I cannot print. The LC code was not informed.", r.getJsonObject("reason").getString("userMessage"));
		} finally {
			configure("operador", "senha123");
		}
	}

	@Test
	void refusesAPrinterThatDoesNotExist() throws Exception {
		configure("operador", "senha123");
		// Ghost names no registered print service.
		choosePrinter("Ghost");
		try {
			// Status reports GPP-U0009 once the API has taken the choice. Polling first keeps the
			// print below from racing the change.
			await(() -> "GPP-U0009".equals(getJson(printApi("printer/status")).getJsonObject("reason").getString("code")));
			JsonObject r = postJson(printApi("printer"), printCmd("x", DOC));
			assertEquals("GPP-U0009", r.getJsonObject("reason").getString("code"));
		} finally {
			choosePrinter(PRINTER);
		}
	}

	@Test
	void guardsAgainstForeignOriginsAndAnswersThePreflight() throws Exception {
		// A POST carrying a foreign Origin header must get 403.
		assertEquals(403, post(printApi("printer"), "application/json", printCmd("x", DOC).encode(),
				"Origin", "http://evil.example").statusCode());
		// A preflight from an allowed storefront origin that also asks for private network access.
		HttpResponse<String> preflight = HttpClient.newHttpClient().send(java.net.http.HttpRequest
				.newBuilder(URI.create(printApi("printer"))).method("OPTIONS", java.net.http.HttpRequest.BodyPublishers.noBody())
				.header("Origin", "https://loja.storefront.example").header("Access-Control-Request-Private-Network", "true")
				.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, preflight.statusCode());
		// The answer echoes the requesting origin, grants private network access and allows these
		// three methods.
		assertEquals("https://loja.storefront.example", preflight.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		assertEquals("true", preflight.headers().firstValue("Access-Control-Allow-Private-Network").orElse(null));
		assertEquals("POST, GET, OPTIONS", preflight.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"application/x-www-form-urlencoded | form",
			"application/json | json",
			"text/plain | raw" })
	void printsThroughApi1x(String contentType, String form) throws Exception {
		configure("operador", "senha123");
		choosePrinter(PRINTER);
		PRINT_SERVICE.clear();
		// Each row puts its own name into the data, so json gives ^XA^FDjson=1^FS^XZ and a job
		// from another row cannot match.
		String data = "^XA^FD" + form + "=1^FS^XZ";
		String body = switch (form) {
		case "form" -> "documentData=" + URLEncoder.encode(data, StandardCharsets.UTF_8);
		case "json" -> new JsonObject().put("documentData", data).encode();
		// The text/plain case sends the data unencoded, so characters such as ^ and = reach the
		// server as they are.
		default -> "documentData=" + data;
		};
		HttpResponse<String> r = post(printBase() + "/gti-printer-proxy/api/printer/print", contentType, body);
		// An empty body means success, and the job must equal the data before any encoding.
		assertEquals("", r.body());
		assertEquals(data, PRINT_SERVICE.nextJob());
	}

	@Test
	void api1xAnswersItsRefusalInPlainTextAndItsStatus() throws Exception {
		String base = printBase() + "/gti-printer-proxy/api/printer/";
		HttpResponse<String> r = post(base + "print", "text/plain", "nada");
		// A body without documentData gets a plain-text ERRO line, with the reason in the
		// X-FAIL-REASON header.
		assertEquals("ERRO Invalid body.", r.body());
		assertEquals("-1 - Requisição não informou documentData.", r.headers().firstValue("X-FAIL-REASON").orElse(null));
		// The status on this API answers with the fixed unavailable text.
		assertEquals("{\"status\":\"Status not available\"}", get(base + "status").body());
	}

	@Test
	void testPrintSendsALabelThroughThePrintingApi() throws Exception {
		configure("operador", "senha123");
		choosePrinter(PRINTER);
		PRINT_SERVICE.clear();
		JsonObject r = postJson(UI + "test-print", new JsonObject().put("lang", "zpl"));
		assertTrue(r.getBoolean("success"), r.encode());
		String label = PRINT_SERVICE.nextJob();
		// The label must start with ^XA and carry the station, the model and the id returned in
		// the answer, which ties a printed label to this request.
		assertTrue(label.startsWith("^XA") && label.contains(STATION + " · GC420t") && label.contains(r.getString("id")), label);
	}

	@Test
	void windowsSupportActionsSayTheyAreWindowsOnly() throws Exception {
		JsonObject r = postJson(UI + "support-action", new JsonObject().put("action", "restart-services").put("params", new JsonObject()));
		// The whole answer must equal this success-false message.
		assertEquals(new JsonObject().put("success", false).put("message", "Disponível só no Windows."), r);
	}

	@Test
	void servesTheScreenAndPing() throws Exception {
		// The screen is served on loopback port 7000, the same address the WebSocket test below
		// connects to.
		HttpResponse<String> page = get("http://127.0.0.1:7000/");
		assertEquals(200, page.statusCode());
		// The page must mention diagnostic-report.
		assertTrue(page.body().contains("diagnostic-report"));
		assertEquals(new JsonObject().put("response", "pong"), getJson(UI + "ping"));
	}

	@Test
	void webSocketTextAndBinaryReachTheReceiver() throws Exception {
		List<String> logged = new CopyOnWriteArrayList<>();
		// The test observes the receiver through its log: an appender attached to that logger's
		// config collects each formatted message.
		LoggerConfig logger = ((LoggerContext) LogManager.getContext(false)).getConfiguration().getLoggerConfig(
				"br.com.ixvarix.printerproxy.user.backend.WsReceiverVertx");
		// The appender is started by hand and added to the logger config directly. It is removed
		// in finally so it stops collecting after the test.
		AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				logged.add(event.getMessage().getFormattedMessage());
			}
		};
		capture.start();
		logger.addAppender(capture, null, null);
		try {
			// An empty Listener is enough, because the test only sends.
			WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
					.buildAsync(URI.create("ws://127.0.0.1:7000/"), new WebSocket.Listener() {
					}).get();
			ws.sendText("olá", true).get();
			ws.sendBinary(ByteBuffer.wrap(new byte[] { 1, 2, 3 }), true).get();
			// Text is expected to be logged with its content and binary with its byte count, so
			// the three bytes sent give a line ending in ': 3 bytes'.
			await(() -> logged.stream().anyMatch(l -> l.startsWith("WS texto") && l.endsWith(": olá"))
					&& logged.stream().anyMatch(l -> l.startsWith("WS binário") && l.endsWith(": 3 bytes")));
			ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get();
		} finally {
			logger.removeAppender("capture");
		}
	}
}
