package br.com.ixvarix.printerproxy.user.printing;

import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.RoutingContext;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Protege o serviço local de impressão contra chamadas vindas de sites
 * arbitrários (CSRF via navegador).
 *
 * <p>A allowlist vem da propriedade {@value #PROPERTY}. Origens sem cabeçalho
 * {@code Origin} (curl, Postman, integrações de backend, WebView) seguem
 * livres: CSRF nasce da página do usuário, que sempre manda o cabeçalho.
 */
final class CorsPolicy {

  private static final Logger logger = LoggerFactory.getLogger(CorsPolicy.class);

  private CorsPolicy() {
  }

  static final String PROPERTY = "gpp.cors.origins";

  private static final String DEFAULT_ORIGINS = "*.printportal.example,*.storefront.example,localhost,127.0.0.1";

  /**
   * Read once at class load, so setting the property after this class is first used has no effect.
   */
  private static final List<String> PATTERNS = parse(System.getProperty(PROPERTY, DEFAULT_ORIGINS));

  /**
   * Recusa com 403 quem veio de uma origem fora da allowlist; as demais
   * seguem para o próximo handler.
   */
  static void guard(final RoutingContext rc) {
    final String origin = rc.request().getHeader("Origin");

    // Requests without an Origin header pass untouched; only a present, unlisted origin gets 403.
    if (origin != null && !isAllowed(origin)) {
      logger.warn("Chamada recusada: origem '{}' não está em {} ({} {})",
                  origin, PROPERTY, rc.request().method(), rc.request().path());
      rc.response().setStatusCode(403).end();
      return;
    }

    rc.next();
  }

  /**
   * Carimbo de resposta: header CORS quando a origem é conhecida e liberada.
   * Sem wildcard — ecoa a própria origem.
   */
  static HttpServerResponse apply(final RoutingContext rc, final HttpServerResponse response) {
    final String origin = rc.request().getHeader("Origin");

    if (origin != null && isAllowed(origin)) {
      // The header echoes the caller's origin, so Vary: Origin keeps caches from serving this
      // response to a different origin.
      response.putHeader("Access-Control-Allow-Origin", origin)
              .putHeader("Vary", "Origin");
    }

    return response;
  }

  /**
   * Resposta ao preflight: métodos e cabeçalhos aceitos, além da liberação
   * de rede privada quando o navegador a pede.
   */
  static HttpServerResponse applyPreflight(final RoutingContext rc, final HttpServerResponse response) {
    apply(rc, response)
        .putHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS")
        .putHeader("Access-Control-Allow-Headers", "Content-Type, X-Requested-With, Accept");

    // O navegador manda este cabeçalho no preflight de acesso à rede privada;
    // se a resposta não o ecoar, bloqueia a requisição.
    if (rc.request().getHeader("Access-Control-Request-Private-Network") != null) {
      response.putHeader("Access-Control-Allow-Private-Network", "true");
    }

    return response;
  }

  static boolean isAllowed(final String origin) {
    final String host;

    try {
      host = URI.create(origin).getHost();
    } catch (final IllegalArgumentException e) {
      return false;
    }

    if (host == null) {
      return false;
    }

    final String h = host.toLowerCase(Locale.ROOT);

    for (final String p : PATTERNS) {
      // "*" admits any host. "*.storefront.example" admits "a.storefront.example" through the
      // ".storefront.example" suffix, and also the bare "storefront.example".
      if ("*".equals(p) || h.equals(p)
          || (p.startsWith("*.") && (h.endsWith(p.substring(1)) || h.equals(p.substring(2))))) {
        return true;
      }
    }

    return false;
  }

  private static List<String> parse(final String value) {
    final List<String> list = new ArrayList<>();

    // Entries are trimmed and lowercased; empty ones, such as after a trailing comma, are dropped.
    for (final String s : value.split(",")) {
      final String p = s.trim().toLowerCase(Locale.ROOT);
      if (!p.isEmpty()) {
        list.add(p);
      }
    }

    logger.info("Origens permitidas para o serviço de impressão: {}", list);
    return list;
  }
}
