/*
 * Checks TestLabels on a fixed moment. Lang.of picks EPL for "epl" in any letter case and ZPL for
 * everything else, including a missing or unknown value. The label id is T, then day, month, hour,
 * minute and second, then the language letter. The other two tests check the ZPL and EPL text that
 * build writes for a station and printer name.
 */
package br.com.ixvarix.printerproxy.user.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ixvarix.printerproxy.user.diagnostics.TestLabels.Lang;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The ZPL and EPL test labels. */
class TestLabelsTest {

	private static final LocalDateTime WHEN = LocalDateTime.of(2026, 3, 7, 14, 5, 9);

	/**
	 * An empty first column reaches the method as null, so the ", ZPL" row checks the null
	 * fallback to ZPL.
	 */
	@ParameterizedTest
	@CsvSource({ "epl, EPL, T0703140509E", "EPL, EPL, T0703140509E", "zpl, ZPL, T0703140509Z", ", ZPL, T0703140509Z",
			"pdf, ZPL, T0703140509Z" })
	void picksTheLanguageAndItsId(String value, Lang lang, String id) {
		assertEquals(lang, Lang.of(value));
		assertEquals(id, TestLabels.id(WHEN, Lang.of(value)));
	}

	@Test
	void zplKeepsAccentsAndNeutralizesCommandCharacters() {
		// The caret and tilde that start ZPL commands come out as a space and a hyphen, and the
		// outer spaces are trimmed. Accents are kept under ^CI28, and the two names are joined by
		// " · ".
		String zpl = TestLabels.build(Lang.ZPL, " ESTAÇÃO^1 ", "ZD~1", WHEN);
		assertTrue(zpl.startsWith("^XA\n^CI28\n") && zpl.endsWith("^XZ\n"), zpl);
		assertTrue(zpl.contains("^FDESTAÇÃO 1 · ZD-1^FS"), zpl);
		assertTrue(zpl.contains("^FD07/03/2026 14:05:09^FS"), zpl);
		assertTrue(zpl.contains("^BCN,34,N,N,N^FDT0703140509Z^FS"), zpl);
	}

	@Test
	void eplIsAsciiWithQuotesReplacedAndFallbacksForBlanks() {
		// For EPL, accents become plain ASCII, double quotes become single quotes and the
		// backslash a slash. A null printer falls back to IMPRESSORA and a blank station to SEM
		// ESTACAO.
		String epl = TestLabels.build(Lang.EPL, "Estação \"A\"\\B", null, WHEN);
		assertTrue(epl.contains("A18,76,0,3,1,1,N,\"Estacao 'A'/B - IMPRESSORA\"\n"), epl);
		assertTrue(epl.contains("B18,134,0,1,2,4,34,N,\"T0703140509E\"\n") && epl.endsWith("P1\n"), epl);
		assertTrue(TestLabels.build(Lang.EPL, " ", "GC420t", WHEN).contains("\"SEM ESTACAO - GC420t\""));
	}
}
