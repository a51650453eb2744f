/*
 * Serializable identity of this installation, made of the install id, the tenant id and name, and
 * the configured unit. It is sent through InstallationResourceApi.
 */
package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;

/**
 * Identidade desta instalação: id, tenant e a estação (unidade) configurada.
 */
public class InstallationInfo implements Serializable {

	/**
	 * Fixed so that both RMI ends can deserialize the object. Changing it breaks the exchange with
	 * peers that still hold the old value.
	 */
	private static final long serialVersionUID = 1L;

	private String installId;
	private String tenantId;
	private String tenantName;
	/**
	 * A nested object, which must be Serializable too; UnitIdentification is.
	 */
	private UnitIdentification unit;

	public String getInstallId() {
		return installId;
	}

	public void setInstallId(String installId) {
		this.installId = installId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getTenantName() {
		return tenantName;
	}

	public void setTenantName(String tenantName) {
		this.tenantName = tenantName;
	}

	public UnitIdentification getUnit() {
		return unit;
	}

	public void setUnit(UnitIdentification unit) {
		this.unit = unit;
	}
}
