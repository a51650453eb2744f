package br.com.ixvarix.printerproxy.agent.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The port of the local printing service.
 */
public interface PreferencesResourceApi extends Remote {
	int get() throws RemoteException;

	void save(int port) throws RemoteException;
}
