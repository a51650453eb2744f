/*
 * Each CSV row gives an AgentError, up to two arguments and the expected text. Both
 * AgentError.message and GppException's message must produce that text.
 */
package br.com.ixvarix.printerproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.ixvarix.printerproxy.agent.AgentError;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Each {} of a template takes one argument, in order; a {} without one is dropped. */
class ErrorCodeUtilTest {

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"JUST_FOR_UNIT_TEST | x |  | Mensagem de teste. Um arg = x",
			"JUST_FOR_UNIT_TEST | x | y | Mensagem de teste. Um arg = x",
			"JUST_FOR_UNIT_TEST |  |  | 'Mensagem de teste. Um arg = '",
			"RMI_SEM_PORTA | 64300 | 64399 | Não existe porta disponível para iniciar o endpoint do agente. Range: 64300..64399",
			"RMI_SEM_PORTA | 64300 |  | Não existe porta disponível para iniciar o endpoint do agente. Range: 64300..",
			"RMI_OFF | x |  | Endpoint não está configurado. Chamada fora de contexto?" })
	void fillsThePlaceholdersInOrder(AgentError code, String first, String second, String expected) {
		// Empty CSV cells arrive as null, so the array holds only the leading non-null values.
		// Trace: "64300 |" gives one argument, and the second {} is dropped, leaving "Range:
		// 64300..". The row with y shows that extra arguments are ignored. The third row is quoted
		// to keep the trailing space of the expected text.
		Object[] args = first == null ? new Object[0] : second == null ? new Object[] { first } : new Object[] { first, second };
		assertEquals(expected, code.message(args));
		assertEquals(expected, new GppException(code, args).getMessage());
	}
}
