package br.com.ixvarix.printerproxy.user.gui;

/**
 * Leitura e escrita no registro do Windows pelo comando {@code reg}.
 */
public class WinRegistry {

  public enum HKey {
    HKLM
  }

  public enum RegType {
    REG_SZ
  }

  /**
   * Grava (sobrescreve) o valor na chave informada.
   */
  public void add(HKey hkey, String key, String valueName, String value, RegType type) throws Exception {
    if (!Cmd.exec("reg add " + valueName, "reg", "add", hkey + "\\" + key, "/v", valueName, "/t", type.name(), "/d", value, "/f")) {
      throw new Exception("Não foi possível gravar " + hkey + "\\" + key + "\\" + valueName);
    }
  }

  /**
   * Valor texto da chave, ou null quando ele não existe.
   */
  public String readString(HKey hkey, String key, String valueName) throws Exception {
    String out = Cmd.execWithOutput("reg query " + valueName, "reg", "query", hkey + "\\" + key, "/v", valueName);
    if (out == null) {
      return null;
    }
    // Linha do valor: "    <nome>    REG_SZ    <dado>"
    for (String line : out.split("\\R")) {
      String l = line.trim();
      int at = l.indexOf(RegType.REG_SZ.name());
      if (l.startsWith(valueName) && at > 0) {
        return l.substring(at + RegType.REG_SZ.name().length()).trim();
      }
    }
    return null;
  }
}
