/*
 * Serializable unit identity nested in InstallationInfo: the external station id, plus the login
 * and password of the external user who configured the station.
 */
package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;

/**
 * Estação (externalId) e o usuário externo que a configurou.
 */
public class UnitIdentification implements Serializable {

	private static final long serialVersionUID = 1L;

	private String externalId;
	private String externalUserLogin;
	/**
	 * Not transient, so it is serialized with the other fields wherever an InstallationInfo is
	 * sent over RMI.
	 */
	private String externalUserPassword;

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getExternalUserLogin() {
		return externalUserLogin;
	}

	public void setExternalUserLogin(String externalUserLogin) {
		this.externalUserLogin = externalUserLogin;
	}

	public String getExternalUserPassword() {
		return externalUserPassword;
	}

	public void setExternalUserPassword(String externalUserPassword) {
		this.externalUserPassword = externalUserPassword;
	}
}
