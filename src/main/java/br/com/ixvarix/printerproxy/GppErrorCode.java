package br.com.ixvarix.printerproxy;

/**
 * Código de erro do GPP: identificador estável e modelo de mensagem com marcadores {}.
 */
public interface GppErrorCode {

	String code();

	String message(Object... args);

	String messageTemplate();
}
