package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.VertxExceptions;
import br.com.ixvarix.printerproxy.user.diagnostics.LocalListeners;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.StaticHandler;

import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servidor WEB local, exposto para que o navegador faça as requisições dos
 * recursos da UI.
 */
public class UIServerBoostrapVertx extends AbstractVerticle {

	private static final Logger LOGGER = LoggerFactory.getLogger(UIServerBoostrapVertx.class);

	private static final int DEFAULT_PORT = 7000;

	static {
		// Inicializa log4j2
		LoggerContext context = LoggerContext.class.cast(LogManager.getContext(false));
		try {
			context.setConfigLocation(UIServerBoostrapVertx.class.getResource("/log4j2-user.xml").toURI());
		} catch (URISyntaxException e) {
			// Erro interno da aplicação.
			LoggerFactory.getLogger("USER_BOOTSTRAP").error("Erro ao recuperar log4j2-user.xml", e);
			throw new Error("Não foi possível recuperar o arquivo log4j2-user.xml", e);
		}
	}

	@Override
	public void start(Promise<Void> startFuture) throws Exception {

		final String contextPath = "";

		Router router = Router.router(vertx);

		// Todas as rotas herdam o uploadsDir
		String tmpDir = Paths.get(System.getProperty("gpp.work"), "temp").toString();
		router.route().handler(BodyHandler.create().setUploadsDirectory(tmpDir).setDeleteUploadedFilesOnEnd(true));

		// Rotas da aplicação

		addCrudRoutes(router, "/api/v2/installation-info");

		router.get("/api/v2/printers").handler(ctx -> delegate(ctx));

		router.get("/api/v2/printers-models").blockingHandler(ctx -> delegate(ctx));

		router.get("/api/v2/ping").handler(ctx -> delegate(ctx));

		addCrudRoutes(router, "/api/v2/printer");

		addCrudRoutes(router, "/api/v2/preferences");

		addCrudRoutes(router, "/api/v2/proxy");

		router.post("/api/v2/test-print").handler(ctx -> delegate(ctx));

		router.get("/api/v2/diagnostic-report").handler(ctx -> delegate(ctx));
		router.post("/api/v2/support-bundle").handler(ctx -> delegate(ctx));
		router.post("/api/v2/support-action").handler(ctx -> delegate(ctx));

		router.route("/*").handler(ctx -> {
			String path = ctx.normalizedPath();
			if (path.contains("..") || path.contains("%") || path.matches(".*[\\\\/]{2,}.*")) {
				ctx.response().setStatusCode(400).end("Bad or malicious request");
			} else {
				ctx.next();
			}
		});

		StaticHandler statico = StaticHandler.create("www").setDirectoryListing(false).setIncludeHidden(false);
		router.get("/favicon.*").handler(statico);
		router.get("/*").handler(statico);

		int port = context.config().getInteger("listenerPort", DEFAULT_PORT);
		LOGGER.debug("Valor 'listenerPort' = {}", context.config().getInteger("listenerPort"));
		LOGGER.debug("Valor default caso seja nulo = {}", DEFAULT_PORT);
		LOGGER.info("Iniciando server na porta {}, contextPath: '{}'", port, contextPath);

		// Registra há dois listeners, ambos para o localhost, mas para famílias de
		// endereços IP diferentes (IPv4, IPv6).
		vertx.createHttpServer().webSocketHandler(ws -> onWebSocket(ws)) //
				.requestHandler(router)
				.listen(port, "127.0.0.1", ar -> {
					LocalListeners.register("tela", "127.0.0.1", port, ar.cause());
					if (ar.succeeded()) {
						startFuture.complete();
					} else {
						LOGGER.error("Server startup falhou", ar.cause());
						startFuture.fail(ar.cause());
					}
				});

		vertx.createHttpServer().webSocketHandler(ws -> onWebSocket(ws)) //
				.requestHandler(router)
				.listen(port, "::1", ar -> {
					LocalListeners.register("tela", "::1", port, ar.cause());
					if (ar.failed()) {
						LOGGER.warn("Tela sem escuta em [::1]:{}: {}", port, ar.cause().getMessage());
					}
				});
	}

