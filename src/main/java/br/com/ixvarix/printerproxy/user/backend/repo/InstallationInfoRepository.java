package br.com.ixvarix.printerproxy.user.backend.repo;

import br.com.ixvarix.printerproxy.agent.api.InstallationResourceApi;
import br.com.ixvarix.printerproxy.config.InstallationInfo;

import io.vertx.core.json.JsonObject;

import java.rmi.RemoteException;

/**
 * Identidade da instalação, no arquivo whoami.dat do diretório de trabalho.
 */
public class InstallationInfoRepository implements InstallationResourceApi {

	static final String FILE = "whoami.dat";

	/** null enquanto nada foi salvo (ou o arquivo não pôde ser lido). */
	@Override
	public InstallationInfo info() throws RemoteException {
		JsonObject json = JsonFiles.read(FILE);
		return json != null ? json.mapTo(InstallationInfo.class) : null;
	}

	@Override
	public void save(InstallationInfo info) throws RemoteException {
		JsonFiles.write(FILE, JsonObject.mapFrom(info));
	}
}
