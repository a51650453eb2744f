package br.com.ixvarix.tinyhttp.httpclient;

/**
 * Interface de projeção para uma resposta HTTP
 */
public interface HttpResponse extends BaseRequestResponse {
    /**
     * Retorna o código http
     *
     * @return o código http
     */
    int getStatusCode();

    /**
     * Insere o código http à resposta.
     *
     * @param statusCode o código http
     */
    void setStatusCode(int statusCode);

    /**
     * Retorna a mensagem http
     *
     * @return a mensagem http
     */
    String getMessage();

    /**
     * Insere a mensagem http à resposta.
     *
     * @param message a mensagem http
     */
    void setMessage(String message);

    /**
     * Retorna o corpo da resposta
     *
     * @return o corpo http
     */
    Object getEntity();

    /**
     * Insere o corpo à resposta
     *
     * @param entity o corpo http
     */
    void setEntity(Object entity);
}
