package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.agent.api.AboutGppAgentApi;
import br.com.ixvarix.printerproxy.user.GppUserException;
import br.com.ixvarix.printerproxy.user.UserError;
import br.com.ixvarix.printerproxy.user.backend.repo.InstallationInfoRepository;
import br.com.ixvarix.printerproxy.user.backend.repo.PreferencesRepository;
import br.com.ixvarix.printerproxy.user.backend.repo.PrinterRepository;

import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum GppClientRegistry {
	z_singleton;

	private static final Logger logger = LoggerFactory.getLogger(GppClientRegistry.class);
	/**
	 * Index 0 and index 1 are the inclusive first and last ports to scan.
	 */
	private final static int[] PORT_RANGE = GppConstants.AGENT_PORT_RANGE;
	private Registry registry;
	private ConcurrentHashMap<String, Remote> remotes;

	public static GppClientRegistry instance() {
		return z_singleton;
	}

	public boolean init() throws Exception {
		registry = this.getRegistry();

		if (registry == null) {
			logger.error("GppAgent não encontrado. Serviço está ligado?");
			return false;
		}

		// A fresh cache on each successful init drops stubs cached from an earlier registry.
		this.remotes = new ConcurrentHashMap<>();
		return true;
	}

	public void release() {
		this.registry = null;
		this.remotes.clear();
	}

	@SuppressWarnings("unchecked")
	public <T extends Remote> T lookup(String serviceName) {
		// These names are checked before the registry, so they work even when init never
		// succeeded.
		switch (serviceName) {
			case "PrinterResourceApi":
				return (T) new PrinterRepository();
			case "PreferencesResourceApi":
				return (T) new PreferencesRepository();
			case "InstallationResourceApi":
				return (T) new InstallationInfoRepository();
		}

		if (registry == null) {
			throw new GppUserException(UserError.RMI_NOT_READY);
		}

		try {
			// get and put are separate steps, so concurrent first lookups of one name may each
			// query the registry, and the last put wins.
			Remote r = this.remotes.get(serviceName);
			if (r == null) {
				r = registry.lookup(serviceName);
				this.remotes.put(serviceName, r);
			}
			return (T) r;
		} catch (ClassCastException cce) {
			// Each RMI failure is mapped to its own UserError, with the service name attached.
			throw new GppUserException(UserError.RMI_LOOKUP_CAST, serviceName);
		} catch (NotBoundException nbe) {
			throw new GppUserException(UserError.RMI_LOOKUP_NOT_BOUND, serviceName);
		} catch (RemoteException re) {
			throw new GppUserException(UserError.RMI_LOOKUP, serviceName);
		}
	}

	private Registry getRegistry() throws RemoteException {
		// Ports are tried in ascending order and the first match wins: with bounds 5 and 7, ports
		// 5, 6 and 7 are tried.
		for (int port = PORT_RANGE[0]; port <= PORT_RANGE[1]; port++) {
			try {
				// No connection is made here; it happens on the lookup below, so an unreachable
				// port fails inside the inner try.
				Registry registry = LocateRegistry.getRegistry("127.0.0.1", port);
				try {
					// A port is accepted only when the about service is bound there; a
					// NotBoundException means some other RMI registry owns it.
					AboutGppAgentApi about = (AboutGppAgentApi) registry.lookup(AboutGppAgentApi.class.getSimpleName());
					logger.info("GppAgentRegistry encontrado na porta {}. About: {}", port, about.about());
					return registry;
				} catch (ConnectException ce) {
					logger.trace("Erro de conexão ao tentar lookup. Porta: {}. Descarto. Erro: {}", port, ce.getMessage());
				} catch (NotBoundException nbe) {
					logger.warn("Porta {} em uso por outro serviço RMI. Descarto.", port);
				} catch (Exception e) {
					logger.error("Erro ao tentar lookup. Porta: {}. Descarto.", port, e);
				}
			} catch (ConnectIOException cioe) {
				// porta ignorada
			} catch (RemoteException re) {
				// Any other RemoteException from getRegistry ends the scan and propagates to
				// init's caller.
				throw re;
			}
		}
		// Null when no port qualifies; init then returns false.
		return null;
	}
}
