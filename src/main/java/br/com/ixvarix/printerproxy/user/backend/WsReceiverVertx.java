/*
 * Only logs. Each text or binary WebSocket message that arrives on the two ws event-bus addresses
 * is written with its channel and either the text or the byte count, and no reply is sent.
 */
package br.com.ixvarix.printerproxy.user.backend;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recebe o que chega pelo WebSocket da tela (texto e binário) e registra no log.
 */
public class WsReceiverVertx extends AbstractVerticle {

	private static final Logger logger = LoggerFactory.getLogger(WsReceiverVertx.class);

	@Override
	public void start(Promise<Void> startFuture) throws Exception {
		vertx.eventBus().<JsonObject> consumer("ws:on-text-message", m -> logger.info("WS texto [{}]: {}",
				m.body().getString("channel"), m.body().getString("text")));
		// If the message has no "binary" field, getBinary returns null and reading its length
		// throws inside the handler.
		vertx.eventBus().<JsonObject> consumer("ws:on-binary-message", m -> logger.info("WS binário [{}]: {} bytes",
				m.body().getString("channel"), m.body().getBinary("binary").length));
		startFuture.complete();
	}
}
