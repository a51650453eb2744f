package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.config.InstallationInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Identity of this installation; null from info() while nothing was saved.
 */
public interface InstallationResourceApi extends Remote {
	InstallationInfo info() throws RemoteException;

	void save(InstallationInfo info) throws RemoteException;
}
