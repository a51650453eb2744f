/*
 * Serves a local HTTP print API on loopback IPv4 and IPv6 with Vert.x. It offers legacy 1.x routes
 * that answer in plain text and v2 routes that answer in JSON, and both listeners share one
 * router. Start builds the router, subscribes to the reconfig and printer-changed event-bus
 * addresses, then listens on a port read over RMI from the preferences API. A print request is
 * validated, the installation info is checked, and the content goes to PrinterProxyService with a
 * listener that writes the HTTP reply once the job reports a final event. The shared printerName
 * is written by loadPrinterDetail and the printer-changed consumer, and read by the blocking
 * handlers.
 */
package br.com.ixvarix.printerproxy.user.printing;

import br.com.ixvarix.printerproxy.GppException;
import br.com.ixvarix.printerproxy.agent.api.GppAgentStateApi;
import br.com.ixvarix.printerproxy.agent.api.PreferencesResourceApi;
import br.com.ixvarix.printerproxy.agent.api.PrinterResourceApi;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.config.PrinterDetail;
import br.com.ixvarix.printerproxy.user.GppUserException;
import br.com.ixvarix.printerproxy.user.UserError;
import br.com.ixvarix.printerproxy.user.backend.GppClientRegistry;
import br.com.ixvarix.printerproxy.user.backend.repo.InstallationInfoRepository;
import br.com.ixvarix.printerproxy.user.diagnostics.DiagnosticReport;
import br.com.ixvarix.printerproxy.user.diagnostics.LocalListeners;

import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.obadaro.jinah.common.util.Strings;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.MIMEHeader;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

import java.nio.file.Paths;
import java.rmi.RemoteException;

