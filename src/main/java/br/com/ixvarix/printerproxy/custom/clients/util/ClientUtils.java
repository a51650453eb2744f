package br.com.ixvarix.printerproxy.custom.clients.util;

import br.com.ixvarix.printerproxy.custom.clients.GaceClient;
import br.com.ixvarix.printerproxy.custom.clients.IClient;
import br.com.ixvarix.printerproxy.custom.clients.annotations.Priority;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Os clientes de credencial conhecidos.
 */
public final class ClientUtils {

	private ClientUtils() {
	}

	/** Um cliente de cada classe, na ordem da anotação {@link Priority}. */
	public static List<IClient> getAllCustomClients() {
		List<IClient> clients = new ArrayList<>(List.of(new GaceClient()));
		clients.sort(Comparator.comparingInt(c -> c.getClass().getAnnotation(Priority.class).value()));
		return clients;
	}

	/** Cliente para um tenant já conhecido. */
	public static IClient getCustomClientByTenantId(String tenantId) {
		return new GaceClient(tenantId);
	}
}
