package br.com.ixvarix.printerproxy.agent;

import br.com.ixvarix.printerproxy.agent.api.AgentStateValue;
import br.com.ixvarix.printerproxy.agent.api.RemoteObserver;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observador remoto do estado do agente, visto pelo {@link GppAgentContext}.
 */
public class ObserverWrapper {

  private static final Logger logger = LoggerFactory.getLogger(ObserverWrapper.class);

  private final RemoteObserver observer;

  public ObserverWrapper(RemoteObserver observer) {
    this.observer = observer;
  }

  /**
   * Avisa o observador; false quando ele não pôde ser contatado.
   */
  boolean update(AgentStateValue state) {
    try {
      observer.update(state);
      return true;
    } catch (RemoteException e) {
      logger.warn("Observador não respondeu e será descartado: {}", e.getMessage());
      return false;
    }
  }
}
