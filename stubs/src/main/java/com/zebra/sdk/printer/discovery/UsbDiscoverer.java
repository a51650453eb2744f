/*
 * STAND-IN: replaces part of the Zebra Link-OS SDK (a printer device SDK that no registry serves).
 * There are no Zebra USB or driver printers here; only the members this project calls.
 */
package com.zebra.sdk.printer.discovery;

/** Finds Zebra printers: this machine has none. */
public final class UsbDiscoverer {

	private UsbDiscoverer() {
	}

	public static DiscoveredUsbPrinter[] getZebraUsbPrinters() {
		return new DiscoveredUsbPrinter[0];
	}

	public static DiscoveredPrinterDriver[] getZebraDriverPrinters() {
		return new DiscoveredPrinterDriver[0];
	}
}
