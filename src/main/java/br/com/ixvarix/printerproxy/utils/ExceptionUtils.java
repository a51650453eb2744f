package br.com.ixvarix.printerproxy.utils;

import org.slf4j.Logger;

/**
 * Registro padronizado de falhas.
 */
public final class ExceptionUtils {

	private ExceptionUtils() {
	}

	/** Falha não identificada ao conversar com um servidor. */
	public static void logarErroDesconhecidoConexaoServidor(Logger logger, String url, String action, Throwable e) {
		logger.error("Erro desconhecido ao {} (servidor '{}'): {}", action, url, e.toString());
	}
}
