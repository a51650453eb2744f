package br.com.ixvarix.printerproxy.agent.api;

/**
 * Estados do GPP-Agent.
 */
public enum AgentStateValue {
	INICIANDO, PRONTO
}
