package br.com.ixvarix.printerproxy.agent.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI remote interface; the user side looks it up to find the agent's registry.
 */
public interface AboutGppAgentApi extends Remote {
	String about() throws RemoteException;
}
