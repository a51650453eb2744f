/*
 * STAND-IN: replaces part of the Zebra Link-OS SDK (a printer device SDK that no registry serves).
 * There are no Zebra USB or driver printers here; only the members this project calls.
 */
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}
}
