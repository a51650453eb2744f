package br.com.ixvarix.printerproxy;

/**
 * Monta a mensagem de um {@link GppErrorCode}: cada {} do modelo recebe, em ordem, um argumento.
 */
public final class ErrorCodeUtil {

	private static final String PLACEHOLDER = "{}";

	private ErrorCodeUtil() {
	}

	/**
	 * Um {} sem argumento sobrando é removido; argumentos excedentes são ignorados.
	 */
	public static String message(GppErrorCode code, Object... args) {
		String template = code.messageTemplate();
		StringBuilder sb = new StringBuilder();
		int argIdx = 0;
		int from = 0;
		int at;
		while ((at = template.indexOf(PLACEHOLDER, from)) != -1) {
			sb.append(template, from, at);
			if (args != null && argIdx < args.length) {
				sb.append(args[argIdx++]);
			}
			from = at + PLACEHOLDER.length();
		}
		return sb.append(template.substring(from)).toString();
	}
}
