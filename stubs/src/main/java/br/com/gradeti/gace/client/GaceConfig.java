/*
 * STAND-IN: replaces the GACE sign-in client library (a sign-in service that is not rebuilt here).
 * It posts the credentials to <GRADETI_GACE_URL>/authenticate (see stubs/StandInServer) and reads
 * the answer; only the members this project calls.
 */
package br.com.gradeti.gace.client;

public class GaceConfig {

	/** Reads the sign-in service address from the GRADETI_GACE_URL system property. */
	public void config() {
		String url = System.getProperty("GRADETI_GACE_URL");
		if (url == null || url.isBlank()) {
			throw new IllegalStateException("GRADETI_GACE_URL is not set");
		}
		Gace.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}
}
