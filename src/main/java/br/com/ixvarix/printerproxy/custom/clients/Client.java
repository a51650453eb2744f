package br.com.ixvarix.printerproxy.custom.clients;

import io.vertx.core.json.JsonObject;

/**
 * Base dos clientes de credencial: as respostas padrão de checkCredentials. Toda falha traz
 * success false, um motivo e uma prioridade; entre várias falhas, vale a de menor prioridade.
 */
public abstract class Client implements IClient {

	protected JsonObject defaultSuccessMessage() {
		return new JsonObject().put(SUCCESS, true).put(TENANT_ID, getTenantId());
	}

	protected JsonObject defaultInvalidUserNameMessage() {
		return customErrorMessage(new JsonObject().put(REASON, "Invalid user name or password.").put(PRIORITY, 0));
	}

	protected JsonObject defaultUnavailableServerMessage(String url) {
		return customErrorMessage(new JsonObject().put(REASON, "Authentication server unavailable.").put(URL, url).put(PRIORITY, 1));
	}

	protected JsonObject defaultUnknownErrorMessage() {
		return customErrorMessage(new JsonObject().put(REASON, "Unknown error while checking the credentials.").put(PRIORITY, 2));
	}

	/** Marca como falha a resposta, que já traz o motivo e a prioridade. */
	protected JsonObject customErrorMessage(JsonObject message) {
		return message.put(SUCCESS, false);
	}
}
