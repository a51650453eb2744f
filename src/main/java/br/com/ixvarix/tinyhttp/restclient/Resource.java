package br.com.ixvarix.tinyhttp.restclient;

import br.com.ixvarix.tinyhttp.MultivaluedMap;

import java.net.URI;
import java.util.Locale;

/**
 * Representa um recurso para um endpoint.
 * <p>
 * Um recurso contém métodos para construção da requisição HTTP.
 */
public interface Resource {

    /**
     * Adiciona um header http da requisição.
     *
     * @param key    a chave http
     * @param values os valores http
     * @return a própria requisição
     */
    Resource header(String key, String... values);

    /**
     * Adiciona um tipo de conteúdo (content-type) para a requisição.
     * <p>
     * O cabeçalho fica no formato Accept: content1 ; content2
     *
     * @param contents os conteúdos a serem aceitos
     * @return a própria requisição
     */
    Resource accept(String... contents);

    /**
     * Adiciona a lista de linguagens aceitas pela requisição.
     *
     * @param languages a lista de linguagens
     * @return a própria requisição
     */
    Resource acceptLanguage(String... languages);

    /**
     * Adiciona a lista de linguagens aceitas pela requisição.
     *
     * @param locales a lista de linguagens
     * @return a própria requisição
     */
    Resource acceptLanguage(Locale... locales);

    /**
     * Insere um cookies à requisição.
     *
     * @param name o cookie
     * @return a própria requisição
     */
    Resource cookie(String name);

    /**
     * Adiciona o tipo do conteúdo enviada para o servidor.
     *
     * @param contentType o tipo do conteúdo
     * @return a própria requisição
     */
    Resource contentType(String contentType);

    /**
     * Adiciona parâmetros (GET) para a requisição.
     *
     * @param name   o nome do parâmetro GET
     * @param values os valores do parâmetro
     * @return a própria requisição
     */
    Resource queryParam(String name, Object... values);

    /**
     * Insere os parâmetros de uma query (get)
     *
     * @param queryParams os parâmetros de uma query
     * @return a própria requisição
     */
    Resource queryParams(MultivaluedMap<String, String> queryParams);

    /**
     * Associa um atributo à requisição.
     * <p>
     * Este mecanismo atribui um atributo ao objeto de requisição.
     * O atributo está disponível para qualquer plugin que processa o
     * objeto de requisição.
     *
     * @param name  o nome do atributo
     * @param valor o valor do atributo
     * @return a própria requisição
     */
    Resource attribute(String name, Object valor);

    /**
     * Retorna o atributo previamente associado a um objeto {@link Resource}.
     *
     * @param name o nome do atributo
     * @return o valor caso exista; nulo, caso contrário
     */
    Object attribute(String name);

    /**
     * Insere a URI à requisição.
     *
     * @param uri o uri http
     * @return o Resource atualizado com a URI informada.
     */
    Resource uri(URI uri);

    /**
     * Insere a URI à requisição.
     *
     * @param uri o uri http
     * @return o Resource atualizado com a URI informada.
     */
    Resource uri(String uri);

    /**
     * Invoca uma requisição HTTP com o método informado.
     *
     * @param method o método http
     * @param classe a classe de resposta
     * @param body   o body da requisição
     * @return a resposta convertida
     */
    <T> T invoke(String method, Class<T> classe, Object body);

    /**
     * Invoca o verbo HEAD de HTTP.
     *
     * @return a resposta sem body
     */
    ClientResponse head();

    /**
     * Invoca o verbo OPTIONS de HTTP.
     *
     * @return a resposta sem body
     */
    ClientResponse options();

    /**
     * Invoca o verbo GET de HTTP e retorna o payload para o tipo informado.
     *
     * @param classe a classe de retorno
     * @return a resposta convertida
     */
    <T> T get(Class<T> classe);

    /**
     * Invoca o verbo GET de HTTP e retorna o payload da resposta em STRING.
     *
     * @return a resposta http
     */
    ClientResponse get();

    /**
     * Invoca o verbo POST de HTTP.
     *
     * @param classe a classe para conversão do resultado da chamada
     * @param body   o body da requisição
     * @return a resposta da requisição convertida
     */
    <T> T post(Class<T> classe, Object body);

    /**
     * Invoca o verbo POST de HTTP.
     *
     * @param body o body da requisição
     * @return a resposta da requisição em STRING
     */
    ClientResponse post(Object body);

    /**
     * Invoca o verbo PUT de HTTP.
     *
     * @param classe a classe para conversão do resultado da chamada
     * @param body   o body da requisição
     * @return a resposta da requisição convertida
     */
    <T> T put(Class<T> classe, Object body);

    /**
     * Invoca o verbo PUT de HTTP.
     *
     * @param body o body da requisição
     * @return a resposta da chamada em STRING
     */
    ClientResponse put(Object body);

    /**
     * Invoca o verbo DELETE de HTTP.
     *
     * @param classe a classe para conversão do resultado da chamada
     * @return a resposta da requisição convertida
     */
    <T> T delete(Class<T> classe);

    /**
     * Invoca o verbo DELETE de HTTP.
     *
     * @return a resposta da requisição em STRING
     */
    ClientResponse delete();
}
