package br.com.ixvarix.tinyhttp.restclient;

/**
 * Exceção não checada para indicar problemas na construção de URIs.
 */
public class UriBuilderException extends ClientRuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Each constructor only hands its message and cause to ClientRuntimeException; nothing else is
     * stored.
     */
    public UriBuilderException() {
    }

    public UriBuilderException(String message, Throwable cause) {
        super(message, cause);
    }

    public UriBuilderException(String message) {
        super(message);
    }

    public UriBuilderException(Throwable cause) {
        super(cause);
    }

}
