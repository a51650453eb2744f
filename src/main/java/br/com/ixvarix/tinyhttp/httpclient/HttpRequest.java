package br.com.ixvarix.tinyhttp.httpclient;

import java.net.URI;

/**
 * Interface de projeção para uma requisição HTTP
 */
public interface HttpRequest extends BaseRequestResponse {
    /**
     * Retorna o método http
     *
     * @return o método
     */
    String getMethod();

    /**
     * Insere o método http
     *
     * @param method o método
     */
    void setMethod(String method);

    /**
     * Retorna o corpo da requisição
     *
     * @return o corpo http
     */
    Object getEntity();

    /**
     * Insere o corpo à requisição
     *
     * @param entity o corpo (pode ser de qualquer tipo)
     */
    void setEntity(Object entity);

    /**
     * Retorna o URI do serviço.
     *
     * @return o URI (endpoint do serviço)
     */
    public URI getURI();

    /**
     * Insere o URI do serviço.
     *
     * @param uri o URI do serviço
     */
    public void setURI(URI uri);
}
