package br.com.ixvarix.printerproxy;

import br.com.ixvarix.printerproxy.agent.AgentBootstrap;
import br.com.ixvarix.printerproxy.user.UserBootstrap;
import br.com.ixvarix.printerproxy.user.backend.repo.PreferencesRepository;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.print.PrintServiceLookup;

import standin.StandInServer;

/**
 * Starts, once per test JVM, what the programs need and the programs themselves, as their mains do:
 * the stand-in sign-in/WMS server, a kept-bytes print service, gpp-agent and gpp-user (on a free
 * printing port), all under target/test-home. Plus small HTTP helpers.
 */
public final class GppTestSupport {

	public static final String PRINTER = "GPP_Test_Label";
	public static final KeepingPrintService PRINT_SERVICE = new KeepingPrintService(PRINTER);
	public static final Path WORK = Paths.get(System.getProperty("user.home"), ".letweinnovation", "gti-printer-proxy_dev");
	public static final String UI = "http://127.0.0.1:7000/api/v2/";
	/** A station of this run, so that nothing left on the MQTT broker by another run reaches it. */
	public static final String STATION = "EST-" + UUID.randomUUID().toString().substring(0, 8);

	private static final HttpClient HTTP = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build();
	private static String standIn;
	private static boolean started;

	private GppTestSupport() {
	}

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		deleteTree(WORK);
		int port = freePort();
		StandInServer.main(new String[] { String.valueOf(port), "stubs/users.properties" });
		standIn = "http://127.0.0.1:" + port;
		System.setProperty("GRADETI_GACE_URL", standIn + "/gace");
		System.setProperty("br.com.letweinnovation.wms.operations.HOST", standIn);
		System.setProperty("GTI_MQTT_BROKER_URL", "tcp://127.0.0.1:1883");
		PrintServiceLookup.registerService(PRINT_SERVICE);

		AgentBootstrap.main(new String[0]);
		new PreferencesRepository().save(freePort());
		UserBootstrap.main(new String[0]);
		await(() -> get(UI + "ping").statusCode() == 200);
		await(() -> get(printApi("status")).body().contains("GPP"));
		started = true;
	}

	/** The stand-in sign-in and WMS server's address. */
	public static String standIn() {
		return standIn;
	}

	/** The printing API's address, on the port saved in the preferences. */
	public static String printBase() throws Exception {
		return "http://127.0.0.1:" + new PreferencesRepository().get();
	}

	/** A URL of the printing API v2. */
	public static String printApi(String path) throws Exception {
		return printBase() + "/api/v2/" + path;
	}

	/** Configures this run's station with a user of stubs/users.properties. */
	public static JsonObject configure(String login, String password) throws Exception {
		return postJson(UI + "installation-info", new JsonObject().put("externalId", STATION)
				.put("externalUserLogin", login).put("externalUserPassword", password));
	}

	/** Chooses the test print service as the OS user's printer. */
	public static JsonObject choosePrinter(String name) throws Exception {
		return postJson(UI + "printer", new JsonObject().put("name", name).put("model", new JsonObject().put("model", "GC420t")));
	}

	public static HttpResponse<String> get(String url) throws IOException, InterruptedException {
		return HTTP.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	public static JsonObject getJson(String url) throws Exception {
		return new JsonObject(get(url).body());
	}

	public static HttpResponse<String> post(String url, String contentType, String body, String... headers)
			throws IOException, InterruptedException {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
				.POST(HttpRequest.BodyPublishers.ofString(body));
		if (contentType != null) {
			b.header("Content-Type", contentType);
		}
		if (headers.length > 0) {
			b.headers(headers);
		}
		return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static JsonObject postJson(String url, JsonObject body) throws Exception {
		return new JsonObject(post(url, "application/json", body.encode()).body());
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Polls until the condition holds, for up to 20 s. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20_000;
		while (true) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Condition not met in 20 s");
			}
			Thread.sleep(200);
		}
	}

	public static void deleteTree(Path dir) throws IOException {
		if (Files.exists(dir)) {
			try (Stream<Path> s = Files.walk(dir)) {
				for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(p);
				}
			}
		}
	}
}
