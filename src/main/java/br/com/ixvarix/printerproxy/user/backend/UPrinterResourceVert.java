/*
 * Backs three event-bus addresses: the current OS user's printer choice, the OS print queues, and
 * the model list bundled as a resource. Each request runs as a blocking task through reply, which
 * answers with the success and content envelope. On failure, reply stores the cause with
 * VertxExceptions and fails the message with the key. Saving a printer goes through the agent's
 * RMI PrinterResourceApi, and the new queue name is then sent on 'printer-changed'.
 */
package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.VertxExceptions;
import br.com.ixvarix.printerproxy.agent.api.PrinterResourceApi;
import br.com.ixvarix.printerproxy.config.PrinterDetail;
import br.com.ixvarix.printerproxy.user.printing.PrinterProxyService;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recursos da impressora: a escolha do usuário do S.O. ('printer'), as filas do S.O. ('printers')
 * e os modelos conhecidos ('printers-models').
 */
public class UPrinterResourceVert extends AbstractVerticle {

	private static final Logger logger = LoggerFactory.getLogger(UPrinterResourceVert.class);

	@Override
	public void start(Promise<Void> startFuture) throws Exception {
		vertx.eventBus().<JsonObject> consumer("printer", m -> reply(m, () -> printer(m)));
		vertx.eventBus().consumer("printers", m -> reply(m, () -> new JsonArray(
				PrinterProxyService.printers(true).stream().map(JsonObject::mapFrom).collect(Collectors.toList()))));
		vertx.eventBus().consumer("printers-models", m -> reply(m, UPrinterResourceVert::models));
		startFuture.complete();
	}

	/** Executa fora do event loop e responde {success, content}. */
	private void reply(Message<?> m, Callable<Object> task) {
		// With ordered set to false, tasks from different messages may run in parallel on worker
		// threads instead of one after another.
		vertx.executeBlocking(task, false).onComplete(ar -> {
			if (ar.succeeded()) {
				m.reply(new JsonObject().put("success", true).put("content", ar.result()));
			} else {
				logger.error("Erro {} {}", m.headers().get("method"), m.address(), ar.cause());
				m.fail(-1, VertxExceptions.instance().handle(ar.cause()));
			}
		});
	}

	private Object printer(Message<JsonObject> m) throws Exception {
		PrinterResourceApi api = GppClientRegistry.instance().lookup("PrinterResourceApi");
		// The choice is saved under the OS account that runs this process, not under an id sent by
		// the screen.
		String user = System.getProperty("user.name");
		if (!HttpMethod.GET.name().equals(m.headers().get("method"))) {
			PrinterDetail pd = m.body().mapTo(PrinterDetail.class);
			api.save(pd, user);
			logger.info("Impressora de '{}' alterada para '{}'", user, pd.getName());
			// send delivers to one consumer of the address, unlike the publish used for
			// preferences.
			vertx.eventBus().send("printer-changed", pd.getName());
		}
		PrinterDetail pd = api.get(user);
		// With no printer chosen the content is null, and success stays true.
		return pd != null ? JsonObject.mapFrom(pd) : null;
	}

	private static Object models() throws Exception {
		// If the resource is missing, the stream is null and readAllBytes throws, which reply
		// turns into a failed message.
		try (InputStream in = UPrinterResourceVert.class.getResourceAsStream("/printers-models.json")) {
			return new JsonArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
