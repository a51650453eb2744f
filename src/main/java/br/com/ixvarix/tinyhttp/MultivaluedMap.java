package br.com.ixvarix.tinyhttp;

import java.util.List;
import java.util.Map;

/**
 * Each key holds a list of values, so one header name can carry several values; putSingle drops
 * the key's earlier values.
 */
public interface MultivaluedMap<K, V> extends Map<K, List<V>> {
    /**
     * Adiciona o valor à estrutura de dados.
     *
     * @param key   a chave
     * @param value o valor
     */
    void add(K key, V value);

    /**
     * Retorna o primeiro valor correspondente à chave informada.
     *
     * @param key a chave do valor
     * @return o valor caso exista; nulo, caso contrário
     */
    V getFirst(K key);

    /**
     * Insere o {@code valor} na estrutura de dados para a {@code chave} especificada, substituindo
     * eventuais valores previamente associados a esta chave.
     *
     * @param key   a chave
     * @param value o valor
     */
    void putSingle(K key, V value);
}
