package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;

/**
 * Proxy HTTP usado pelo agente nas chamadas de saída. Host em branco: sem proxy.
 */
public class ProxyOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	private String host;
	private Integer port;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}
}
