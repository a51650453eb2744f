package br.com.ixvarix.tinyhttp.restclient;

import br.com.ixvarix.tinyhttp.httpclient.HttpResponse;

/**
 * Interface para resposta de uma chamada http naquilo que a restclient precisa enxergar e fazer uso.
 */
public interface ClientResponse extends HttpResponse {
    /**
     * Retorna o corpo da resposta e o converte para o tipo solicitado.
     *
     * @param type o tipo do corpo da resposta
     * @return o corpo da resposta
     */
    <T> T getEntity(Class<T> type);
}
