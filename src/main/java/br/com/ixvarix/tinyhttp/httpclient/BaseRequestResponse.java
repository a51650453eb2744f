package br.com.ixvarix.tinyhttp.httpclient;

import br.com.ixvarix.tinyhttp.MultivaluedMap;

import java.util.Map;

/**
 * Interface base para requisição e resposta.
 */
public interface BaseRequestResponse {
    /**
     * Retorna os cabeçalhos de dados.
     *
     * @return os cabeçalhos
     */
    MultivaluedMap<String, String> getHeaders();

    /**
     * Retorna os atributos.
     *
     * @return os atributos
     */
    Map<String, Object> getAttributes();

    /**
     * Insere um atributo.
     *
     * @param <T>       o tipo
     * @param key       a chave
     * @param attribute o valor
     */
    <T> void setAttribute(Class<T> key, T attribute);

    /**
     * Retorna o atributo baseado no tipo informado.
     *
     * @param <T> o tipo
     * @param key a chave
     * @return o atributo caso exista; caso contrário, nulo
     */
    <T> T getAttribute(Class<T> key);
}
