package br.com.ixvarix.tinyhttp.restclient;

/**
 * Esta exceção é usada para reportar falhas dentro do cliente, guardando a
 * {@link ClientRequest} enviada e a {@link ClientResponse} recebida.
 */
public class ClientWebException extends ClientRuntimeException {
    private static final long serialVersionUID = 1L;

    private ClientRequest request;
    private ClientResponse response;

    /**
     * Neither argument is checked, so null is accepted and handed back unchanged by the getters.
     */
    public ClientWebException(ClientRequest request, ClientResponse response) {
        this.request = request;
        this.response = response;
    }

    public ClientRequest getRequest() {
        return request;
    }

    public ClientResponse getResponse() {
        return response;
    }


}
