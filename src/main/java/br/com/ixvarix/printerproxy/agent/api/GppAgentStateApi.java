package br.com.ixvarix.printerproxy.agent.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI remote interface: the agent's state, its observers and the licence status.
 */
public interface GppAgentStateApi extends Remote {
	AgentStateValue state() throws RemoteException;

	void addObserver(RemoteObserver observer) throws RemoteException;

	String licenseStatus() throws RemoteException;
}
