/*
 * Checks CorsPolicy.isAllowed on sample origins. Listed hosts and their subdomains pass in any
 * letter case and on any port. A listed name used as a prefix or inside a longer host is refused,
 * as are an unlisted loopback address, the text "null" and a value that is not a URL.
 */
package br.com.ixvarix.printerproxy.user.printing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The default allow-list of the printing API's CORS guard. */
class CorsPolicyTest {

	@ParameterizedTest
	@CsvSource({
			"https://loja.storefront.example, true",
			"https://storefront.example, true",
			"https://A.PrintPortal.Example:8443, true",
			"http://localhost:3000, true",
			"http://127.0.0.1, true",
			"https://storefront.example.evil.com, false",
			"https://evilstorefront.example, false",
			"http://127.0.0.2, false",
			"null, false",
			"'not a url', false" })
	void allowsOnlyTheListedHostsAndTheirSubdomains(String origin, boolean allowed) {
		assertEquals(allowed, CorsPolicy.isAllowed(origin));
	}
}
