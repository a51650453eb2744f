/*
 * Stores one JSON object in printers.json that maps each user name to a serialized PrinterDetail.
 * get reads one entry; save does a read-modify-write of the whole map, so other users' entries are
 * kept.
 */
package br.com.ixvarix.printerproxy.user.backend.repo;

import br.com.ixvarix.printerproxy.agent.api.PrinterResourceApi;
import br.com.ixvarix.printerproxy.config.PrinterDetail;

import io.vertx.core.json.JsonObject;

import java.rmi.RemoteException;

/**
 * Impressora escolhida por cada usuário do S.O.
 */
public class PrinterRepository implements PrinterResourceApi {

	static final String FILE = "printers.json";

	@Override
	public PrinterDetail get(String user) throws RemoteException {
		JsonObject all = JsonFiles.read(FILE);
		// An unknown user, or no file at all, yields null.
		JsonObject pd = all != null ? all.getJsonObject(user) : null;
		return pd != null ? pd.mapTo(PrinterDetail.class) : null;
	}

	/** Detalhe nulo remove a escolha do usuário. */
	@Override
	public void save(PrinterDetail detail, String user) throws RemoteException {
		// An unreadable or corrupt file reads as null, and save then starts from an empty map. The
		// rewritten file keeps only this user's entry.
		JsonObject all = JsonFiles.read(FILE);
		if (all == null) {
			all = new JsonObject();
		}
		if (detail == null) {
			all.remove(user);
		} else {
			all.put(user, JsonObject.mapFrom(detail));
		}
		JsonFiles.write(FILE, all);
	}
}
