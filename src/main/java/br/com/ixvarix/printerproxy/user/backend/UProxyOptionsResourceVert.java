/*
 * Serves the 'proxy' event-bus address through the agent's RMI ProxyOptionsResourceApi. A non-GET
 * body is mapped to ProxyOptions and saved, and every reply carries the options read back from the
 * agent. Failures are stored with VertxExceptions and the message fails with the key.
 */
package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.VertxExceptions;
import br.com.ixvarix.printerproxy.agent.api.ProxyOptionsResourceApi;
import br.com.ixvarix.printerproxy.config.ProxyOptions;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recurso 'proxy': as opções de proxy HTTP, guardadas e aplicadas no agente.
 */
public class UProxyOptionsResourceVert extends AbstractVerticle {

	private static final Logger logger = LoggerFactory.getLogger(UProxyOptionsResourceVert.class);

	@Override
	public void start(Promise<Void> startFuture) throws Exception {
		// Each message is handled in executeBlocking, so the RMI calls run on a worker thread.
		// With ordered set to false, several messages may be handled at the same time.
		vertx.eventBus().<JsonObject> consumer("proxy",
				m -> vertx.executeBlocking(() -> consume(m), false));
		startFuture.complete();
	}

	/**
	 * Returns Void only to fit the Callable. The reply or failure is sent from inside, so the
	 * blocking result is never read.
	 */
	private Void consume(Message<JsonObject> m) {
		String method = m.headers().get("method");
		try {
			ProxyOptionsResourceApi api = GppClientRegistry.instance().lookup("ProxyOptionsResourceApi");
			if (!HttpMethod.GET.name().equals(method)) {
				api.save(m.body().mapTo(ProxyOptions.class));
			}
			// The reply reads the options back after a save, so its content shows what the agent
			// returns rather than the request body.
			m.reply(new JsonObject().put("success", true).put("content", JsonObject.mapFrom(api.get())));
		} catch (Exception e) {
			logger.error("Erro {} proxy", method, e);
			m.fail(-1, VertxExceptions.instance().handle(e));
		}
		return null;
	}
}
