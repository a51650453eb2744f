/*
 * Checks user credentials for a remote caller and returns the outcome as JSON text. With a tenant
 * id, only that tenant's custom client is asked. Without one, every custom client is tried in
 * turn. The first successful result wins; if none succeeds, the failed result with the lowest
 * priority value is returned. Null is returned when no client answered.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.agent.GppAgentRegistry;
import br.com.ixvarix.printerproxy.custom.clients.IClient;
import br.com.ixvarix.printerproxy.custom.clients.util.ClientUtils;

import io.vertx.core.json.JsonObject;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Comparator;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientResourceService extends UnicastRemoteObject implements ClientResourceApi {
	
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(ClientResourceService.class);
	
	public ClientResourceService() throws RemoteException {
		super(GppAgentRegistry.exportPort(), GppAgentRegistry.CLIENT_SOCKET_FACTORY, GppAgentRegistry.SERVER_SOCKET_FACTORY);
	}
	
	@Override
	public String checkCredentials(String tenantId, String stationName, String userLogin, String userPassword) throws RemoteException {
		logger.info("Verificando credencial para tenantId[{}], stationName[{}], userLogin[{}]", tenantId, stationName, userLogin);
		if(tenantId != null) {
			IClient client = ClientUtils.getCustomClientByTenantId(tenantId);
			logger.info("Tentando cliente do tipo {}", client.getClass().getSimpleName());
			JsonObject result = client.checkCredentials(stationName, userLogin, userPassword);
			logger.debug("irá retornar: {}", result);
			return (result != null ? result.toString() : null);
		} else {
			// Failures are ranked by their "priority" field, and a missing priority counts as
			// Integer.MAX_VALUE, so a lower number wins: priorities 3 and 1 make first() the 1
			// result. A TreeSet treats compare()==0 as a duplicate, so a later failure with an
			// equal priority is dropped and the earlier one kept.
			TreeSet<JsonObject> results = new TreeSet<JsonObject>(new Comparator<JsonObject>() {
				@Override
				public int compare(JsonObject j1, JsonObject j2) {
					return Integer.compare(j1.getInteger("priority", Integer.MAX_VALUE), j2.getInteger("priority", Integer.MAX_VALUE));
				}
			});
			for (IClient c : ClientUtils.getAllCustomClients()) {
				logger.debug("Tentando cliente classe {}", c.getClass().getSimpleName());
				JsonObject result = c.checkCredentials(stationName, userLogin, userPassword);
				// A null result means that client gave no answer; it is skipped and not ranked.
				if(result == null) {
					continue;
				}
				// Only an explicit true "success" stops the loop early; a missing or false flag
				// counts as a failure.
				if(Boolean.TRUE.equals(result.getBoolean("success"))) {
					logger.debug("irá retornar: {}", result.toString());
					return result.toString();
				} else {
					logger.debug("Não teve sucesso. Mensagem adicionada, possivel de ir para front-end: {}", result.toString());
					results.add(result);
				}
			}
			// When every client returned null, the set is empty and the caller gets null.
			if(results != null && !results.isEmpty()) {
				logger.debug("irá retornar: {}", results.first().toString());
				return results.first().toString();
			} else {
				return null;
			}
		}
		
	}

}
