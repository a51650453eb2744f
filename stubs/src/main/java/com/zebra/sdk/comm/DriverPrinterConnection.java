/*
 * STAND-IN: replaces part of the Zebra Link-OS SDK (a printer device SDK that no registry serves).
 * There are no Zebra USB or driver printers here; only the members this project calls.
 */
package com.zebra.sdk.comm;

/** Connection through a Zebra printer driver: none exists here, so it never opens. */
public class DriverPrinterConnection implements Connection {

	private final String printerName;

	public DriverPrinterConnection(String printerName) {
		this.printerName = printerName;
	}

	@Override
	public void open() throws ConnectionException {
		throw new ConnectionException("No Zebra driver for printer '" + printerName + "' on this machine");
	}

	@Override
	public void close() throws ConnectionException {
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public byte[] sendAndWaitForValidResponse(byte[] data, int initialTimeout, int maxTimeout, ResponseValidator validator)
			throws ConnectionException {
		throw new ConnectionException("Not connected");
	}
}
