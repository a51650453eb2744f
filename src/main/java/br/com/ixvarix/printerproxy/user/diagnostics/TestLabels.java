package br.com.ixvarix.printerproxy.user.diagnostics;

import br.com.ixvarix.printerproxy.GppConstants;

import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Geração de etiquetas de teste.
 *
 * Duas etiquetas próprias, ZPL (Zebra) e EPL (Eltron), com a versão do GPP, a estação, a impressora, a data/hora e um código de barras com o ID
 * da etiqueta. Sem bitmap: só fontes e geometria nativas de cada linguagem.
 */
public final class TestLabels {

  public enum Lang {
    ZPL, EPL;

    /**
     * Only "epl" in any case gives EPL. Null, empty or any other value gives ZPL.
     */
    public static Lang of(final String value) {
      return "epl".equalsIgnoreCase(value) ? EPL : ZPL;
    }
  }

  private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
  private static final DateTimeFormatter ID = DateTimeFormatter.ofPattern("ddMMHHmmss");

  private TestLabels() {
  }

  /** ID da etiqueta: "T" + data/hora + inicial da linguagem. */
  public static String id(final LocalDateTime when, final Lang lang) {
    // ddMMHHmmss has no year. Day 07, month 03 at 14:05:09 with ZPL gives "T0703140509Z". Two
    // labels in the same second and language share an id.
    return "T" + ID.format(when) + lang.name().charAt(0);
  }

  public static String build(final Lang lang, final String station, final String printerModel, final LocalDateTime when) {
    final String version = "GPP " + version();
    final String place = blankTo(station, "SEM ESTACAO") + " · " + blankTo(printerModel, "IMPRESSORA");
    final String id = id(when, lang);
    // ZPL gets the place unchanged. EPL needs ASCII, so '·' becomes '-' first; otherwise ascii()
    // would turn it into '?'.
    return lang == Lang.ZPL
      ? zpl(version, place, WHEN.format(when), id)
      : epl(version, ascii(place.replace('·', '-')), WHEN.format(when), id);
  }

  private static String zpl(final String version, final String place, final String when, final String id) {
    // ^CI28: UTF-8 (acentos).
    return "^XA\n"
      + "^CI28\n"
      + "^PW400^LL200^LH0,0\n"
      + "^FO6,6^GB388,188,2^FS\n"
      + "^FO18,16^A0N,30,30^FD" + zplText(version) + "^FS\n"
      + "^FO306,12^GB80,34,34^FS\n"
      + "^FO306,18^FR^A0N,26,26^FB80,1,0,C^FDZPL^FS\n"
      + "^FO18,52^A0N,20,20^FDTESTE DE IMPRESSÃO^FS\n"
      + "^FO18,76^A0N,20,20^FD" + zplText(place) + "^FS\n"
      + "^FO18,100^A0N,28,28^FD" + when + "^FS\n"
      + "^FO18,134^BY2,2,34^BCN,34,N,N,N^FD" + id + "^FS\n"
      + "^FO18,172^A0N,16,16^FD" + id + "^FS\n"
      + "^XZ\n";
  }

  private static String epl(final String version, final String place, final String when, final String id) {
    // Texto em ASCII: os acentos do local já foram removidos por ascii().
    return "\n"
      + "N\n"
      + "q400\n"
      + "Q200,24\n"
      + "S4\n"
      + "D8\n"
      + "ZT\n"
      + "I8,A,001\n"
      + "X6,6,2,394,194\n"
      + "A18,16,0,4,1,1,N,\"" + eplText(version) + "\"\n"
      + "LO306,12,80,34\n"
      + "A322,18,0,4,1,1,R,\"EPL\"\n"
      + "A18,52,0,3,1,1,N,\"TESTE DE IMPRESSAO\"\n"
      + "A18,76,0,3,1,1,N,\"" + eplText(place) + "\"\n"
      + "A18,100,0,4,1,1,N,\"" + when + "\"\n"
      + "B18,134,0,1,2,4,34,N,\"" + id + "\"\n"
      + "A18,172,0,2,1,1,N,\"" + id + "\"\n"
      + "P1\n";
  }

  private static String version() {
    return GppConstants.displayVersion();
  }

  private static String zplText(final String s) {
    return s.replace('^', ' ').replace('~', '-'); // ^ e ~ iniciam comandos de ZPL
  }

  private static String eplText(final String s) {
    // Double quotes delimit EPL text and backslash escapes inside it, so both are replaced.
    return s.replace("\"", "'").replace("\\", "/");
  }

  private static String ascii(final String s) {
    // NFD splits accented letters into a base letter plus a mark, and the marks are dropped
    // ("ESTAÇÃO" becomes "ESTACAO"). Anything still outside printable ASCII becomes '?'.
    return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("[^\\x20-\\x7E]", "?");
  }

  private static String blankTo(final String s, final String fallback) {
    // Returns the trimmed value. Null or whitespace-only input falls back.
    return s == null || s.trim().isEmpty() ? fallback : s.trim();
  }

}
