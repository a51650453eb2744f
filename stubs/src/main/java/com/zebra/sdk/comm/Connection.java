/*
 * STAND-IN: replaces part of the Zebra Link-OS SDK (a printer device SDK that no registry serves).
 * There are no Zebra USB or driver printers here; only the members this project calls.
 */
package com.zebra.sdk.comm;

/** A connection to a printer. */
public interface Connection {
	void open() throws ConnectionException;

	void close() throws ConnectionException;

	boolean isConnected();

	byte[] sendAndWaitForValidResponse(byte[] data, int initialTimeout, int maxTimeout, ResponseValidator validator)
			throws ConnectionException;
}
