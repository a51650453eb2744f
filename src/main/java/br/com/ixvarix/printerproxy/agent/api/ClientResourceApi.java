/*
 * RMI remote interface whose single call checks a user's credentials for a tenant and station.
 */
package br.com.ixvarix.printerproxy.agent.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ClientResourceApi extends Remote {
	String checkCredentials(String tenantId, String stationName, String userLogin, String userPassword) throws RemoteException;
}
