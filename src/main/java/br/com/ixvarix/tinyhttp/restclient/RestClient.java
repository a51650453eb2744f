package br.com.ixvarix.tinyhttp.restclient;

import br.com.ixvarix.tinyhttp.httpclient.HttpClientConfig;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class RestClient {

    private HttpClientConfig httpClientConfig;
    private JsonHelper jsonHelper;

    public RestClient() {
        this.httpClientConfig = new HttpClientConfig();
        this.jsonHelper = new JsonHelper();
    }

    /**
     * Contrutor padrão.
     *
     * @param httpClientConfig configurações do cliente http
     * @param jsonHelper       o helper json
     */
    public RestClient(HttpClientConfig httpClientConfig, JsonHelper jsonHelper) {
        this.httpClientConfig = httpClientConfig;
        this.jsonHelper = jsonHelper;
    }

    /**
     * Retorna um recurso para o path informado.
     *
     * @param uri o path de um serviço
     * @return uma instância do recurso
     */
    public Resource resource(URI uri) {
        return new ResourceImpl(uri, httpClientConfig, jsonHelper);
    }

    /**
    * Retorna um recurso para o path informado.
    *
    * @param uri o path de um serviço
    * @return uma instância do recurso
    */
   public Resource resource(String uri) {
       // URI.create throws IllegalArgumentException for text that is not a valid URI, such as one
       // containing a space.
       return resource(URI.create(uri));
   }
   
    /**
     * Retorna um recurso para o path informado.
     *
     * @param url          o path de um serviço
     * @param isHttpEncode se o path deve ser codificado
     * @return uma instância do recurso
     */
    public Resource resource(String url, boolean isHttpEncode) throws MalformedURLException, URISyntaxException {
        if (isHttpEncode) {
            URL u = new URL(url);
            URI uri = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), null);
            return resource(uri);
        } else {
            return resource(URI.create(url));
        }
    }
}