import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintingApiVert extends AbstractVerticle {

  private static final Logger logger = LoggerFactory.getLogger(PrintingApiVert.class);
  /**
   * Sent verbatim by serviceStatus; respond passes String content through without encoding.
   */
  private static final String SERVICE_STATUS = "{\"success\": true, \"content\": \"GPP\"}";
  /**
   * Built once in start and reused by every listener, including those recreated after a reconfig.
   */
  private Router router;
  private HttpServer server;
  private HttpServer serverV6;
  /**
   * Set together with printerName whenever the printer API returns a detail.
   */
  private PrinterDetail printerDetail;
  /**
   * Name of the printer jobs go to. A blank value makes the print and status handlers reload it
   * before use.
   */
  private String printerName;

  @Override
  public void start(Promise<Void> startFuture) throws Exception {
    String contextPath = "/api/v2";
    router = Router.router(vertx);
    // Needs the gpp.work system property, because Paths.get throws on a null first element.
    // Uploads land in its temp subfolder and are deleted when the request ends.
    var tmpDir = Paths.get(System.getProperty("gpp.work"), "temp").toString();
    // Registered first, so the CORS guard runs ahead of body parsing and every route below; Vert.x
    // runs matching routes in registration order.
    router.route().handler(CorsPolicy::guard);
    // This route matches every path, so its failure handler also receives exceptions thrown by the
    // blocking handlers registered after it.
    router.route().handler(BodyHandler.create().setUploadsDirectory(tmpDir).setDeleteUploadedFilesOnEnd(true))
        .failureHandler(this::failureHandler);

    // API 1.x (legado)
    router.options("/gti-printer-proxy/api/printer/print").handler(this::options);
    // Blocking handlers run on worker threads, because printing and the RMI lookups block. Both
    // legacy routes share one handler, which picks the action from the last path segment.
    router.get("/gti-printer-proxy/api/printer/status").blockingHandler(this::processDepracatedApi);
    router.post("/gti-printer-proxy/api/printer/print").blockingHandler(this::processDepracatedApi);

    // API v2
    router.get("/api/v2/status").produces("application/json").handler(this::serviceStatus);
    // Blocking because it may reload the printer over RMI and then query the OS printers.
    router.get("/api/v2/printer/status").produces("application/json").blockingHandler(this::printerStatus);

    router.options("/api/v2/printer").handler(this::options);
    // Only requests with a JSON content type match this route.
    router.post("/api/v2/printer").consumes("application/json").blockingHandler(this::print);

    // A reconfig closes both listeners and, once they are closed, starts again with no promise. It
    // re-reads the port, and a failed restart is only logged.
    vertx.eventBus().consumer("printing-service:reconfig", msg -> {
      // onComplete fires whether or not the close succeeded, so the restart is attempted even
      // after a failed close.
      shutdownService().onComplete(closed -> startService(null));
    });

    vertx.eventBus().consumer("printer-changed", msg -> {
      // The body must be a String, or the cast throws. If the reload below returns a detail, that
      // printer's name replaces the value set here.
      printerName = (String) msg.body();
      loadPrinterDetail();
    });

    // Passing the start promise ties completion of the verticle deployment to the IPv4 listen
    // result.
    startService(startFuture);
  }

  private void startService(final Promise<Void> promise) {
    // WMS_PRINT_PORT (8080) is used when the lookup or api.get fails.
    int porta = DiagnosticReport.WMS_PRINT_PORT;
    try {
      var api = (PreferencesResourceApi) GppClientRegistry.instance().lookup("PreferencesResourceApi");
      // The port comes from the agent's preferences. Any exception leaves the default in place.
      porta = api.get();
    } catch (final RemoteException e) {
      logger.error("Não consegui recuperar porta. Usarei a default (8080). Motivo: {}", UserError.RMI_REMOTE_EXCEPTION.message(), e);
    } catch (final Exception e){
      logger.error("Não consegui recuperar porta. Usarei a default (8080). Motivo: {}", e.getMessage(), e);
    }

    // Reloads the printer on every start, including restarts after reconfig.
    loadPrinterDetail();

    // Effectively final copy, so the listen callbacks can capture it.
    final int port = porta;
    logger.info("Iniciando PrintingService:{}", port);
    server = vertx.createHttpServer()
      .requestHandler(router)
      .listen(port, "127.0.0.1", ar -> {
        // The listen outcome is recorded whether it succeeds or fails; on success cause() is null.
        LocalListeners.register("impressao", "127.0.0.1", port, ar.cause());
        if (ar.succeeded()) {
          // The promise is null on a reconfig restart, so only the first start completes it.
          if (promise != null) {
            promise.complete();
          }
          // Broadcast to all event-bus consumers, and only when the IPv4 bind succeeded.
          vertx.eventBus().publish("printing-service:port", new JsonObject().put("success", true).put("port", port));
        } else {
          logger.error("PrintingService:{} falhou.", port, ar.cause());
          if (promise != null) {
            // Completed even on failure, so deployment does not fail when the port is taken; the
            // error is only logged.
            promise.complete();

          }
        }
      });
    // Escuta secundária em IPv6 (não fatal se faltar suporte IPv6)
    serverV6 = vertx.createHttpServer()
      .requestHandler(router)
      .listen(port, "::1", ar -> {
        // Recorded like the IPv4 listener, so diagnostics can show whether [::1] is listening.
        LocalListeners.register("impressao", "::1", port, ar.cause());
        if (ar.failed()) {
          logger.warn("PrintingService:{} sem escuta em [::1]: {}", port, ar.cause().getMessage());
        }
      });

    // Runs on each start, including every reconfig restart.
    RemotePrintingService.getInstance().subscribe();
  }
  private Future<?> shutdownService() {
    // Reads the port from the IPv4 server, so startService must have run before.
    int port = server.actualPort();
    logger.info("Finalizando PrintingService:{}", port);
    // An already-succeeded future stands in when there is no IPv6 listener, so the join below
    // still has two inputs.
    Future<Void> closeV6 = Future.succeededFuture();
    if (serverV6 != null) {
      closeV6 = serverV6.close();
    }
    // Future.join waits for both closes to finish, even if one fails. The logging callback covers
    // only the IPv4 server.
    return Future.join(closeV6, server.close().onComplete(ar -> {
      if (ar.succeeded()) {
        logger.info("PrintingService:{} finalizado.", port);
      } else {
        logger.error("Erro ao finalizar PrintingService:{}.", port, ar.cause());
      }
    }));
  }
  private void options(RoutingContext rc) {
    // Preflight reply: status 200 with an empty text body, plus the headers CorsPolicy adds.
    CorsPolicy.applyPreflight(rc, rc.response())
      .setStatusCode(HttpResponseStatus.OK.code())
      .putHeader("Content-Length", "0")
      .putHeader("Content-Type", "text/plain")
      .end();
  }
  private void failureHandler(RoutingContext rc) {
    Throwable e = rc.failure();

    // Faz o registro do erro e continua o trabalho
    logger.error("Erro ao processar {} {}", rc.request().method(), rc.request().path(), e);

    var fr = new CmdFailedReason();
    // For user errors the exception message serves as both the user message and the developer
    // message.
    if (e instanceof GppUserException ue) {
      fr.setCode(ue.getGppErrorCode().code());
      fr.setUserMessage(ue.getMessage());
      fr.setDeveloperMessage(ue.getMessage());
    } else if (e instanceof IllegalArgumentException && e.getCause() instanceof UnrecognizedPropertyException) {
      var upe = (UnrecognizedPropertyException) e.getCause();
      fr.setCode(UserError.PRN_BAD_REQUEST.code());
      fr.setUserMessage("Não foi possível processar o comando devido a problemas externos. Por favor, entre em contato com a equipe de suporte.");
      fr.setDeveloperMessage(UserError.PRN_BAD_REQUEST.message() + " Não existe o atributo '" + upe.getPropertyName() + "'");
    } else {
      // Any other failure reports code "-1" and exposes the exception message only in the
      // developer text.
      fr.setCode("-1");
      fr.setUserMessage("Não foi possível processar a requisição. Se o problema persistir, procure a equipe de suporte.");
      fr.setDeveloperMessage("Erro interno: " + e.getMessage());
    }

    var result = new CmdResult(false, fr);
    // The reply is still HTTP 200; callers detect failure from success=false in the body.
    respond(rc, result);
  }

  private void print(RoutingContext rc) {
    // The body must parse as a JSON object. A mapping error is thrown to the failure handler as a
    // 200 reply with PRN_BAD_REQUEST.
    final PrintCmd cmd = rc.body().asJsonObject().mapTo(PrintCmd.class);
    // Validacoes de dados antes de imprimir
    if (Strings.isBlank(cmd.getApp())) {
      // Thrown from a blocking handler, so failureHandler turns it into a CmdResult reply.
      throw new GppUserException(UserError.PRN_BAD_REQUEST, "Atributo ausente ou vazio: 'app'");
    }
    if (cmd.getDocument() == null) {
      throw new GppUserException(UserError.PRN_BAD_REQUEST, "Atributo ausente: 'document'");
    }

    // When it returns true, the refusal reply has already been written.
    if (isPrintDisabled(rc, false)) return;

    StringBuilder jobNameBuilder = null;

    // A non-blank title is the job name. Otherwise a name is built: with app "wms" and millis
    // 12345 it becomes "GPP 12345 - wms".
    if (Strings.isNotBlank(cmd.getDocument().getTitle())) {
      jobNameBuilder = new StringBuilder(cmd.getDocument().getTitle());
    } else {
      jobNameBuilder = new StringBuilder("GPP ").append(System.currentTimeMillis());
      if (Strings.isNotBlank(cmd.getApp())) {
        jobNameBuilder.append(" - ").append(cmd.getApp());
      }
    }
    String jobName = jobNameBuilder.toString();

    if (Strings.isBlank(printerName)) {
      logger.warn("Ainda não conheço a impressora a ser usada. Procuro arquivo de configuração.");
      // If the reload also finds nothing, printerName is passed on still blank.
      loadPrinterDetail();
    }

    // On the success path this handler does not end the response. The listener writes it when the
    // job reports completion or no more events.
    try {
      var svc = new PrinterProxyService();
      svc.print(printerName, jobName, cmd.getDocument().getContent(), new PrintJobListener() {
        private boolean sucesso = false;
        // Holds the latest non-final event, so printJobNoMoreEvents reports the real outcome, such
        // as a failure, rather than a bare end of events.
        private PrintJobEvent lastPje;

        // Non-final events only record the latest event. printJobNoMoreEvents resolves from that
        // recorded event, or from its own when none came before, while printJobCompleted resolves
        // from its own.
        public void printJobRequiresAttention(PrintJobEvent pje) { sucesso = false; lastPje = pje; }
        public void printJobNoMoreEvents(PrintJobEvent pje) {
          // resolveStatus also detaches this listener, so no further event can try to write a
          // second reply.
          respond(rc, resolveStatus(lastPje != null ? lastPje : pje, this, cmd.getApp(), printerName, jobName));
          sendLog(cmd, jobName, "v2");
        }
        public void printJobFailed(PrintJobEvent pje) { sucesso = false; lastPje = pje; }
        public void printJobCompleted(PrintJobEvent pje) {
          sucesso = true;
          respond(rc, resolveStatus(pje, this, cmd.getApp(), printerName, jobName));
          sendLog(cmd, jobName, "v2");
        }
        public void printJobCanceled(PrintJobEvent pje) { sucesso = false; lastPje = pje; }
        public void printDataTransferCompleted(PrintJobEvent pje) { sucesso = true; lastPje = pje; }
      });
    } catch (GppException e) {
      // Errors from the print service keep their own error code. The "-1" branch below covers
      // everything else.
      var result = new CmdResult(false, new CmdFailedReason(e.getGppErrorCode().code(), e.getMessage(), "Erro ao enviar comando de impressão: " + e.toString()));
      respond(rc, result);
    } catch (Exception e) {
      var result = new CmdResult(false, new CmdFailedReason("-1", "Erro ao enviar impressão: " + e.getMessage(), "Erro ao enviar comando de impressão: " + e.toString()));
      respond(rc, result);
    }
  }
  private void loadPrinterDetail() {
    try {
      // The printer is looked up per OS user, the account running this process.
      var api = (PrinterResourceApi) GppClientRegistry.instance().lookup("PrinterResourceApi");
      String user = System.getProperty("user.name");
      var pd = api.get(user);
      // A null result keeps the previous printerName and printerDetail, so a known printer is not
      // cleared.
      if (pd != null) {
        this.printerDetail = pd;
        this.printerName = pd.getName();
        // Keeps the remote printing side aimed at the same printer as this API.
        RemotePrintingService.getInstance().setPrinterName(pd.getName());
      } else {
        logger.warn("Impressora ainda não definida para o usuário {}.", user);
      }
    } catch (final RemoteException e) {
      // Errors are only logged. The caller then goes on with whatever printerName already held.
      logger.error("Não consegui recuperar a impressora selecionada. Motivo: {}", UserError.RMI_REMOTE_EXCEPTION.message(), e);
    } catch (final Exception e) {
      logger.error("Não consegui recuperar a impressora selecionada. Motivo: {}", e.getMessage(), e);
    }
  }
  /**
   * Synchronized, so concurrent worker threads read the installation info one at a time. The
   * legacy flag picks the plain-text or the JSON reply format.
   */
  private synchronized boolean isPrintDisabled(RoutingContext rc, boolean legacy) {
    try {
      var info = new InstallationInfoRepository().info();
      // Printing is refused when there is no installation info, no unit, or a blank unit external
      // id.
      if (info == null || info.getUnit() == null || Strings.isBlank(info.getUnit().getExternalId())) {
        String motivo = null;
        if (info == null) {
          motivo = "I cannot print. GTI Printer Proxy has pending configurations.";
        } else if (info.getUnit() == null || Strings.isBlank(info.getUnit().getExternalId())) {
          motivo = "I cannot print. The LC code was not informed.";
        }
        var result = new CmdResult(false, new CmdFailedReason("-1", motivo, motivo));
        if (legacy) {
          respondLegacy(rc, result);
        } else {
          respond(rc, result);
        }
        // True tells the caller that the response is already sent and it must stop.
        return true;
      }
    } catch (final Exception e1) {
      // A failure while reading the info counts as not disabled, so printing goes ahead.
      logger.error("Erro ao verificar identificação da instalação. Ignoro.", e1);
    }
    return false;
  }
  /**
   * Returns false only when the agent reports exactly "OK". Every other path that sets a result
   * gets its reply written in the finally block.
   */
  private boolean isNotLicenseOk(RoutingContext rc, boolean legacy) {
    CmdResult result = null;
    try {
      var api = (GppAgentStateApi) GppClientRegistry.instance().lookup("GppAgentStateApi");
      String status = api.licenseStatus();
      if ("OK".equals(status)) {
        return false;
      }
      // The license status text the agent returns becomes the user message as it stands.
      result = new CmdResult(false, new CmdFailedReason("-1", status, "Problemas na validação da licença: " + status));
      return true;
    } catch (GppException e) {
      logger.error("Erro questionar gpp-agent sobre status da licença", e);
      result = new CmdResult(false, new CmdFailedReason(e.getGppErrorCode().code(), "Erro ao verificar status da licença (+" + e.getGppErrorCode().code() + ")", e.getMessage()));
      return true;
    } catch (RemoteException e) {
      logger.error("Erro questionar gpp-agent sobre status da licença (RMI)", e);
      result = new CmdResult(false, new CmdFailedReason("-1", "Erro ao verificar status da licença (gpp-agent)", e.getMessage()));
      return true;
    } finally {
      // On the "OK" path result stays null, so nothing is written. Exceptions not caught above
      // also leave it null and propagate.
      if (result != null) {
        if (legacy) {
          respondLegacy(rc, result);
        } else {
          respond(rc, result);
        }
      }
    }
  }
  /**
   * Queue state of the chosen printer. No choice or a printer that no longer exists fails through
   * the failure handler.
   */
  private void printerStatus(RoutingContext rc) {
    if (Strings.isBlank(printerName)) {
      loadPrinterDetail();
    }
    if (Strings.isBlank(printerName)) {
      throw new GppUserException(UserError.PRN_NOT_DEFINED);
    }
    // A null result means the OS has no printer with that name.
    var info = DiagnosticReport.osPrinter(printerName);
    if (info == null) {
      throw new GppUserException(UserError.PRN_NOT_EXISTS, printerName);
    }
    var result = new CmdResult();
    result.setSuccess(true);
    // The printer info is serialized with Jackson by respond.
    result.setContent(info);
    respond(rc, result);
  }
  private void serviceStatus(RoutingContext rc) {
    respond(rc, SERVICE_STATUS);
  }
  private void processDepracatedApi(RoutingContext rc) {
    var path = rc.request().path();
    // Takes the last path segment: "/gti-printer-proxy/api/printer/print" gives "print".
    int p = path.lastIndexOf('/');
    String topic = path.substring(p + 1);
    switch(topic) {
      case "print" -> {
        // Legacy mode, so a refusal is answered in plain text with the X-FAIL-REASON header.
        if (isPrintDisabled(rc, true)) return;

        String documentData = null;
        MIMEHeader contentType = rc.parsedHeaders().contentType();
        // A missing or blank Content-Type becomes "", which falls through to the raw-body branch.
        String mime = contentType != null ? Strings.ifBlank(contentType.rawValue(), "") : "";
        // Any type containing "form", such as urlencoded or multipart, is read from the form
        // attributes that BodyHandler parsed.
        if (mime.indexOf("form") != -1) {
          documentData = rc.request().formAttributes().get("documentData");
        } else if (mime.indexOf("/json") != -1) {
          documentData = rc.body().asJsonObject().getString("documentData");
        } else {
          // Passa como parametro
          var form = rc.body().asString();
          // The raw body is split at its first '=' and is not URL-decoded: "documentData=A=B"
          // gives "A=B". A body without that prefix leaves the value null.
          if (form.startsWith("documentData=")) {
            int pos = form.indexOf("=");
            documentData = form.substring(pos+1);
          }
        }

        // Both a missing value and a blank one end here, with a legacy "Invalid body." reply.
        if (Strings.isBlank(documentData)) {
          respondLegacy(rc, new CmdResult(false, new CmdFailedReason("-1", "Invalid body.", "Requisição não informou documentData.")));
          return;
        }

        var doc = new PrintDoc();
        // Every legacy job has this fixed title, which is also its job name.
        doc.setTitle("GTI Printer Proxy (API 1.x)");
        doc.setContent(documentData);

        var cmd = new PrintCmd();
        cmd.setApp("gpp-legacy-api-1.x");
        cmd.setDocument(doc);

        String jobName = doc.getTitle();

        if (Strings.isBlank(printerName)) {
          logger.warn("Ainda não conheço a impressora a ser usada. Procuro arquivo de configuração.");
          loadPrinterDetail();
        }

        try {
          var svc = new PrinterProxyService();
          svc.print(printerName, doc.getTitle(), cmd.getDocument().getContent(), new PrintJobListener() {
            private boolean sucesso = false;
            private PrintJobEvent lastPje;

            public void printJobRequiresAttention(PrintJobEvent pje) { sucesso = false; lastPje = pje; }
            public void printJobNoMoreEvents(PrintJobEvent pje) {
              respondLegacy(rc, resolveStatus(lastPje != null ? lastPje : pje, this, cmd.getApp(), printerName, jobName));
              sendLog(cmd, jobName, "v1");
            }
            public void printJobFailed(PrintJobEvent pje) { sucesso = false; lastPje = pje; }
            public void printJobCompleted(PrintJobEvent pje) {
              sucesso = true;
              respondLegacy(rc, resolveStatus(pje, this, cmd.getApp(), printerName, jobName));
              sendLog(cmd, jobName, "v1");
            }
            public void printJobCanceled(PrintJobEvent pje) { sucesso = false; lastPje = pje; }
            public void printDataTransferCompleted(PrintJobEvent pje) { sucesso = true; lastPje = pje; }
          });

        } catch (GppException e) {
          var result = new CmdResult(false, new CmdFailedReason(e.getGppErrorCode().code(), e.getMessage(), "Erro ao enviar comando de impressão: " + e.toString()));
          respondLegacy(rc, result);
        } catch (Exception e) {
          var result = new CmdResult(false, new CmdFailedReason("-1", "Erro ao enviar impressão: " + e.getMessage(), "Erro ao enviar comando de impressão: " + e.toString()));
          respondLegacy(rc, result);
        }
      }
      case "status" -> {
        // The legacy status route answers with JSON through respond, not in the legacy plain-text
        // format.
        respond(rc, new JsonObject()
          .put("status", "Status not available")
        );
      }
      default -> {
        // Only "print" and "status" are routed here, so this branch just logs and writes no
        // response.
        logger.warn("Ignoro path não conhecido: {}", topic);
      }
    }
  }
  /**
   * String content is sent as is, a JsonObject is encoded directly, and any other object is
   * serialized with Jackson. The status is always 200.
   */
  private void respond(RoutingContext rc, Object content) {
    String body = null;
    if (content instanceof String str) {
      body = str;
    } else if (content instanceof JsonObject json) {
      body = json.encode();
    } else {
      body = Json.encode(content);
    }
    CorsPolicy.apply(rc, rc.response())
      .setStatusCode(HttpResponseStatus.OK.code())
      .putHeader("Content-Type", "application/json;charset=utf-8")
      .end(body);
  }

  private void respondLegacy(RoutingContext rc, Object content) {
    // The content must be a CmdResult, or the cast throws.
    CmdResult result = (CmdResult) content;
    HttpServerResponse response = CorsPolicy.applyPreflight(rc, rc.response())
      .setStatusCode(HttpResponseStatus.OK.code())
      .putHeader("Content-Type", "text/plain;charset=utf-8");
    // Success ends with an empty body. On failure, code "-1" with user message "Invalid body."
    // sends body "ERRO Invalid body." and puts the code and developer message in X-FAIL-REASON.
    if (result.isSuccess()) {
      response.end();
    } else {
      var reason = result.getReason();
      response.putHeader("X-FAIL-REASON", reason.getCode() + " - " + reason.getDeveloperMessage())
        .end("ERRO " + reason.getUserMessage());
    }
  }
  /**
   * Maps the final job event to a CmdResult. Only JOB_COMPLETE, NO_MORE_EVENTS and
   * DATA_TRANSFER_COMPLETE count as success and carry the app, printer and job name.
   */
  private CmdResult resolveStatus(PrintJobEvent pje, PrintJobListener jobListener, String app, String printOn, String jobName) {
    var result = new CmdResult();
    // A job that ends with only NO_MORE_EVENTS or DATA_TRANSFER_COMPLETE is reported as printed.
    switch (pje.getPrintEventType()) {
      case PrintJobEvent.JOB_CANCELED:
        result.setSuccess(false);
        result.setReason(new CmdFailedReason("JOB_CANCELED", "Impressão cancelada pelo usuário."));
        break;
      case PrintJobEvent.JOB_COMPLETE:
        result.setSuccess(true);
        result.setContent(new PrintCmdSuccess(app, printOn, jobName));
        break;
      case PrintJobEvent.JOB_FAILED:
        result.setSuccess(false);
        result.setReason(new CmdFailedReason("JOB_FAILED", "Impressão falhou. Verifique a impressora."));
        break;
      case PrintJobEvent.REQUIRES_ATTENTION:
        result.setSuccess(false);
        result.setReason(new CmdFailedReason("REQUIRES_ATTENTION", "Verifique se a impressora: papel, tinta, toner, etc."));
        break;
      case PrintJobEvent.NO_MORE_EVENTS:
      case PrintJobEvent.DATA_TRANSFER_COMPLETE:
        result.setSuccess(true);
        result.setContent(new PrintCmdSuccess(app, printOn, jobName));
        break;
      default:
        // Any event type not listed above is reported as a failure with code JOB_UNKNOWN_EVENT.
        result.setSuccess(false);
        result.setReason(new CmdFailedReason("JOB_UNKNOWN_EVENT", "Status de impressão desconhecido. Verifique a impressora."));
        break;
    }

    // Detaches the listener after resolving, so later events from the same job do not reach it.
    pje.getPrintJob().removePrintJobListener(jobListener);
    return result;
  }
  private void sendLog(PrintCmd printCmd, String jobName, String apiVer) {
    // The logged "bytes" value is the content string's length in chars, or 0 when the content is
    // null.
    String data = printCmd.getDocument().getContent();
    logger.info("Impressão enviada: job='{}', app='{}', api={}, impressora='{}', bytes={}",
        jobName,
        printCmd.getApp(),
        apiVer,
        printerName,
        data != null ? data.length() : 0
    );
  }
}
