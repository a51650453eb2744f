/*
 * Contract for credential checkers: shared JSON reply keys, tenant id and name accessors, and a
 * check of station, login and password.
 */
package br.com.ixvarix.printerproxy.custom.clients;

import io.vertx.core.json.JsonObject;

public interface IClient {
	String SUCCESS = "success";
	String URL = "url";
	String REASON = "reason";
	String PRIORITY = "priority";
	String TENANT_ID = "tenantId";
	
	String getTenantId();
	
	String getTenantName();
	
	JsonObject checkCredentials(String stationName, String login, String password);
}
