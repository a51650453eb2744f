/*
 * Serializable printer choice of one OS user. It is sent through PrinterResourceApi and mapped to
 * and from JSON through its getters and setters.
 */
package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;

/**
 * Impressora escolhida pelo usuário: nome da fila, serial e modelo.
 */
public class PrinterDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String serial;
	/**
	 * A nested object, so PrinterModel must stay Serializable as well.
	 */
	private PrinterModel model;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public PrinterModel getModel() {
		return model;
	}

	public void setModel(PrinterModel model) {
		this.model = model;
	}
}