	/**
	 * Intercepta a conexão do WebSocket para config suas rotas.
	 *
	 * @param ws
	 */
	private void onWebSocket(ServerWebSocket ws) {
		String clientId = UUID.randomUUID().toString();
		// Canal exclusivo desta conexão, usado no broadcast dos logs de diagnóstico
		// para a tela.
		String channel = "diagnostics:" + clientId;
		MessageConsumer<String> diagnostics = vertx.eventBus().<String> consumer(channel, message -> {
			if (!ws.isClosed()) {
				ws.writeTextMessage(message.body());
			}
		});
		// Encaminha o texto cru que possa chegar pelo canal WS.
		ws.textMessageHandler(
				text -> vertx.eventBus()
						.publish("ws:on-text-message", new JsonObject().put("channel", channel).put("text", text)));
		// Encaminha o binário cru que possa chegar pelo canal WS.
		ws.binaryMessageHandler(binary -> vertx.eventBus().publish("ws:on-binary-message",
				new JsonObject().put("channel", channel).put("binary", binary.getBytes())));
		// Log de fechamento de sessão; o canal desta conexão deixa de ser ouvido.
		ws.closeHandler(v -> {
			diagnostics.unregister();
			LOGGER.info("WebSocket closed: {}", channel);
		});
	}

	/**
	 * Add CRUD routes
	 *
	 * @param router
	 * @param path
	 */
	private void addCrudRoutes(Router router, String path) {
		router.get(path).blockingHandler(ctx -> delegate(ctx));
		router.post(path).blockingHandler(ctx -> delegate(ctx));
	}

	/**
	 * Ouve um barramento local de mensagens, de onde deve vir a resposta da
	 * requisição da UI.
	 *
	 * @param rc
	 */
	private void delegate(RoutingContext rc) {
		HttpMethod method = rc.request().method();
		String path = rc.request().path();
		int p = path.lastIndexOf('/');
		String topic = path.substring(p + 1);

		JsonObject entity = HttpMethod.GET.equals(method) ? null : rc.body().asJsonObject();
		vertx.eventBus().<Object> request(topic, entity, //
				new DeliveryOptions().addHeader("method", method.name()).setSendTimeout(180000), // 3min
				r -> {
					if (r.succeeded()) {
						respond(rc, r.result().body());
					} else {
						// Assegure resposta amigável, para mensagens de erro.
						String msg = r.cause().getMessage();
						if (VertxExceptions.instance().isReasonKey(msg)) {
							JsonObject cause = VertxExceptions.instance().reasonDetail(msg);
							if (cause.containsKey("messages")) {
								JsonArray ja = cause.getJsonArray("messages");
								if (!ja.isEmpty()) {
									msg = ja.getJsonObject(0).getString("key");
								}
							} else if (cause.containsKey("messageKeyList")) {
								JsonArray ja = cause.getJsonArray("messageKeyList");
								if (!ja.isEmpty()) {
									msg = ja.getJsonObject(0).getString("key");
								}
							} else {
								msg = cause.getString("message");
							}
						}
						respond(rc, new JsonObject().put("success", false).put("reason", msg));
					}
				});
	}

	/**
	 * Resposta à chamada HTTP.
	 *
	 * @param rc
	 * @param content
	 */
	private void respond(RoutingContext rc, Object content) {
		String body = null;
		if (content instanceof String) {
			body = (String) content;
		} else if (content instanceof JsonObject) {
			body = ((JsonObject) content).encode();
		} else {
			body = Json.encode(content);
		}
		rc.response().setStatusCode(HttpResponseStatus.OK.code()).putHeader("Content-Type", "application/json;charset=utf-8").end(body);
	}
}
