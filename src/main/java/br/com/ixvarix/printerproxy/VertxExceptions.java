package br.com.ixvarix.printerproxy;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.UUID;

/**
 * Guarda o detalhe de um erro num mapa local do Vert.x sob uma chave nova. Os verticles falham a
 * mensagem do barramento com essa chave e o backend da tela recupera o detalhe pela chave.
 */
public enum VertxExceptions {

	I;

	private static final String MAP = "gpp.exceptions";
	private static final String KEY_PREFIX = "gpp-reason:";

	private Vertx vertx;

	public static VertxExceptions instance() {
		return I;
	}

	public void setVertx(Vertx vertx) {
		this.vertx = vertx;
	}

	/**
	 * Guarda a mensagem (e o código, para um {@link GppException}) e devolve a chave.
	 */
	public String handle(Throwable e) {
		JsonObject detail = new JsonObject().put("message", e.getMessage());
		if (e instanceof GppException) {
			detail.put("code", ((GppException) e).getGppErrorCode().code());
		}
		String key = KEY_PREFIX + UUID.randomUUID();
		map().put(key, detail);
		return key;
	}

	public boolean isReasonKey(String key) {
		return key != null && key.startsWith(KEY_PREFIX) && map().containsKey(key);
	}

	/**
	 * Devolve e remove o detalhe guardado sob a chave.
	 */
	public JsonObject reasonDetail(String key) {
		return map().remove(key);
	}

	private LocalMap<String, JsonObject> map() {
		return vertx.sharedData().getLocalMap(MAP);
	}
}
