/*
 * Exercises the agent that GppTestSupport.start() brings up, calling its RMI services by bound
 * name through GppClientRegistry and reaching proxy options through the gpp-user HTTP endpoints
 * under UI. All tests share that one running agent and its database. Any test that changes shared
 * state, such as registry bindings, proxy settings or the sign-in URL property, puts it back in a
 * finally block or at its end, so later tests still find the agent PRONTO with its five APIs
 * bound. The version flag and the next-port rule are checked in separate JVMs started through
 * Processes.
 */
package br.com.ixvarix.printerproxy.agent;

import static br.com.ixvarix.printerproxy.GppTestSupport.STATION;
import static br.com.ixvarix.printerproxy.GppTestSupport.UI;
import static br.com.ixvarix.printerproxy.GppTestSupport.WORK;
import static br.com.ixvarix.printerproxy.GppTestSupport.getJson;
import static br.com.ixvarix.printerproxy.GppTestSupport.postJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.gradeti.gace.client.GaceConfig;
import br.com.ixvarix.printerproxy.GppTestSupport;
import br.com.ixvarix.printerproxy.Processes;
import br.com.ixvarix.printerproxy.agent.api.AboutGppAgentApi;
import br.com.ixvarix.printerproxy.agent.api.AgentStateValue;
import br.com.ixvarix.printerproxy.agent.api.ClientResourceApi;
import br.com.ixvarix.printerproxy.agent.api.GppAgentStateApi;
import br.com.ixvarix.printerproxy.agent.api.RemoteObserver;
import br.com.ixvarix.printerproxy.agent.api.SupportResourceApi;
import br.com.ixvarix.printerproxy.agent.config.ProxyOptionsService;
import br.com.ixvarix.printerproxy.agent.db.Database;
import br.com.ixvarix.printerproxy.user.backend.GppClientRegistry;

import io.vertx.core.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Jobs 1–4 and 15: the agent as AgentBootstrap starts it, reached over RMI as gpp-user reaches it. */
class AgentJobsTest {

	/**
	 * Brings up the agent and gpp-user before any test runs. Every test below relies on that
	 * running instance rather than starting its own.
	 */
	@BeforeAll
	static void start() throws Exception {
		GppTestSupport.start();
	}

	/**
	 * Looks up a service by its bound name. The generic return type lets each caller assign the
	 * result straight to the interface it expects, so a wrong name or type fails at that
	 * assignment in the caller.
	 */
	private static <T extends java.rmi.Remote> T api(String name) {
		return GppClientRegistry.instance().lookup(name);
	}

	@Test
	void startsOnTheFirstFreeLoopbackPortWithItsApisAndDatabaseAndIsReady() throws Exception {
		// The agent takes a free port inside the range checked below. The test only knows the port
		// lies there, not which port it is.
		int port = GppAgentContext.instance().endpointPort();
		assertTrue(port >= 64300 && port <= 64399, "port " + port);
		// The list must match exactly, so a missing binding or an extra one fails the test.
		assertEquals(Set.of("AboutGppAgentApi", "GppAgentStateApi", "ProxyOptionsResourceApi", "ClientResourceApi",
				"SupportResourceApi"), Set.of(LocateRegistry.getRegistry("127.0.0.1", port).list()));
		assertEquals(AgentStateValue.PRONTO, GppAgentContext.instance().state());
		// The database file under the work dir's data folder shows the database was opened at
		// startup.
		assertTrue(Files.exists(WORK.resolve("data").resolve("gpp.mv.db")));
	}

	@Test
	void stopUnbindsEveryApi() throws Exception {
		Registry registry = LocateRegistry.getRegistry("127.0.0.1", GppAgentContext.instance().endpointPort());
		// The stubs are collected before stopping, because once stop() unbinds them the registry
		// can no longer return them for the restore below.
		Map<String, Remote> bound = new HashMap<>();
		for (String name : registry.list()) {
			bound.put(name, registry.lookup(name));
		}
		GppAgentRegistry.instance().stop();
		try {
			// stop() must empty the registry while leaving it reachable, since list() on it still
			// answers here.
			assertEquals(0, registry.list().length);
		} finally {
			// The services are still exported: binding them again restores the agent for the other tests.
			for (Map.Entry<String, Remote> e : bound.entrySet()) {
				registry.rebind(e.getKey(), e.getValue());
			}
		}
	}

