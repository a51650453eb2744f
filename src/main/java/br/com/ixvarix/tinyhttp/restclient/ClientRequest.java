package br.com.ixvarix.tinyhttp.restclient;

import br.com.ixvarix.tinyhttp.httpclient.HttpRequest;

/**
 * Interface para requisição de uma chamada http
 */
public interface ClientRequest extends HttpRequest {
    /**
     * Retorna o corpo da requisição e o converte para o tipo solicitado.
     *
     * @param type o tipo do corpo da requisição
     * @return o corpo da requisição
     */
    <T> T getEntity(Class<T> type);
}
