/*
 * STAND-IN: replaces part of the Zebra Link-OS SDK (a printer device SDK that no registry serves).
 * There are no Zebra USB or driver printers here; only the members this project calls.
 */
package com.zebra.sdk.printer.discovery;

import java.util.Map;

/** A Zebra printer found on USB, with its discovery data (e.g. SERIAL_NUMBER). */
public class DiscoveredUsbPrinter {

	private final Map<String, String> discoveryData;

	public DiscoveredUsbPrinter(Map<String, String> discoveryData) {
		this.discoveryData = discoveryData;
	}

	public Map<String, String> getDiscoveryDataMap() {
		return discoveryData;
	}
}
