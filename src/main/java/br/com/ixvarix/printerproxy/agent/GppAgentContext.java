package br.com.ixvarix.printerproxy.agent;

import br.com.ixvarix.printerproxy.agent.api.AgentStateValue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Estado do GPP-Agent, porta do endpoint RMI e observadores do estado.
 */
public enum GppAgentContext {

  I;

  private static final Logger logger = LoggerFactory.getLogger(GppAgentContext.class);

  private volatile AgentStateValue state;
  private volatile int endpointPort = -1;
  private final List<ObserverWrapper> observers = new CopyOnWriteArrayList<>();

  public static GppAgentContext instance() {
    return I;
  }

  public AgentStateValue state() {
    return state;
  }

  /**
   * Troca o estado e avisa cada observador; o que falhar é descartado.
   */
  public synchronized void changeState(AgentStateValue newState) {
    logger.info("Estado do agente: {} -> {}", state, newState);
    state = newState;
    observers.removeIf(o -> !o.update(newState));
  }

  /**
   * O novo observador recebe o estado atual na hora e, depois, cada mudança.
   */
  public synchronized void addStateObserver(ObserverWrapper observer) {
    if (observer.update(state)) {
      observers.add(observer);
    }
  }

  /** -1 enquanto o endpoint não foi criado. */
  public int endpointPort() {
    return endpointPort;
  }

  public void setEndpointPort(int port) {
    this.endpointPort = port;
  }
}
