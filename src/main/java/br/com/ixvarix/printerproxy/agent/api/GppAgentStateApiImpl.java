/*
 * Remote state endpoint: reads the agent state and registers observers through the shared
 * GppAgentContext singleton. It also reports license validity as plain text.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.license.GtiLicense;
import br.com.ixvarix.printerproxy.agent.GppAgentContext;
import br.com.ixvarix.printerproxy.agent.GppAgentRegistry;
import br.com.ixvarix.printerproxy.agent.ObserverWrapper;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GppAgentStateApiImpl extends UnicastRemoteObject implements GppAgentStateApi {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(GppAgentStateApiImpl.class);

	public GppAgentStateApiImpl() throws RemoteException {
		super(GppAgentRegistry.exportPort(), GppAgentRegistry.CLIENT_SOCKET_FACTORY, GppAgentRegistry.SERVER_SOCKET_FACTORY);
	}

	@Override
	public AgentStateValue state() throws RemoteException {
		return GppAgentContext.instance().state();
	}

	@Override
	public void addObserver(RemoteObserver observer) throws RemoteException {
		// The remote observer is wrapped before it joins the context's state observers.
		GppAgentContext.instance().addStateObserver(new ObserverWrapper(observer));
	}

	@Override
	public String licenseStatus() throws RemoteException {
		// Any exception from license validation is logged and turned into a message string, so the
		// caller gets text instead of a remote failure.
		try {
			if (!GtiLicense.licensaValida()) {
				return "The License is invalid or does not exist.";
			}
			// Exactly "OK" marks a valid license; every other return value is an explanation.
			return "OK";
		} catch (Exception e) {
			logger.error("Erro ao validar licença", e);
			return "Error validating license: " + e.getMessage();
		}
	}
}
