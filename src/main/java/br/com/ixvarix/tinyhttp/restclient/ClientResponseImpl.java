/*
 * Wraps an existing HttpResponse and forwards every call to it, adding getEntity(Class), which
 * parses the wrapped entity as JSON through JsonHelper. Because HttpClient stores response bodies
 * as Strings, the body can be read raw through getEntity() or as a typed object. Setters write
 * through to the wrapped response, so changes are visible to anyone else holding it.
 */
package br.com.ixvarix.tinyhttp.restclient;

import br.com.ixvarix.tinyhttp.MultivaluedMap;
import br.com.ixvarix.tinyhttp.httpclient.HttpResponse;
import br.com.ixvarix.tinyhttp.httpclient.HttpResponseImpl;

import java.util.Map;

/**
 * Implementação padrão de {@link ClientResponse}
 */
public class ClientResponseImpl extends HttpResponseImpl implements ClientResponse {

    private JsonHelper jsonHelper;
    private HttpResponse response;

    /**
     * Contrutor padrão.
     * <p>
     * Trata-se de um wrapper para a estrutura fundamental da camada de projeção.
     *
     * @param response  a resposta http
     * @param jsonHelper o helper json
     */
    public ClientResponseImpl(HttpResponse response, JsonHelper jsonHelper) {
        // Every method dereferences the wrapped response, so it must be non-null.
        this.response = response;
        this.jsonHelper = jsonHelper;
    }

    @Override
    public <T> T getEntity(Class<T> type) {
        // JsonHelper casts the entity to String, so this only works when the wrapped entity is
        // text; a null entity gives null.
        return jsonHelper.fromJson(response.getEntity(), type);
    }

    @Override
    public int getStatusCode() {
        return response.getStatusCode();
    }

    @Override
    public void setStatusCode(int status) {
        response.setStatusCode(status);
    }

    @Override
    public String getMessage() {
        return response.getMessage();
    }

    @Override
    public void setMessage(String message) {
        response.setMessage(message);
    }

    @Override
    public Object getEntity() {
        return response.getEntity();
    }

    @Override
    public void setEntity(Object entity) {
        response.setEntity(entity);
    }

    @Override
    public String toString() {
        // Printing the wrapper shows the wrapped response's text.
        return response.toString();
    }

    @Override
    public MultivaluedMap<String, String> getHeaders() {
        return response.getHeaders();
    }

    @Override
    public Map<String, Object> getAttributes() {
        return response.getAttributes();
    }

    @Override
    public <T> void setAttribute(Class<T> key, T attribute) {
        response.setAttribute(key, attribute);
    }

    @Override
    public <T> T getAttribute(Class<T> key) {
        return response.getAttribute(key);
    }

}