	@Test
	void versionFlagPrintsTheVersionAndASecondAgentTakesTheNextPort() throws Exception {
		// -version runs in its own JVM with its own home dir. It must print the banner line and
		// exit with 0.
		Processes version = new Processes("test-home-version", AgentBootstrap.class.getName(), "-version");
		assertNotNull(version.awaitLine("GPP Agente - GPP "));
		assertEquals(0, version.exitCode());

		Processes second = new Processes("test-home-second", AgentBootstrap.class.getName());
		try {
			int next = GppAgentContext.instance().endpointPort() + 1;
			assertNotNull(second.awaitLine("GppAgent endpoint registrado em 127.0.0.1:" + next));
			// Waiting for PRONTO ensures the second agent has fully started before stop() in
			// finally ends it.
			assertNotNull(second.awaitLine("PRONTO"));
		} finally {
			second.stop();
		}
	}

	/** Exported by the test, as an observer of the agent's state. */
	static final class Observer implements RemoteObserver {
		/**
		 * An unbounded queue filled by the RMI callback thread and drained with timed polls. A
		 * missing notification therefore fails after 5 seconds instead of hanging the test.
		 */
		final BlockingQueue<AgentStateValue> heard = new LinkedBlockingQueue<>();

		@Override
		public void update(AgentStateValue state) throws RemoteException {
			heard.add(state);
		}
	}

	@Test
	void answersItsIdentityStateObserversAndTheRefusedLicence() throws Exception {
		AboutGppAgentApi about = api("AboutGppAgentApi");
		assertEquals("I am GPP Agent. You found me!", about.about());
		GppAgentStateApi state = api("GppAgentStateApi");
		assertEquals(AgentStateValue.PRONTO, state.state());

		Observer gone = new Observer();
		Observer live = new Observer();
		// Each observer is exported on an anonymous port before it is added. Both queues get
		// PRONTO with no state change, so adding an observer must send it the current state.
		state.addObserver((RemoteObserver) UnicastRemoteObject.exportObject(gone, 0));
		state.addObserver((RemoteObserver) UnicastRemoteObject.exportObject(live, 0));
		assertEquals(AgentStateValue.PRONTO, gone.heard.poll(5, TimeUnit.SECONDS));
		assertEquals(AgentStateValue.PRONTO, live.heard.poll(5, TimeUnit.SECONDS));

		// An observer that can no longer be reached is dropped; the others keep hearing.
		UnicastRemoteObject.unexportObject(gone, true);
		// Setting the same state still notifies, so these two calls must give live two more PRONTO
		// values even though gone can no longer be reached.
		GppAgentContext.instance().changeState(AgentStateValue.PRONTO);
		GppAgentContext.instance().changeState(AgentStateValue.PRONTO);
		assertEquals(AgentStateValue.PRONTO, live.heard.poll(5, TimeUnit.SECONDS));
		assertEquals(AgentStateValue.PRONTO, live.heard.poll(5, TimeUnit.SECONDS));
		// Unexported so this observer receives nothing after the test ends.
		UnicastRemoteObject.unexportObject(live, true);

		// The test expects the refusal text as the licence status.
		assertEquals("The License is invalid or does not exist.", state.licenseStatus());
	}

	@Test
	void proxyOptionsAreKeptInTheDatabaseAcrossARestartAndApplied() throws Exception {
		// The answer echoes the saved options under content.
		JsonObject saved = postJson(UI + "proxy", new JsonObject().put("host", "proxy.test").put("port", 3128));
		assertEquals(new JsonObject().put("host", "proxy.test").put("port", 3128), saved.getJsonObject("content"));
		// Saving again replaces the first value. Saving also applies the value to this JVM's proxy
		// system properties, and the https.proxyPort check shows the HTTPS properties are set as
		// well as the HTTP ones.
		postJson(UI + "proxy", new JsonObject().put("host", "proxy2.test").put("port", 8888));
		assertEquals("proxy2.test", System.getProperty("http.proxyHost"));
		assertEquals("8888", System.getProperty("https.proxyPort"));

		// Restarting the database in place shows the options come back from storage, not from
		// memory.
		Database.getInstance().stop();
		Database.getInstance().start(null, null);
		assertEquals("proxy2.test", new ProxyOptionsService().get().getHost());
		assertEquals("proxy2.test", getJson(UI + "proxy").getJsonObject("content").getString("host"));

		// An empty host with a null port clears the proxy, and the system properties are removed
		// rather than left holding the old values.
		postJson(UI + "proxy", new JsonObject().put("host", "").putNull("port"));
		assertNull(System.getProperty("http.proxyHost"));
		assertNull(System.getProperty("https.proxyPort"));
	}

