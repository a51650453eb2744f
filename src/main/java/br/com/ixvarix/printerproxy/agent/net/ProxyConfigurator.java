/*
 * Reads the saved proxy options and copies them into the JVM-wide http and https proxy system
 * properties, so the settings reach every later connection in the process that honours those
 * properties. Saved changes take effect only when configure runs again.
 */
package br.com.ixvarix.printerproxy.agent.net;

import br.com.ixvarix.printerproxy.agent.config.ProxyOptionsService;
import br.com.ixvarix.printerproxy.config.ProxyOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aplica as opções de proxy salvas ao HTTP(S) de saída do agente.
 */
public class ProxyConfigurator {

	private static final Logger logger = LoggerFactory.getLogger(ProxyConfigurator.class);

	/** Host em branco remove o proxy. */
	public void configure() {
		ProxyOptions opts = new ProxyOptionsService().get();
		// A null host counts as blank. Surrounding spaces are trimmed, so a host of only spaces
		// also removes the proxy.
		String host = opts.getHost() != null ? opts.getHost().trim() : "";
		for (String scheme : new String[] { "http", "https" }) {
			if (host.isEmpty()) {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			} else {
				System.setProperty(scheme + ".proxyHost", host);
				// With no saved port the property is cleared, and the JDK's default proxy port for
				// the scheme applies.
				if (opts.getPort() != null) {
					System.setProperty(scheme + ".proxyPort", String.valueOf(opts.getPort()));
				} else {
					System.clearProperty(scheme + ".proxyPort");
				}
			}
		}
		logger.info("Proxy HTTP: {}", host.isEmpty() ? "nenhum" : host + (opts.getPort() != null ? ":" + opts.getPort() : ""));
	}
}
