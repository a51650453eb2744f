package br.com.ixvarix.tinyhttp;

/**
 * Unchecked, so callers need not declare it. Every constructor only passes its arguments to the
 * matching RuntimeException constructor.
 */
public class TinyHttpException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Exceção padrão sem informação adicional.
     */
    public TinyHttpException() {
    }

    /**
     * Exceção padrão.
     *
     * @param message a mensagem
     */
    public TinyHttpException(String message) {
        super(message);
    }

    /**
     * Exceção padrão.
     *
     * @param cause a exceção que disparou esta exceção
     */
    public TinyHttpException(Throwable cause) {
        super(cause);
    }

    /**
     * Exceção padrão.
     *
     * @param message a mensagem
     * @param cause   a exceção que disparou esta exceção
     */
    public TinyHttpException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Exceção padrão.
     *
     * @param message            the message
     * @param cause              the cause
     * @param enableSuppression  a possibilidade de suprimir a exceção
     * @param writableStackTrace a possibilidade do stacktrace ser sobreescrito
     */
    public TinyHttpException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        // Both flags go unchanged to RuntimeException; false for writableStackTrace leaves the
        // exception without a stack trace.
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
