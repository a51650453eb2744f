/*
 * Keeps a single setting, the printing port, as {"port": n} in preferences.json through JsonFiles.
 */
package br.com.ixvarix.printerproxy.user.backend.repo;

import br.com.ixvarix.printerproxy.agent.api.PreferencesResourceApi;

import io.vertx.core.json.JsonObject;

import java.rmi.RemoteException;

/**
 * Preferências do usuário: a porta do serviço local de impressão (8080 enquanto não salva).
 */
public class PreferencesRepository implements PreferencesResourceApi {

	static final String FILE = "preferences.json";
	private static final int DEFAULT_PORT = 8080;

	@Override
	public int get() throws RemoteException {
		JsonObject json = JsonFiles.read(FILE);
		// Falls back to 8080 in three cases: the file is absent, it can't be read or parsed, or it
		// has no "port" key. For example, {} gives 8080.
		return json != null ? json.getInteger("port", DEFAULT_PORT) : DEFAULT_PORT;
	}

	@Override
	public void save(int port) throws RemoteException {
		JsonFiles.write(FILE, new JsonObject().put("port", port));
	}
}
