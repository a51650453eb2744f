/*
 * Serializable wrapper around one printer model name, nested in PrinterDetail.
 */
package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;

/**
 * Modelo de impressora de etiquetas.
 */
public class PrinterModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String model;

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}
}
