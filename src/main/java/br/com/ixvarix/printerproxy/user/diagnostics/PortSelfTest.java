package br.com.ixvarix.printerproxy.user.diagnostics;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Testa, por HTTP, cada porta que o próprio gpp-user abriu, para descobrir as que não respondem.
 */
final class PortSelfTest {

  /**
   * Used both as the connect timeout and as the per-request timeout, so each silent port adds
   * seconds to run().
   */
  private static final Duration TIMEOUT = Duration.ofSeconds(3);

  /**
   * Uma porta que não respondeu ao teste.
   */
  static final class Blocked {

    final int port;
    final String host;
    final String what; // "impressão" / "tela do GPP"
    final String reason;  // "sem resposta" / "conexão recusada" / "conexão derrubada"

    Blocked(final int port, final String host, final String what, final String reason) {
      this.port = port;
      this.host = host;
      this.what = what;
      this.reason = reason;
    }

    /**
     * For example, port 8080 on ::1 gives "8080 (IPv6) · impressão".
     */
    String label() {
      final String family = "::1".equals(host) ? " (IPv6)" : "";
      return port + family + " · " + what;
    }

  }

  private PortSelfTest() {
  }

  /**
   * Chamada bloqueante: não deve rodar no event loop.
   */
  static List<Blocked> run() {
    final List<Blocked> blocked = new ArrayList<>();
    for (final LocalListeners.Listener l : LocalListeners.all()) {
      if (!l.bound) continue; // porta que nem chegou a abrir não é testada
      // The "impressao" listener is probed on its status path. Every other listener is probed on
      // ping.
      final boolean print = "impressao".equals(l.name);
      final String path = print ? "/api/v2/status" : "/api/v2/ping";
      final String reason = probe(l.host, l.port, path);
      if (reason != null) {
        blocked.add(new Blocked(l.port, l.host, print ? "impressão" : "tela do GPP", reason));
      }
    }
    return blocked;
  }

  private static String probe(final String host, final int port, final String path) {
    // IPv6 literal entre colchetes na URL
    final String urlHost = host.contains(":") ? "[" + host + "]" : host;
    try {
      final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
      client.send(
        HttpRequest.newBuilder(URI.create("http://" + urlHost + ":" + port + path)).timeout(TIMEOUT).GET().build(),
        HttpResponse.BodyHandlers.discarding());
      // Any HTTP status counts, 404 or 500 included, because only reachability is tested.
      return null; // qualquer resposta prova que a porta funciona
    } catch (ConnectException e) {
      return "conexão recusada";
    } catch (HttpTimeoutException e) {
      return "sem resposta";
    } catch (IOException e) {
      return "conexão derrubada";
    } catch (InterruptedException e) {
      // Restores the interrupt flag and reports the port as not blocked.
      Thread.currentThread().interrupt();
      return null;
    }
  }

}
