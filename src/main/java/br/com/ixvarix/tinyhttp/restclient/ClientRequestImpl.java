/*
 * Request whose state lives in an inner HttpRequestImpl, to which method, URI, header and
 * attribute calls are forwarded, with JSON handling of the entity added through JsonHelper.
 * setEntity stores the entity's JSON text in the inner request, getEntity() returns that text, and
 * getEntity(Class) parses it back into the requested type.
 */
package br.com.ixvarix.tinyhttp.restclient;

import br.com.ixvarix.tinyhttp.MultivaluedMap;
import br.com.ixvarix.tinyhttp.httpclient.HttpRequest;
import br.com.ixvarix.tinyhttp.httpclient.HttpRequestImpl;

import java.net.URI;
import java.util.Map;

/**
 * Implementação padrão de {@link ClientRequest}
 */
public class ClientRequestImpl extends HttpRequestImpl implements ClientRequest {

    private JsonHelper jsonHelper;
    private HttpRequest request;

    public ClientRequestImpl() {
        // The default JsonHelper builds a Gson that serializes null fields.
        jsonHelper = new JsonHelper();
        request = new HttpRequestImpl();
    }

    /**
     * Contrutor padrão.
     *
     * @param jsonHelper o helper json
     */
    public ClientRequestImpl(JsonHelper jsonHelper) {
        this.jsonHelper = jsonHelper;
        this.request = new HttpRequestImpl();
    }


    @Override
    public <T> T getEntity(Class<T> type) {
        // The stored entity is always the String produced by setEntity, or null, which yields
        // null; e.g. an object set as {"id":1} parses back into a class with an id field.
        return jsonHelper.fromJson(request.getEntity(), type);
    }

    @Override
    public void setEntity(Object entity) {
        // Entities are kept as JSON text: a String stays as given, null stays null, and other
        // objects go through Gson, so HttpClient sends them as JSON.
        String entityStr = jsonHelper.toJson(entity);
        request.setEntity(entityStr);
    }

    @Override
    public MultivaluedMap<String, String> getHeaders() {
        // This is the inner request's map, so headers added to it are the ones HttpClient sends.
        return request.getHeaders();
    }

    @Override
    public String getMethod() {
        return request.getMethod();
    }

    @Override
    public void setMethod(String method) {
        request.setMethod(method);
    }

    @Override
    public Map<String, Object> getAttributes() {
        return request.getAttributes();
    }

    @Override
    public Object getEntity() {
        return request.getEntity();
    }

    @Override
    public <T> void setAttribute(Class<T> key, T attribute) {
        request.setAttribute(key, attribute);

    }

    @Override
    public <T> T getAttribute(Class<T> key) {
        return request.getAttribute(key);
    }

    @Override
    public URI getURI() {
        return request.getURI();
    }

    @Override
    public void setURI(URI uri) {
        request.setURI(uri);
    }

}
