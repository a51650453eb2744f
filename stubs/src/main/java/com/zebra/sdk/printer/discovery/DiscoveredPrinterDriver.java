/*
 * STAND-IN: replaces part of the Zebra Link-OS SDK (a printer device SDK that no registry serves).
 * There are no Zebra USB or driver printers here; only the members this project calls.
 */
package com.zebra.sdk.printer.discovery;

/** A printer reached through its Zebra driver. */
public class DiscoveredPrinterDriver {

	public final String printerName;

	public DiscoveredPrinterDriver(String printerName) {
		this.printerName = printerName;
	}
}
