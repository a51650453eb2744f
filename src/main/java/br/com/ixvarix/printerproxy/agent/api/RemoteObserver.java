package br.com.ixvarix.printerproxy.agent.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI remote interface implemented and exported by whoever observes the agent's state.
 */
public interface RemoteObserver extends Remote {
	void update(AgentStateValue state) throws RemoteException;
}