	/**
	 * The empty fourth column of the first row reaches the method as null, so a successful check
	 * must carry no reason field.
	 */
	@ParameterizedTest
	@CsvSource({
			"operador, senha123, true, ",
			"operador, errada, false, Invalid user name or password.",
			"ninguem, senha123, false, Invalid user name or password.",
			"bloqueado, senha123, false, Problem logging in: blocked user.",
			"inativo, senha123, false, Problem logging in: inactive user.",
			"expirado, senha123, false, Problem logging in: expired password." })
	void checksCredentialsAtTheSignInService(String login, String password, boolean success, String reason) throws Exception {
		ClientResourceApi clients = api("ClientResourceApi");
		// The tenant is passed as null, yet a successful answer must still name tenant-demo, as
		// checked below.
		JsonObject r = new JsonObject(clients.checkCredentials(null, STATION, login, password));
		assertEquals(success, r.getBoolean("success"));
		assertEquals(reason, r.getString("reason"));
		if (success) {
			assertEquals("tenant-demo", r.getString("tenantId"));
			assertEquals("user-0001", r.getString("userKey"));
		}
	}

	@Test
	void reportsTheSignInServiceDown() throws Exception {
		String url = System.getProperty("GRADETI_GACE_URL");
		// Points the sign-in URL at a port that was just found free, so the connection is refused.
		System.setProperty("GRADETI_GACE_URL", "http://127.0.0.1:" + GppTestSupport.freePort() + "/gace");
		try {
			// config() is called after each property change so the client picks up the new URL.
			// The finally block restores the URL and calls it again so later tests reach the
			// working service.
			new GaceConfig().config();
			ClientResourceApi clients = api("ClientResourceApi");
			JsonObject r = new JsonObject(clients.checkCredentials("tenant-demo", STATION, "operador", "senha123"));
			assertFalse(r.getBoolean("success"));
			assertEquals("Authentication server unavailable.", r.getString("reason"));
		} finally {
			System.setProperty("GRADETI_GACE_URL", url);
			new GaceConfig().config();
		}
	}

	@Test
	void supportApiAnswersInfoLogsUrlChecksAndSecurityEvents() throws Exception {
		SupportResourceApi support = api("SupportResourceApi");
		JsonObject info = new JsonObject(support.agentInfo());
		// An agent run from the test build reports its version as dev.
		assertEquals("dev", info.getString("version"));
		assertEquals(AgentBootstrap.APP_WORK_DIR, info.getString("workDir"));

		// A 10 MiB cap leaves room for the agent log, which is stored under agent/ in the zip.
		assertTrue(zipEntries(support.agentLogs(10 * 1024 * 1024)).contains("agent/gpp-agent.log"));
		// With a cap of 0 the answer is still a readable zip, just one with no entries.
		assertTrue(zipEntries(support.agentLogs(0)).isEmpty(), "the size cap leaves the logs out");

		// Any HTTP answer counts as ok, a 404 included, and the result carries the status and a
		// date.
		JsonObject up = new JsonObject(support.checkUrl(GppTestSupport.standIn() + "/gace", 5000));
		assertTrue(up.getBoolean("ok"));
		assertEquals(404, up.getInteger("status"));
		assertNotNull(up.getLong("date"));
		// A refused connection gives ok false and an error that starts with the exception's simple
		// name.
		JsonObject down = new JsonObject(support.checkUrl("http://127.0.0.1:" + GppTestSupport.freePort(), 2000));
		assertFalse(down.getBoolean("ok"));
		assertTrue(down.getString("error").startsWith("ConnectException"));
		// A blank URL gets its own error text.
		assertEquals("URL não configurada", new JsonObject(support.checkUrl(" ", 1000)).getString("error"));

		// The test expects both the defender and the firewall lists to be empty for this path.
		JsonObject events = new JsonObject(support.securityEvents("/opt/gpp"));
		assertTrue(events.getJsonArray("defender").isEmpty());
		assertTrue(events.getJsonArray("firewall").isEmpty());
	}

	/**
	 * Reads entry names in stream order from zip bytes held in memory. A zip with no entries
	 * yields an empty list.
	 */
	private static List<String> zipEntries(byte[] zip) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				names.add(e.getName());
			}
		}
		return names;
	}
}
