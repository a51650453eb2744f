/*
 * STAND-IN: one small server for the two outside services the programs call, neither of which is
 * rebuilt here: the GACE sign-in service (POST /gace/authenticate) and the WMS station registration
 * (POST /v1/{tenantId}/gpp/registrarEstacaoImpressao, Basic auth). Both check the users file,
 * whose lines read: login = password, status, ecokey, userkey.
 *
 * java -cp target/gti-printer-proxy-6.0.0.jar standin.StandInServer [port, 5001] [users file]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {

	private static final Pattern WMS_PATH = Pattern.compile("/v1/([^/]+)/gpp/registrarEstacaoImpressao");

	private final Properties users = new Properties();

	private StandInServer(String usersFile) throws IOException {
		try (Reader in = Files.newBufferedReader(Paths.get(usersFile), StandardCharsets.UTF_8)) {
			users.load(in);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5001;
		StandInServer s = new StandInServer(args.length > 1 ? args[1] : "stubs/users.properties");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/gace/authenticate", s::authenticate);
		server.createContext("/", s::registerStation);
		server.start();
		System.out.println("Stand-in server (sign-in and WMS) on 127.0.0.1:" + port + " with " + s.users.size() + " users");
	}

	/** The user's fields (password, status, ecokey, userkey), or null for an unknown login. */
	private String[] user(String login) {
		String line = login == null ? null : users.getProperty(login);
		return line == null ? null : line.split("\\s*,\\s*");
	}

	private void authenticate(HttpExchange ex) throws IOException {
		JsonObject req = new JsonObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String login = req.getString("login");
		String[] u = user(login);
		JsonObject answer = new JsonObject().put("status", "ERROR");
		if (u != null && u[0].equals(req.getString("password"))) {
			answer.put("status", u[1]).put("ecokey", u[2]).put("userkey", u[3]);
		}
		System.out.println("Sign-in of '" + login + "' at station '" + req.getString("station") + "': " + answer.getString("status"));
		send(ex, 200, answer);
	}

	private void registerStation(HttpExchange ex) throws IOException {
		Matcher m = WMS_PATH.matcher(ex.getRequestURI().getPath());
		if (!m.matches() || !"POST".equals(ex.getRequestMethod())) {
			send(ex, 404, new JsonObject().put("type", "ERROR").put("message", "Not found"));
			return;
		}
		String tenant = m.group(1);
		String[] credentials = basicAuth(ex.getRequestHeaders().getFirst("Authorization"));
		String[] u = credentials == null ? null : user(credentials[0]);
		if (u == null || !u[0].equals(credentials[1]) || !"OK".equals(u[1]) || !u[2].equals(tenant)) {
			System.out.println("WMS: registration refused for tenant '" + tenant + "'");
			send(ex, 401, new JsonObject().put("type", "ERROR").put("message", "Unauthorized"));
			return;
		}
		JsonObject req = new JsonObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String station = req.getString("nomeEstacao");
		System.out.println("WMS: station '" + station + "' registered for tenant '" + tenant + "' (userKey " + req.getString("userKey") + ")");
		send(ex, 200, new JsonObject().put("type", "OK").put("message", "Estação " + station + " registrada."));
	}

	/** {login, password} from a Basic Authorization header, or null. */
	private static String[] basicAuth(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = decoded.indexOf(':');
		return colon < 0 ? null : new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
	}

	private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
		byte[] bytes = body.encode().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
