/*
 * Gives remote access to proxy options. It reads and saves them through a fresh
 * ProxyOptionsService on each call. After a save, it reapplies the configuration with
 * ProxyConfigurator.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.agent.GppAgentRegistry;
import br.com.ixvarix.printerproxy.agent.config.ProxyOptionsService;
import br.com.ixvarix.printerproxy.agent.net.ProxyConfigurator;
import br.com.ixvarix.printerproxy.config.ProxyOptions;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyOptionsResourceService extends UnicastRemoteObject implements ProxyOptionsResourceApi {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(ProxyOptionsResourceService.class);

	public ProxyOptionsResourceService() throws RemoteException {
		super(GppAgentRegistry.exportPort(), GppAgentRegistry.CLIENT_SOCKET_FACTORY, GppAgentRegistry.SERVER_SOCKET_FACTORY);
	}

	@Override
	public ProxyOptions get() throws RemoteException {
		logger.debug("Get ProxyOptions");
		// A new service is built per call, so this remote object keeps no state between calls.
		ProxyOptionsService svc = new ProxyOptionsService();
		return svc.get();
	}

	@Override
	public void save(ProxyOptions proxyOpts) throws RemoteException {
		logger.debug("Save ProxyOptions");
		ProxyOptionsService svc = new ProxyOptionsService();
		svc.update(proxyOpts);
		// Runs only after update returns; if update throws, configure is never called.
		new ProxyConfigurator().configure();
	}

}
