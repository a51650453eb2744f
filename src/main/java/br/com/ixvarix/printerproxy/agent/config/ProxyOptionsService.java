package br.com.ixvarix.printerproxy.agent.config;

import br.com.ixvarix.printerproxy.agent.db.Database;
import br.com.ixvarix.printerproxy.config.ProxyOptions;

import io.vertx.core.json.JsonObject;

/**
 * Opções de proxy do agente, guardadas em JSON no banco.
 */
public class ProxyOptionsService {

	private static final String BUCKET = "config";
	private static final String KEY = "proxy-options";

	/** Opções salvas; vazias quando nada foi salvo. */
	public ProxyOptions get() {
		String json = Database.getInstance().get(BUCKET, KEY);
		return json != null ? new JsonObject(json).mapTo(ProxyOptions.class) : new ProxyOptions();
	}

	public void update(ProxyOptions opts) {
		Database.getInstance().put(BUCKET, KEY, JsonObject.mapFrom(opts != null ? opts : new ProxyOptions()).encode());
	}
}
