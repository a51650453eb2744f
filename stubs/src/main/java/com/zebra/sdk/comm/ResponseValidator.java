/*
 * STAND-IN: replaces part of the Zebra Link-OS SDK (a printer device SDK that no registry serves).
 * There are no Zebra USB or driver printers here; only the members this project calls.
 */
package com.zebra.sdk.comm;

/** Tells when a printer's reply is complete. */
public interface ResponseValidator {
	boolean isResponseComplete(byte[] response);
}
