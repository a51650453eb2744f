package br.com.ixvarix.printerproxy.agent;

import java.util.Timer;

/**
 * Timer (daemon) das tarefas agendadas do GPP-Agent.
 */
public enum TimerService {

  I;

  private final Timer timer = new Timer("gpp-agent-timer", true);

  public static TimerService instance() {
    return I;
  }

  public void cancel() {
    timer.cancel();
  }
}
