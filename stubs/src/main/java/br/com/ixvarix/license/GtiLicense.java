/*
 * STAND-IN: replaces the licence library (a licence service that is not rebuilt here).
 * It always refuses: there is no valid licence on this machine.
 */
package br.com.ixvarix.license;

public final class GtiLicense {

	private GtiLicense() {
	}

	public static boolean licensaValida() {
		return false;
	}
}
