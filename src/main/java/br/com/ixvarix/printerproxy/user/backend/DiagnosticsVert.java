/*
 * Vert.x verticle that answers event-bus requests for diagnostics and support: a report, a real
 * test print, a support bundle, guided recovery actions and a ping. Every request except ping goes
 * through blocking. That method runs the work off the event loop and replies either with the
 * task's JSON or, on any exception, with a generic success=false message. The test print gets the
 * user's printer through GppClientRegistry and builds a label with TestLabels. It then posts the
 * label to the local printing HTTP API. The toggle-remote action is handled here; every other
 * action goes to SupportActions.
 */
package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.agent.api.PrinterResourceApi;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.config.PrinterDetail;
import br.com.ixvarix.printerproxy.user.diagnostics.DiagnosticReport;
import br.com.ixvarix.printerproxy.user.diagnostics.SupportActions;
import br.com.ixvarix.printerproxy.user.diagnostics.SupportBundle;
import br.com.ixvarix.printerproxy.user.diagnostics.TestLabels;
import br.com.ixvarix.printerproxy.user.printing.RemotePrintingService;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EventBus do diagnóstico: teste real de impressão de etiqueta, coleta
 * para o suporte e ações de recuperação guiada.
 */
public class DiagnosticsVert extends AbstractVerticle {
	private static final Logger logger = LoggerFactory.getLogger(DiagnosticsVert.class);

	@Override
	public void start(Promise<Void> startPromise) throws Exception {
		vertx.eventBus().consumer("diagnostic-report",
				m -> blocking(m, DiagnosticReport::run));

		// teste real: envia uma etiqueta de verdade ao serviço de impressão local
		vertx.eventBus().consumer("test-print",
				m -> blocking(m, () -> testPrint(body(m).getString("lang"))));

		// coleta o diagnóstico e entrega o ZIP para suporte
		vertx.eventBus().consumer("support-bundle",
				m -> blocking(m, this::supportBundle));

		// ações de recuperação guiada
		vertx.eventBus().consumer("support-action",
				m -> blocking(m, () -> supportAction(body(m))));

		// o backend está de pé?
		vertx.eventBus().consumer("ping",
				m -> m.reply(new JsonObject().put("response", "pong")));

		startPromise.complete();
	}

	/** Executa a tarefa fora do event loop e responde ao barramento. */
	private void blocking(Message<?> m, Callable<JsonObject> task) {
		// ordered=false lets several diagnostic requests run in parallel on worker threads instead
		// of being queued one after another.
		vertx.executeBlocking(task, false).onComplete(ar -> {
			if (ar.succeeded()) {
				m.reply(ar.result());
			} else {
				// The cause is only logged; the caller always gets the same fixed message,
				// whatever the failure was.
				logger.error("Erro no diagnóstico ({})", m.address(), ar.cause());
				m.reply(new JsonObject().put("success", false)
						.put("message", "Não foi possível concluir. Gere o pacote "
								+ "de suporte e envie para a Acme Labs."));
			}
		});
	}

	private static JsonObject body(Message<?> m) {
		// A null or non-JSON body becomes an empty object, so later getString calls return null or
		// their defaults instead of throwing.
		return m.body() instanceof JsonObject ? (JsonObject) m.body() : new JsonObject();
	}

