package br.com.ixvarix.printerproxy;

/**
 * Exceção do GPP associada a um {@link GppErrorCode}; a mensagem vem do modelo do código.
 */
public class GppException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final GppErrorCode gppErrorCode;

	public GppException(GppErrorCode code, Object... args) {
		super(code.message(args));
		this.gppErrorCode = code;
	}

	public GppException(GppErrorCode code, Throwable cause, Object... args) {
		super(code.message(args), cause);
		this.gppErrorCode = code;
	}

	public GppErrorCode getGppErrorCode() {
		return gppErrorCode;
	}
}
