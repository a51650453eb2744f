package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.config.ProxyOptions;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI remote interface for the agent's HTTP proxy options.
 */
public interface ProxyOptionsResourceApi extends Remote {
	ProxyOptions get() throws RemoteException;

	void save(ProxyOptions proxyOpts) throws RemoteException;
}
