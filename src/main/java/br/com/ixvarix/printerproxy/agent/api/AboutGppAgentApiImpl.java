/*
 * RMI remote object whose about() returns a fixed greeting, so a client can confirm it reached the
 * agent.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.agent.GppAgentRegistry;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class AboutGppAgentApiImpl extends UnicastRemoteObject implements AboutGppAgentApi {

	public AboutGppAgentApiImpl() throws RemoteException {
		// Exports on the registry's port with its socket factories, like the agent's other remote
		// services.
		super(GppAgentRegistry.exportPort(), GppAgentRegistry.CLIENT_SOCKET_FACTORY, GppAgentRegistry.SERVER_SOCKET_FACTORY);
	}

	private static final long serialVersionUID = 1L;

	@Override
	public String about() throws RemoteException {
		return "I am GPP Agent. You found me!";
	}
}
