package br.com.ixvarix.printerproxy.agent;

import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.GppException;
import br.com.ixvarix.printerproxy.agent.api.AboutGppAgentApiImpl;
import br.com.ixvarix.printerproxy.agent.api.ClientResourceService;
import br.com.ixvarix.printerproxy.agent.api.GppAgentStateApiImpl;
import br.com.ixvarix.printerproxy.agent.api.ProxyOptionsResourceService;
import br.com.ixvarix.printerproxy.agent.api.SupportResourceService;
import br.com.ixvarix.printerproxy.rmi.LoopbackSocketFactories;

import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry RMI do GPP-Agent: expõe as APIs do agente (localhost) na primeira
 * porta livre da faixa do Agent.
 */
public enum GppAgentRegistry {

  I;

  private static final Logger logger = LoggerFactory.getLogger(GppAgentRegistry.class);

  /** endpoint RMI mora só na interface loopback — unreachable pela rede local */
  public static final LoopbackSocketFactories.Client CLIENT_SOCKET_FACTORY = new LoopbackSocketFactories.Client();

  public static final LoopbackSocketFactories.Server SERVER_SOCKET_FACTORY = new LoopbackSocketFactories.Server();

  /**
   * Negative ports are clamped to zero. For example, -1 gives 0.
   */
  public static int exportPort() {
    return Math.max(0, GppAgentContext.instance().endpointPort());
  }

  private Registry registry;
  private final Set<String> names = ConcurrentHashMap.newKeySet();

  public static GppAgentRegistry instance() {
    return I;
  }

  public void start() throws Exception {

    // Essa definição tem que ser anterior ao método que gera o registro,
    // abaixo ({@link LocateRegistry.createRegistry}).
    System.setProperty("java.rmi.server.hostname", "127.0.0.1");

    // o endpoint "nasce" na primeira porta livre da faixa do Agent
    registry = createRegistry();
    // Null means every port in the range was taken. The process exits here instead of throwing, so
    // the caller's catch blocks never run.
    if (registry == null) {
      logger.error(AgentError.RMI_SEM_PORTA.message(GppConstants.AGENT_PORT_RANGE[0], GppConstants.AGENT_PORT_RANGE[1]));
      System.exit(-1);
    }

    // configura a(s) APIs padrão
    bind("AboutGppAgentApi", new AboutGppAgentApiImpl());
    bind("GppAgentStateApi", new GppAgentStateApiImpl());
  }

  public void stop() {
    // Unbinds every name bound since start(). After one run, registry is null, so a second call is
    // a no-op.
    if (registry != null) {
      names.forEach(n -> {
        try {
          registry.unbind(n);
        } catch (NotBoundException e) {
          // não estava registrado, deixa passar
        } catch (Exception e) {
          logger.warn("Erro ao fazer unbind de '{}': {}", n, e);
        }
      });
      names.clear();
      registry = null;
    }
  }

  public void registrarApis() throws Exception {
    // Depends on start() having created the registry first.
    if (registry == null) {
      throw new GppException(AgentError.RMI_OFF);
    }

    bind("ProxyOptionsResourceApi", new ProxyOptionsResourceService());
    bind("ClientResourceApi", new ClientResourceService());
    bind("SupportResourceApi", new SupportResourceService());
  }

  private Registry createRegistry() throws RemoteException {
    // Ports are tried in ascending order with both bounds included. The first port that exports is
    // the one stored in GppAgentContext.
    for (int port = GppConstants.AGENT_PORT_RANGE[0]; port <= GppConstants.AGENT_PORT_RANGE[1]; port++) {
      try {
        Registry registry = LocateRegistry.createRegistry(port, CLIENT_SOCKET_FACTORY, SERVER_SOCKET_FACTORY);
        GppAgentContext.instance().setEndpointPort(port);
        logger.info("GppAgent endpoint registrado em {}:{}", "127.0.0.1", port);
        return registry;
      } catch (ExportException e) {
        // ExportException is a subclass of RemoteException, so it must be caught first. It means
        // this port is taken and the loop moves on; any other RemoteException stops the search.
        logger.debug("Porta {} indisponível para o endpoint: {}", port, e.getMessage());
      } catch (RemoteException e) {
        throw new GppException(AgentError.RMI_CREATE, e);
      }
    }
    return null;
  }

  private void bind(String bindName, Remote service) throws Exception {
    try {
      try {
        // A name that is already bound is replaced through rebind, so binding the same name twice
        // keeps the newest service.
        registry.bind(bindName, service);
      } catch (AlreadyBoundException e) {
        logger.warn("Rebounding '{}': {}", bindName, service.getClass());
        registry.rebind(bindName, service);
      }
      names.add(bindName);
    } catch (RemoteException e) {
      // The bind name fills the single {} of RMI_BIND_ERROR.
      throw new GppException(AgentError.RMI_BIND_ERROR, e, bindName);
    }
  }
}
