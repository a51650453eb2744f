/*
 * STAND-IN: replaces the GACE sign-in client library (a sign-in service that is not rebuilt here).
 * It posts the credentials to <GRADETI_GACE_URL>/authenticate (see stubs/StandInServer) and reads
 * the answer; only the members this project calls.
 */
package br.com.gradeti.gace.client;

import br.com.gradeti.gace.client.entity.AuthcResult;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public final class Gace {

	private static final Gace CLIENT = new Gace();

	static volatile String url;

	private Gace() {
	}

	/** True once {@link GaceConfig#config()} has set the service address. */
	public static boolean ensureClientIsRegistered() {
		return url != null;
	}

	public static Gace client() {
		return CLIENT;
	}

	/** Asks the sign-in service; a service that can't be reached throws. */
	public AuthcResult authenticate(String login, char[] password, String app, String station)
			throws IOException, InterruptedException {
		JsonObject body = new JsonObject().put("login", login).put("password", new String(password)).put("app", app)
				.put("station", station);
		HttpResponse<String> resp = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build().send(
				HttpRequest.newBuilder(URI.create(url + "/authenticate")).timeout(Duration.ofSeconds(10))
						.header("Content-Type", "application/json")
						.POST(HttpRequest.BodyPublishers.ofString(body.encode())).build(),
				HttpResponse.BodyHandlers.ofString());
		if (resp.statusCode() != 200) {
			throw new IOException("Sign-in service answered HTTP " + resp.statusCode());
		}
		JsonObject r = new JsonObject(resp.body());
		return new AuthcResult(AuthcResult.AuthcStatus.valueOf(r.getString("status")), r.getString("ecokey"),
				r.getString("userkey"));
	}
}
