/*
 * User-side GppException that adds only its type, so callers can catch user-agent failures apart
 * from the others while keeping the error code and message.
 */
package br.com.ixvarix.printerproxy.user;

import br.com.ixvarix.printerproxy.GppErrorCode;
import br.com.ixvarix.printerproxy.GppException;

/**
 * Exceção do agente de usuário.
 */
public class GppUserException extends GppException {

  private static final long serialVersionUID = 1L;

  public GppUserException(GppErrorCode code, Object... args) {
    super(code, args);
  }

  public GppUserException(GppErrorCode code, Throwable cause, Object... args) {
    super(code, cause, args);
  }
}