	/**
	 * Envia uma etiqueta de teste ao serviço de impressão local desta estação
	 * pela API HTTP.
	 */
	private JsonObject testPrint(String langParam) throws Exception {
		TestLabels.Lang lang = TestLabels.Lang.of(langParam);

		InstallationInfo info = DiagnosticReport.installation();
		// Station stays null when there is no installation info or no unit.
		String station = info != null && info.getUnit() != null
				? info.getUnit().getExternalId() : null;

		// impressora configurada para este usuário
		PrinterResourceApi printers = GppClientRegistry.instance()
				.lookup("PrinterResourceApi");
		// The printer is keyed by the OS user name. The lookup name resolves to a new local
		// PrinterRepository, so this step works even without the RMI agent.
		PrinterDetail pd = printers.get(System.getProperty("user.name"));
		if (pd == null) {
			return new JsonObject().put("success", false)
					.put("message", "Escolha a impressora na aba Impressora antes do teste.");
		}

		// sem modelo salvo, usa a impressora do SO para resolver o modelo da etiqueta
		boolean hasModel = pd.getModel() != null && pd.getModel().getModel() != null
				&& !pd.getModel().getModel().isBlank();
		// The OS printer is resolved only when no model is saved; otherwise null is passed.
		String model = DiagnosticReport.labelModel(pd,
				hasModel ? null : DiagnosticReport.osPrinter(pd.getName()));

		// One timestamp feeds both the test id and the label content, so the printed label and the
		// reply carry matching values.
		LocalDateTime now = LocalDateTime.now();
		String id = TestLabels.id(now, lang);
		JsonObject cmd = new JsonObject()
				.put("app", "GPP diagnostico")
				.put("document", new JsonObject()
						.put("title", "GPP teste " + lang + " " + id)
						.put("content", TestLabels.build(lang, station, model, now)));

		int port = DiagnosticReport.printPort();
		logger.info("Teste de impressão {}: id={}, impressora='{}', porta {}",
				lang, id, pd.getName(), port);
		try {
			// The connection timeout is 5 seconds and the whole request timeout is 30 seconds.
			HttpClient client = HttpClient.newBuilder()
					.connectTimeout(Duration.ofSeconds(5)).build();
			HttpResponse<String> resp = client.send(
					HttpRequest.newBuilder(URI.create(
							"http://127.0.0.1:" + port + "/api/v2/printer"))
							.timeout(Duration.ofSeconds(30))
							.header("Content-Type", "application/json")
							.POST(HttpRequest.BodyPublishers.ofString(cmd.encode())).build(),
					HttpResponse.BodyHandlers.ofString());
			// A body that is not JSON throws here and is reported below with the same "did not
			// respond" message as a timeout.
			JsonObject result = new JsonObject(resp.body());
			// A missing success field counts as failure.
			if (result.getBoolean("success", false)) {
				return new JsonObject().put("success", true).put("id", id)
						.put("lang", lang.name())
						.put("message", "Etiqueta " + lang + " enviada para "
								+ pd.getName() + " (ID " + id + ").");
			}
			// The printer service's userMessage is shown when present; otherwise a generic
			// rejection text is used.
			JsonObject reason = result.getJsonObject("reason", new JsonObject());
			logger.warn("Teste de impressão {} falhou: {}", lang, reason);
			return new JsonObject().put("success", false).put("id", id)
					.put("message", reason.getString("userMessage",
							"A impressora não aceitou a etiqueta de teste."));
		} catch (Exception e) {
			logger.error("Teste de impressão {} falhou", lang, e);
			// The id is still returned so the user can match the attempt against the logs.
			return new JsonObject().put("success", false).put("id", id)
					.put("message", "O serviço de impressão não respondeu na porta " + port + ".");
		}
	}

	/** Gera o pacote de suporte e informa o caminho do arquivo. */
	private JsonObject supportBundle() throws Exception {
		// Runs a full diagnostic report first and zips its result; the reply carries the path to
		// the ZIP.
		Path zip = SupportBundle.create(DiagnosticReport.run());
		return new JsonObject().put("success", true)
				.put("path", zip.toString())
				.put("message", "Pacote salvo em " + zip + ". Envie esse arquivo "
						+ "para o suporte da Acme Labs.");
	}

	/** Executa uma ação de recuperação guiada. */
	private JsonObject supportAction(JsonObject req) {
		// A missing action becomes the empty string and is passed on to SupportActions unchanged.
		String action = req.getString("action", "");
		JsonObject params = req.getJsonObject("params", new JsonObject());

		// ação transversal: liga/desliga a inscrição na impressão remota
		if ("toggle-remote".equals(action)) {
			RemotePrintingService remote = RemotePrintingService.getInstance();
			if (remote.isEnabled()) {
				remote.unsubscribe();
			} else {
				remote.subscribe();
			}
			// isEnabled is read again after toggling, so the message reports the new state: a
			// subscribed service answers with deactivated.
			return new JsonObject().put("success", true)
					.put("message", remote.isEnabled()
							? "Impressão remota ativada."
							: "Impressão remota desativada.");
		}

		return SupportActions.run(action, params);
	}
}
