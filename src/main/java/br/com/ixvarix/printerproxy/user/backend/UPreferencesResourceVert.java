/*
 * Serves the 'preferences' event-bus address. A non-GET message saves the body's port through the
 * agent's RMI PreferencesResourceApi and then announces the new port; every reply carries the port
 * read back from the agent. On any failure the detail is stored with VertxExceptions and the
 * message fails with the key.
 */
package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.VertxExceptions;
import br.com.ixvarix.printerproxy.agent.api.PreferencesResourceApi;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recurso 'preferences': a porta do serviço local de impressão. Salvar reinicia o serviço de
 * impressão na porta nova.
 */
public class UPreferencesResourceVert extends AbstractVerticle {

	private static final Logger logger = LoggerFactory.getLogger(UPreferencesResourceVert.class);

	@Override
	public void start(Promise<Void> startFuture) throws Exception {
		vertx.eventBus().<JsonObject> consumer("preferences", this::consume);
		startFuture.complete();
	}

	private void consume(Message<JsonObject> m) {
		String method = m.headers().get("method");
		try {
			PreferencesResourceApi api = GppClientRegistry.instance().lookup("PreferencesResourceApi");
			if (!HttpMethod.GET.name().equals(method)) {
				// getInteger gives an Integer, so a body without "port" throws a
				// NullPointerException on unboxing, and the catch below turns it into a failed
				// reply.
				int port = m.body().getInteger("port");
				api.save(port);
				logger.info("Porta do serviço de impressão alterada para {}", port);
				// publish reaches every consumer registered on the reconfig address.
				vertx.eventBus().publish("printing-service:reconfig", port);
			}
			m.reply(new JsonObject().put("success", true).put("content", new JsonObject().put("port", api.get())));
		} catch (Exception e) {
			logger.error("Erro {} preferences", method, e);
			// The failure message is the VertxExceptions key, from which the screen backend reads
			// the stored detail.
			m.fail(-1, VertxExceptions.instance().handle(e));
		}
	}
}
