package br.com.ixvarix.printerproxy.user.diagnostics;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * Um item da tela de saúde: status, título/detalhe, a orientação passo a passo quando algo falha e, se houver, as ações que o app oferece
 * ({action, label, params}).
 */
final class Check {

  static final String OK = "ok";
  static final String WARN = "warn";
  static final String ERROR = "error";
  static final String INFO = "info";

  private final JsonObject json;

  private Check(final String id, final String status, final String title) {
    // "actions" starts as an empty array so action() can always append to it, and the JSON carries
    // the key even when no action is added.
    json = new JsonObject().put("id", id).put("status", status).put("title", title).put("actions", new JsonArray());
  }

  static Check ok(final String id, final String title) {
    return new Check(id, OK, title);
  }

  static Check warn(final String id, final String title) {
    return new Check(id, WARN, title);
  }

  static Check error(final String id, final String title) {
    return new Check(id, ERROR, title);
  }

  static Check info(final String id, final String title) {
    return new Check(id, INFO, title);
  }

  Check detail(final String detail) {
    json.put("detail", detail);
    return this;
  }

  /**
   * Passo a passo para resolver o problema.
   */
  Check fix(final String fix) {
    json.put("fix", fix);
    return this;
  }

  /**
   * Código que identifica o problema.
   */
  Check code(final String code) {
    json.put("code", code);
    return this;
  }

  /**
   * Free-form extra field. action() expects "actions" to stay a JsonArray, so don't overwrite that
   * key here.
   */
  Check put(final String key, final Object value) {
    json.put(key, value);
    return this;
  }

  Check action(final String action, final String label, final JsonObject params) {
    // A null params becomes an empty object, so every action has a params object.
    json.getJsonArray("actions").add(new JsonObject().put("action", action).put("label", label)
      .put("params", params != null ? params : new JsonObject()));
    return this;
  }

  Check action(final String action, final String label) {
    return action(action, label, null);
  }

  String status() {
    return json.getString("status");
  }

  /**
   * Returns the live object, not a copy. Later builder calls still change what was returned.
   */
  JsonObject toJson() {
    return json;
  }

}
