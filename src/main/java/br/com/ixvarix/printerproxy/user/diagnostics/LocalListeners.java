package br.com.ixvarix.printerproxy.user.diagnostics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Portas que o gpp-user tentou abrir nesta sessão, com o resultado de cada bind.
 */
public final class LocalListeners {

  /**
   * @param name nome da porta ("impressao", ...)
   * @param host endereço ao qual o listener se ligou
   * @param port porta
   * @param bound true se o bind deu certo
   * @param error mensagem do erro do bind, ou null
   */
  public static final class Listener {

    public final String name;
    public final String host;
    public final int port;
    public final boolean bound;
    public final String error;

    Listener(final String name, final String host, final int port, final boolean bound, final String error) {
      this.name = name;
      this.host = host;
      this.port = port;
      this.bound = bound;
      this.error = error;
    }

  }

  /**
   * The key is name@host, so one name on both IPv4 and IPv6 gives two entries. Registering the
   * same name and host again replaces the entry and keeps its original position.
   */
  private static final Map<String, Listener> LISTENERS = new LinkedHashMap<>();

  private LocalListeners() {
  }

  /**
   * Registra o resultado de um listen(); error == null significa que o bind deu certo.
   */
  public static synchronized void register(final String name, final String host, final int port, final Throwable error) {
    LISTENERS.put(name + "@" + host, new Listener(name, host, port, error == null, error != null ? error.getMessage() : null));
  }

  public static synchronized void unregister(final String name, final String host) {
    LISTENERS.remove(name + "@" + host);
  }

  /**
   * Returns a copy taken under the lock, so callers can iterate while other threads register.
   */
  public static synchronized Listener[] all() {
    return LISTENERS.values().toArray(new Listener[0]);
  }

}
