/*
 * Builds the quick-check diagnostic report as a JSON object for the screen that shows this
 * machine's printing status. run() starts the network, antivirus, port and file-integrity probes
 * in parallel on its own thread pool, runs the local checks on the calling thread meanwhile, then
 * joins the probe results and turns each one into a Check. Checks are grouped into "computer",
 * "printer" and "connections", and a summary is derived from the groups' JSON statuses. Most
 * lookups go through GppClientRegistry to the agent, and nearly every failure becomes an error
 * Check or a fallback value, so the report is still produced.
 */
package br.com.ixvarix.printerproxy.user.diagnostics;

import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.agent.api.InstallationResourceApi;
import br.com.ixvarix.printerproxy.agent.api.PreferencesResourceApi;
import br.com.ixvarix.printerproxy.agent.api.PrinterResourceApi;
import br.com.ixvarix.printerproxy.agent.api.ProxyOptionsResourceApi;
import br.com.ixvarix.printerproxy.agent.api.SupportResourceApi;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.config.PrinterDetail;
import br.com.ixvarix.printerproxy.config.PrinterInfo;
import br.com.ixvarix.printerproxy.config.ProxyOptions;
import br.com.ixvarix.printerproxy.integration.WmsOperationClient;
import br.com.ixvarix.printerproxy.user.backend.GppClientRegistry;
import br.com.ixvarix.printerproxy.user.printing.PrinterProxyService;
import br.com.ixvarix.printerproxy.user.printing.RemotePrintingService;
import br.com.ixvarix.printerproxy.util.GppUtils;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gera o diagnóstico de verificação rápida: um relatório da situação do GPP nesta máquina
 * (agente, porta de impressão, impressora, conectividade, autostart e relógio).
 * <p>
 * Cada item traz o problema e o que fazer. Os itens têm código estável (GPP-xnnn) para o
 * técnico identificar a causa exata.
 */
public final class DiagnosticReport {

    private static final Logger logger = LoggerFactory.getLogger(DiagnosticReport.class);

    /** Porta oficial de impressão do GPP. O WMS só imprime por aqui. */
    public static final int WMS_PRINT_PORT = 8080;

    /**
     * Used both as the connect timeout and the request timeout in probeHttp, and handed to the
     * agent's checkUrl, so a dead endpoint costs about 5 s per probe.
     */
    private static final int NET_TIMEOUT_MS = 5_000;
    /** Diferença máxima tolerada entre o relógio local e a data informada pelo servidor. */
    private static final long MAX_CLOCK_DRIFT_MS = Duration.ofMinutes(5).toMillis();

    /**
     * Formats both the report's generatedAt stamp and the clock line shown in checkClock.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    /**
     * Only hours and minutes, for the time of the last remote label in checkRemote.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * Read once when the class initializes, so a time zone change made while the process runs is
     * not reflected in the report.
     */
    private static final ZoneId ZONE = ZoneId.systemDefault();

    /**
     * Holds only static members; no instances are created.
     */
    private DiagnosticReport() {
    }

    /** Monta o relatório completo. Bloqueante: as sondagens de rede rodam em paralelo. */
    public static JsonObject run() {
        // Seven threads, one for each of the seven supplyAsync calls below, so no probe has to
        // wait for a free thread.
        ExecutorService pool = Executors.newFixedThreadPool(7);
        try {
            CompletableFuture<JsonObject> auth = CompletableFuture.supplyAsync(DiagnosticReport::probeAuth, pool);
            CompletableFuture<JsonObject> wms = CompletableFuture.supplyAsync(DiagnosticReport::probeWms, pool);
            CompletableFuture<Boolean> broker = CompletableFuture.supplyAsync(DiagnosticReport::probeBroker, pool);
            CompletableFuture<List<String>> antivirus = CompletableFuture.supplyAsync(WindowsProbe::antivirusProducts, pool);
            CompletableFuture<JsonObject> events = CompletableFuture.supplyAsync(DiagnosticReport::securityEvents, pool);
            CompletableFuture<List<PortSelfTest.Blocked>> blocked = CompletableFuture.supplyAsync(PortSelfTest::run, pool);
            CompletableFuture<InstallIntegrity.Result> integrity = CompletableFuture.supplyAsync(InstallIntegrity::check, pool);

            // Everything from here to the joins runs on the caller's thread while the probes above
            // are still working, so the local checks overlap with the network wait.
            InstallationInfo info = installation();

            Check agent = checkAgent();
            Check printService = checkPrintService();
            Check autostart = checkAutostart();
            Check printer = checkPrinter();

            // join() blocks until the probe finishes; probeAuth and probeWms catch their own
            // exceptions and return a result object instead of failing.
            JsonObject authResult = auth.join();
            JsonObject wmsResult = wms.join();
            // The clock check needs a server Date header, so it can only run after both HTTP
            // probes have finished.
            Check clock = checkClock(authResult, wmsResult);
            Check security = checkSecurity(antivirus.join(), blocked.join(), events.join());
            Check files = checkIntegrity(integrity.join());
            // A null Check here means the configuration is complete; group() drops nulls, and
            // summary() treats a non-null config as blocking all printing.
            Check config = checkConfiguration(info);

            JsonArray groups = new JsonArray()
                    .add(group("computer", "Este computador", null,
                            config, agent, printService, security, files, autostart, clock))
                    .add(group("printer", "Impressora", null, printer))
                    .add(group("connections", "Conexões", proxyNote(),
                            checkAuth(authResult), checkWms(wmsResult), checkRemote(broker.join())));

            // The summary is computed from the JSON already placed in groups, so it counts exactly
            // the checks that appear in the report.
            return new JsonObject()
                    .put("generatedAt", DATE_TIME.format(ZonedDateTime.now(ZONE)))
                    .put("installation", installationJson(info))
                    .put("summary", summary(config, printService, printer, groups))
                    .put("groups", groups);
        } finally {
            // Runs even if building the report throws; shutdownNow interrupts any probe still in
            // flight so its thread does not outlive the call.
            pool.shutdownNow();
        }
    }

    /** Retorna null quando tenant e estação estão gravados; caso contrário, um erro de configuração. */
    private static Check checkConfiguration(InstallationInfo info) {
        // All four conditions must hold: installation info read, tenant id not blank, a unit
        // present, and its external id not blank; a null info (agent unreachable) also ends in the
        // error below.
        if (info != null && !isBlank(info.getTenantId()) && info.getUnit() != null && !isBlank(info.getUnit().getExternalId())) {
            return null;
        }
        return Check.error("config", "Configuração")
                .detail("O GPP ainda não foi configurado nesta máquina. Sem isso, nada é impresso.")
                .fix("Informe a estação, o usuário e a senha no topo da tela e salve.")
                .code("GPP-C001")
                .action("reconfigure", "Configurar");
    }

    /** O serviço de impressão precisa responder E ser realmente o GPP, não outra coisa ocupando a porta. */
    public static boolean printServiceResponds(String host, int port) {
        // Any failure (refused connection, timeout, a body that is not JSON) is caught and
        // reported as false, so the caller sees only "is the GPP answering here".
        try {
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();
            // The host string is put into the URL as given, which is why IPv6 callers pass it
            // already bracketed, as in "[::1]".
            HttpResponse<String> resp = client.send(HttpRequest.newBuilder(URI.create("http://" + host + ":" + port + "/api/v2/status"))
                    .timeout(Duration.ofSeconds(3)).GET().build(), HttpResponse.BodyHandlers.ofString());
            // Both conditions are needed: HTTP 200 alone could come from another program on the
            // port, so the JSON body's "content" must also be exactly "GPP".
            return resp.statusCode() == 200 && "GPP".equals(new JsonObject(resp.body()).getString("content"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Success means the agent answered agentInfo; uptime is the current time minus its startedAt,
     * e.g. 125 minutes elapsed gives "Rodando há 2 h 5 min".
     */
    private static Check checkAgent() {
        try {
            SupportResourceApi api = GppClientRegistry.instance().lookup("SupportResourceApi");
            JsonObject agent = new JsonObject(api.agentInfo());
            long startedAt = agent.getLong("startedAt", 0L);
            return Check.ok("agent", "Serviço do agente")
                    .detail("Rodando há " + elapsed(System.currentTimeMillis() - startedAt))
                    .put("version", agent.getString("version"));
        } catch (Exception e) {
            // Only the message is logged; the outcome is decided next by asking Windows whether
            // the agent service process is running.
            logger.warn("Diagnóstico: agente não respondeu: {}", e.getMessage());
            // Serviço no ar mas sem resposta: a conexão local está bloqueada, não é um serviço que caiu.
            if (WindowsProbe.serviceRunning(WindowsProbe.AGENT_SERVICE_NAME)) {
                return Check.error("agent", "Serviço do agente")
                        .detail("O serviço está rodando, mas a conexão local com ele (portas 64300 a 64399) está bloqueada.")
                        .fix("Algum antivírus ou firewall está bloqueando conexões locais do GPP. Peça à TI a exceção descrita em \"Como liberar\".")
                        .code("GPP-S003")
                        .action("help-antivirus", "Como liberar");
            }
            // Reached when the agent did not answer and its service is not running, so the remedy
            // offered is restarting the services.
            return Check.error("agent", "Serviço do agente")
                    .detail("O serviço do GPP não está respondendo. Sem ele não dá para salvar a configuração.")
                    .fix("Use \"Reiniciar serviços do GPP\" em Ferramentas do suporte. Se não resolver, reinstale o GPP.")
                    .code("GPP-A001")
                    .action("restart-services", "Reiniciar serviços");
        }
    }

    /**
     * Verifica a porta de impressão. Quando outro processo também a ocupa, indicamos quem é e
     * oferecemos encerrar esse processo.
     */
    private static Check checkPrintService() {
        // The configured port, or 8080 when the agent cannot be asked (see printPort).
        int port = printPort();
        String title = "Serviço de impressão (porta " + port + ")";
        boolean responds = printServiceResponds("127.0.0.1", port);
        // Null when no other process holds the port, which is the value every branch below tests.
        WindowsProbe.PortOwner other = WindowsProbe.otherPortOwner(port);
        // Decision order: shared port first, then a lone responding GPP, then a port held by
        // someone else, and finally nothing listening at all.
        if (responds && other != null) {
            // Se o GPP responde também em IPv6, a impressão ainda chega nele apesar da porta compartilhada.
            if (printServiceResponds("[::1]", port)) {
                return Check.warn("print-service", title)
                        .detail("Respondendo, mas outro programa também usa a porta " + port + ". Hoje a impressão chega no GPP.")
                        .fix("Em uso também por " + other.name + " (PID " + other.pid + "). Se a impressão falhar, feche esse programa e reinicie os serviços do GPP.")
                        .code("GPP-P004")
                        .action("kill-process", "Encerrar processo", new JsonObject()
                                .put("pid", other.pid)
                                .put("name", other.name));
            }
            return Check.error("print-service", title)
                    .detail("Outro programa também usa a porta " + port + ". A impressão do WMS pode ir para ele em vez do GPP.")
                    .fix("Em uso também por " + other.name + " (PID " + other.pid + "). Feche esse programa e reinicie os serviços do GPP.")
                    .code("GPP-P004")
                    .action("kill-process", "Encerrar processo", new JsonObject()
                            .put("pid", other.pid)
                            .put("name", other.name));
        }
        // From here on no other owner was found, so a responding service means the port belongs to
        // the GPP.
        if (responds) {
            // The service works, but the WMS prints only through 8080, so any other configured
            // port is a warning.
            if (port != WMS_PRINT_PORT) {
                return Check.warn("print-service", title)
                        .detail("Respondendo, mas o WMS só imprime pela porta 8080.")
                        .fix("Volte a porta para 8080 na aba Preferências.")
                        .code("GPP-P003");
            }
            return Check.ok("print-service", title).detail("Respondendo");
        }
        // Nothing answered as the GPP and another process holds the port, so that process is named
        // and can be killed from the report.
        if (other != null) {
            return Check.error("print-service", title)
                    .detail("A porta está ocupada por outro programa. O WMS não consegue imprimir nesta máquina.")
                    .fix("Em uso por " + other.name + " (PID " + other.pid + "). Feche esse programa e reinicie os serviços do GPP.")
                    .code("GPP-P001")
                    .action("kill-process", "Encerrar processo", new JsonObject()
                            .put("pid", other.pid)
                            .put("name", other.name));
        }
        // No GPP answer and no other owner found: the service is simply down.
        return Check.error("print-service", title)
                .detail("O serviço de impressão não está respondendo. O WMS não consegue imprimir nesta máquina.")
                .fix("Use \"Reiniciar serviços do GPP\". Se continuar, gere o pacote de suporte.")
                .code("GPP-P002")
                .action("restart-services", "Reiniciar serviços");
    }

    /**
     * Antivírus e Windows Firewall. A sondagem das portas locais prova o bloqueio; os eventos
     * dizem quem barrou (Defender) ou o que o firewall bloqueou.
     */
    private static Check checkSecurity(List<String> antivirus, List<PortSelfTest.Blocked> blocked, JsonObject events) {
        // Outside Windows the check is only skipped when the port self-test found no blocked port;
        // a blocked port is still reported on any system.
        if (!GppUtils.IS_WINDOWS && blocked.isEmpty()) {
            return Check.info("security", "Antivírus e firewall").detail("Disponível só no Windows");
        }
        // Text that ends both the error and the info detail, e.g. two products give "A, B
        // detectado.".
        String av = antivirus.isEmpty()
                ? "Nenhum antivírus registrado no Windows."
                : String.join(", ", antivirus) + " detectado.";
        // Missing keys become empty arrays, so an empty events object (agent unreachable) just
        // adds no problem lines.
        JsonArray defender = events.getJsonArray("defender", new JsonArray());
        JsonArray firewall = events.getJsonArray("firewall", new JsonArray());
        JsonArray blockedPorts = new JsonArray();
        StringBuilder problems = new StringBuilder();
        // Each source adds one line ending in ".\n"; blocked ports also feed the blockedPorts
        // array attached to the check.
        for (PortSelfTest.Blocked b : blocked) {
            blockedPorts.add(b.port);
            problems.append("Porta ").append(b.label()).append(" bloqueada (").append(b.reason).append(").\n");
        }
        for (Object o : firewall) {
            JsonObject e = (JsonObject) o;
            problems.append("Windows Firewall bloqueou ").append(e.getString("app"))
                    .append(" em ").append(e.getString("when")).append(": ")
                    .append(e.getString("source")).append(" → ").append(e.getString("destination")).append(".\n");
        }
        for (Object o : defender) {
            JsonObject e = (JsonObject) o;
            problems.append("Windows Defender agiu em ").append(e.getString("when"))
                    .append(": ").append(e.getString("threat", "ameaça"))
                    .append(" (").append(e.getString("files")).append(").\n");
        }
        Check c;
        if (problems.length() > 0) {
            // Sem portas barradas e sem firewall, o achado é do Defender sobre arquivos
            // (quarentena): o remédio é restaurar e criar a exceção.
            boolean defenderOnly = blocked.isEmpty() && firewall.isEmpty();
            c = Check.error("security", "Antivírus e firewall")
                    .detail(problems.toString().trim() + "\n" + av)
                    .fix(defenderOnly
                            ? "Restaure os arquivos da quarentena do Defender e crie a exceção para o GPP (Como liberar), ou reinstale."
                            : "O GPP está escutando, mas a conexão não passa: algum antivírus ou firewall está no meio. Peça à TI a exceção descrita em \"Como liberar\".")
                    .code(defenderOnly ? "GPP-S005" : "GPP-S003");
        } else {
            // Only consulted when nothing was found, to tell the user whether the GPP firewall
            // rule exists.
            boolean rule = WindowsProbe.firewallRuleExists(WindowsProbe.FIREWALL_RULE_NAME);
            c = Check.info("security", "Antivírus e firewall")
                    .detail(av + " Portas locais do GPP liberadas. Regra do GPP no firewall: "
                            + (rule ? "criada." : "não encontrada."))
                    .code("GPP-S002");
        }
        // Both outcomes carry the detected products, the blocked ports and the "Como liberar"
        // action.
        return c.put("antivirus", new JsonArray(antivirus))
                .put("blockedPorts", blockedPorts)
                .action("help-antivirus", "Como liberar");
    }

    /** Aponta arquivos da instalação que sumiram da pasta do GPP. */
    private static Check checkIntegrity(InstallIntegrity.Result r) {
        // Returning null removes the item from the report, since group() skips null checks.
        if (!r.checked) return null; // verificação não realizada: nada a mostrar
        if (r.missing.isEmpty()) {
            return Check.ok("files", "Arquivos da instalação").detail("Todos os " + r.total + " arquivos presentes");
        }
        // At most five names are listed; e.g. 8 missing files show the first five followed by " e
        // mais 3".
        int show = Math.min(5, r.missing.size());
        String list = String.join(", ", r.missing.subList(0, show))
                + (r.missing.size() > show ? " e mais " + (r.missing.size() - show) : "");
        return Check.error("files", "Arquivos da instalação")
                .detail(r.missing.size() + " arquivo(s) sumiram da pasta do GPP: " + list + ".")
                .fix("Quase sempre é quarentena do antivírus. Restaure os arquivos e crie a exceção (Como liberar), ou reinstale o GPP.")
                .code("GPP-S004")
                .put("missing", new JsonArray(r.missing))
                .action("help-antivirus", "Como liberar");
    }

    /** Eventos de segurança coletados pelo agente. Indisponível: objeto vazio. */
    private static JsonObject securityEvents() {
        // Runs on the probe pool; an empty object on any failure lets checkSecurity fall back to
        // its default empty arrays.
        try {
            SupportResourceApi api = GppClientRegistry.instance().lookup("SupportResourceApi");
            // The install directory is passed so the agent can look up events concerning the GPP's
            // own files.
            return new JsonObject(api.securityEvents(GppUtils.APP_INSTALL_DIR));
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    /** Inicialização automática pelo registro do Windows ou pela tarefa agendada. */
    private static Check checkAutostart() {
        // Non-Windows systems get a neutral info item, which summary() counts neither as error nor
        // as warning.
        if (!GppUtils.IS_WINDOWS) {
            return Check.info("autostart", "Inicialização automática").detail("Disponível só no Windows");
        }
        boolean registry = GppUtils.isGppUserBootstrapRunCommandAtWinRegistry();
        boolean task = WindowsProbe.scheduledTaskExists(WindowsProbe.USER_TASK_NAME);
        // Either mechanism is enough to count autostart as active.
        if (registry || task) {
            return Check.ok("autostart", "Inicialização automática").detail("Ativa no logon do Windows");
        }
        return Check.warn("autostart", "Inicialização automática")
                .detail("O GPP não está configurado para abrir sozinho. Depois de reiniciar o PC, o WMS não imprime até alguém abrir o GPP.")
                .code("GPP-S001")
                .action("fix-autostart", "Reativar");
    }

    /** Relógio do aparelho mostrado à vista, e comparado com a data HTTP do servidor.
     *  Fora da janela, a etiqueta gerada sai com o horário errado. */
    private static Check checkClock(JsonObject auth, JsonObject wms) {
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        String detail = DATE_TIME.format(now) + " · " + ZONE.getId();
        // The auth server's Date is preferred; the WMS Date is used only when auth gave none, and
        // with neither the clock is shown without comparison.
        Long serverDate = auth.getLong("date", wms.getLong("date"));
        if (serverDate != null) {
            // Positive drift means the local clock is ahead; e.g. a local time 7 minutes past the
            // server's Date exceeds the 5-minute limit and yields "7 min adiantado".
            long drift = System.currentTimeMillis() - serverDate;
            if (Math.abs(drift) > MAX_CLOCK_DRIFT_MS) {
                return Check.warn("clock", "Relógio do computador")
                        .detail(detail)
                        .fix("O relógio está " + elapsed(Math.abs(drift)) + (drift > 0 ? " adiantado" : " atrasado")
                                + ". Acerte a data e a hora do Windows: o horário impresso nas etiquetas sai errado.")
                        .code("GPP-T001");
            }
        }
        return Check.ok("clock", "Relógio do computador").detail(detail);
    }

    private static Check checkPrinter() {
        try {
            PrinterResourceApi api = GppClientRegistry.instance().lookup("PrinterResourceApi");
            // Printer choices are stored per OS user name, so the same name is used to read and to
            // save.
            String user = System.getProperty("user.name");
            PrinterDetail pd = api.get(user);
            if (pd == null) {
                return Check.error("printer", "Impressora")
                        .detail("Nenhuma impressora escolhida para este usuário.")
                        .fix("Escolha a impressora na aba Impressora.")
                        .code("GPP-I001")
                        .action("open-printer", "Escolher impressora");
            }
            // Matches the stored name against the printers currently known to the OS; null means
            // none has that exact name.
            PrinterInfo os = osPrinter(pd.getName());
            if (os == null) {
                logger.info("A impressora '{}' não existe mais no Windows; a escolha foi removida.", pd.getName());
                // This check changes state: the stale choice is cleared before the error is
                // returned, so the next run reports I001 instead of I002.
                api.save(null, user);
                return Check.error("printer", pd.getName())
                        .detail("Essa impressora não existe mais no Windows (foi removida ou renomeada).")
                        .fix("Escolha a impressora de novo na aba Impressora.")
                        .code("GPP-I002")
                        .action("open-printer", "Escolher impressora");
            }
            // Serial gravado em branco ou diferente do atual no Windows: grava o serial atual
            // para a identidade voltar a bater.
            if (!isBlank(os.getSerialNumber()) && !os.getSerialNumber().equals(pd.getSerial())) {
                // Also a write: the stored printer detail gets the OS serial, only when the OS
                // reports a non-blank one that differs from it.
                logger.info("Impressora '{}' trocou de serial: '{}' -> '{}'. Ajustado.", pd.getName(), pd.getSerial(), os.getSerialNumber());
                pd.setSerial(os.getSerialNumber());
                api.save(pd, user);
            }
            // Detail joins the parts with " · ", e.g. "Serial X · pronta · 2 na fila do Windows ·
            // driver M"; serial, queue count and driver appear only when present.
            StringBuilder d = new StringBuilder();
            if (!isBlank(pd.getSerial())) d.append("Serial ").append(pd.getSerial()).append(" · ");
            d.append(os.isAcceptingJobs() ? "pronta" : "não está aceitando impressões");
            if (os.getJobsInQueue() > 0) d.append(" · ").append(os.getJobsInQueue()).append(" na fila do Windows");
            if (!isBlank(os.getModel())) d.append(" · driver ").append(os.getModel());
            // A printer not accepting jobs is a warning, not an error, so summary() does not treat
            // it as stopping printing.
            Check c = os.isAcceptingJobs()
                    ? Check.ok("printer", pd.getName())
                    : Check.warn("printer", pd.getName())
                            .fix("Verifique se a impressora está ligada, com etiqueta e sem erro no painel.")
                            .code("GPP-I003");
            // Both outcomes offer ZPL and EPL test prints, each with the language passed as the
            // action's parameter.
            return c.detail(d.toString())
                    .put("model", labelModel(pd, os))
                    .action("test-print", "Teste ZPL", new JsonObject().put("lang", "zpl"))
                    .action("test-print", "Teste EPL", new JsonObject().put("lang", "epl"));
        } catch (Exception e) {
            // Any failure, including an unreachable agent, ends here with a generic error that
            // asks for the support package.
            logger.error("Diagnóstico: erro ao verificar a impressora", e);
            return Check.error("printer", "Impressora")
                    .detail("Não foi possível ler a impressora configurada.")
                    .fix("Gere o pacote de suporte e envie para a Exemplo Sistemas.")
                    .code("GPP-I004");
        }
    }

    private static Check checkAuth(JsonObject r) {
        // "ok" only says some HTTP response arrived (see probeHttp); "ms" is the round-trip time
        // measured there.
        if (r.getBoolean("ok", false)) {
            return Check.ok("auth", "Autenticação").detail("Respondendo · " + r.getLong("ms") + " ms");
        }
        return Check.error("auth", "Autenticação")
                .detail("Sem conexão com o servidor de autenticação. Sem ele não dá para salvar a configuração.")
                .fix("Verifique a internet, o proxy (aba Proxy) e se o firewall ou o antivírus da empresa liberam o GPP.")
                .code("GPP-N001");
    }

    private static Check checkWms(JsonObject r) {
        // Same reading of the probe result as checkAuth, applied to the WMS host.
        if (r.getBoolean("ok", false)) {
            return Check.ok("wms", "WMS").detail("Respondendo · " + r.getLong("ms") + " ms");
        }
        return Check.error("wms", "WMS")
                .detail("Sem conexão com o WMS. Ao salvar a configuração, a estação não é registrada no WMS.")
                .fix("Verifique a internet e se o firewall da empresa libera o GPP.")
                .code("GPP-N002");
    }

    private static Check checkRemote(boolean brokerReachable) {
        // Reads the remote-printing singleton's live state; the broker reachability comes from the
        // separate TCP probe.
        RemotePrintingService remote = RemotePrintingService.getInstance();
        String topic = remote.getTopic();
        long last = remote.getLastMessageAt();
        // getLastMessageAt of 0 or less is taken as no label received since the GPP opened.
        String lastText = last > 0
                ? "última etiqueta às " + TIME.format(Instant.ofEpochMilli(last).atZone(ZONE)) + " (" + remote.getReceivedCount() + " desde que o GPP abriu)"
                : "nenhuma etiqueta desde que o GPP abriu";
        Check c;
        // Precedence: no topic means not configured yet, and that wins over an unreachable broker,
        // which in turn wins over remote printing being disabled.
        if (topic == null) {
            c = Check.warn("remote", "Impressão remota").detail("Aguardando a configuração do GPP.").code("GPP-R003");
        } else if (!brokerReachable) {
            c = Check.error("remote", "Impressão remota")
                    .detail("Sem conexão com o serviço de impressão remota. Etiquetas mandadas pelo WMS não chegam.")
                    .fix("Verifique a internet e se o firewall da empresa libera o GPP.")
                    .code("GPP-R001");
        } else if (!remote.isEnabled()) {
            c = Check.warn("remote", "Impressão remota").detail("Desativada nesta máquina · " + lastText)
                    .code("GPP-R002")
                    .action("toggle-remote", "Ativar");
        } else {
            c = Check.ok("remote", "Impressão remota").detail("Conectada · " + lastText);
        }
        // Topic and enabled flag are attached to every outcome, including a null topic.
        return c.put("topic", topic).put("enabled", remote.isEnabled());
    }

    private static JsonObject probeAuth() {
        try {
            SupportResourceApi api = GppClientRegistry.instance().lookup("SupportResourceApi");
            // The agent performs the URL check and returns its own JSON, which is expected to use
            // the same ok/ms/date keys that checkAuth and checkClock read.
            return new JsonObject(api.checkUrl(System.getProperty("GRADETI_GACE_URL"), NET_TIMEOUT_MS));
        } catch (Exception e) {
            // When the agent cannot be reached or its call fails, the same URL is probed directly
            // from this process.
            return probeHttp(System.getProperty("GRADETI_GACE_URL"));
        }
    }

    private static JsonObject probeWms() {
        return probeHttp(WmsOperationClient.host());
    }

    private static JsonObject probeHttp(String url) {
        // Starts as not ok; a blank URL returns this object without "ms", and checkAuth or
        // checkWms then report the connection error.
        JsonObject r = new JsonObject().put("ok", false);
        if (isBlank(url)) return r;
        long start = System.currentTimeMillis();
        try {
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(NET_TIMEOUT_MS)).build();
            // The body is discarded because only reachability, status, timing and the Date header
            // are used.
            HttpResponse<Void> resp = client.send(HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofMillis(NET_TIMEOUT_MS)).GET().build(), HttpResponse.BodyHandlers.discarding());
            // Any HTTP status counts as ok, since an answer of any kind proves the server is
            // reachable.
            r.put("ok", true).put("status", resp.statusCode()).put("ms", System.currentTimeMillis() - start);
            // The Date header, converted to epoch milliseconds, is what checkClock compares
            // against the local clock.
            resp.headers().firstValue("date").ifPresent(d -> {
                try {
                    r.put("date", ZonedDateTime.parse(d, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli());
                } catch (Exception ignored) {
                    // cabeçalho Date malformado não derruba a sonda de rede
                }
            });
        } catch (Exception e) {
            // Time until failure is still recorded, so a timeout shows up as about NET_TIMEOUT_MS.
            logger.warn("Diagnóstico: {} não respondeu: {}", url, e.getMessage());
            r.put("ms", System.currentTimeMillis() - start);
        }
        return r;
    }

    /**
     * Checks only that a TCP connection to the broker opens within 3 s; no MQTT exchange happens.
     */
    private static boolean probeBroker() {
        try {
            URI broker = URI.create(RemotePrintingService.getInstance().getMqttAddress());
            try (Socket s = new Socket()) {
                // URI.getPort() returns -1 when the address has no port, so the standard MQTT port
                // 1883 is used in that case.
                s.connect(new InetSocketAddress(broker.getHost(), broker.getPort() > 0 ? broker.getPort() : 1883), 3_000);
                return true;
            }
        } catch (Exception e) {
            // Any failure, including an address that does not parse as a URI, reports the broker
            // as unreachable.
            logger.warn("Diagnóstico: serviço de impressão remota inacessível: {}", e.getMessage());
            return false;
        }
    }

    /** Porta em que o serviço local de impressão WMS→GPP está em escuta. */
    public static int printPort() {
        // Falls back to the official port when the agent cannot be asked, so checkPrintService
        // still probes something.
        try {
            PreferencesResourceApi api = GppClientRegistry.instance().lookup("PreferencesResourceApi");
            return api.get();
        } catch (Exception e) {
            return WMS_PRINT_PORT;
        }
    }

    /** A identidade desta instalação, ou null se o agente não responder. */
    public static InstallationInfo installation() {
        // Null signals "agent unavailable" to both checkConfiguration and installationJson.
        try {
            InstallationResourceApi api = GppClientRegistry.instance().lookup("InstallationResourceApi");
            return api.info();
        } catch (Exception e) {
            return null;
        }
    }

    public static JsonObject installationJson(InstallationInfo info) {
        // These fields come from this process and the OS, so they are present even when the agent
        // did not answer.
        JsonObject j = new JsonObject()
                .put("version", GppConstants.displayVersion())
                .put("windowsUser", System.getProperty("user.name"))
                .put("hostname", hostname())
                .put("os", System.getProperty("os.name") + " " + System.getProperty("os.version"))
                .put("java", System.getProperty("java.version"))
                .put("installDir", GppUtils.APP_INSTALL_DIR);
        // Installation fields are added only when the agent answered; tenant shows the tenant
        // name, or the id when the name is blank.
        if (info != null) {
            j.put("tenantId", info.getTenantId())
                    .put("tenant", !isBlank(info.getTenantName()) ? info.getTenantName() : info.getTenantId())
                    .put("installId", info.getInstallId())
                    .put("station", info.getUnit() != null ? info.getUnit().getExternalId() : null);
        }
        return j;
    }

    /** Modelo sem o prefixo "ZDesigner" e limitado a 16 caracteres, para caber no bloco da etiqueta de teste. */
    public static String labelModel(PrinterDetail pd, PrinterInfo os) {
        // The model stored with the printer choice is preferred; the OS driver model is used only
        // when the stored one is missing or blank.
        String model = pd.getModel() != null && !isBlank(pd.getModel().getModel()) ? pd.getModel().getModel()
                : (os != null ? os.getModel() : null);
        if (model == null) return null;
        // Every occurrence of the prefix is removed and the result trimmed, then cut to the first
        // 16 characters if longer.
        model = model.replace("ZDesigner", "").trim();
        return model.length() > 16 ? model.substring(0, 16) : model;
    }

    public static PrinterInfo osPrinter(String name) {
        // The list may be null; the name match below is exact and case-sensitive.
        List<PrinterInfo> printers = PrinterProxyService.printers(false);
        if (printers != null) {
            for (PrinterInfo p : printers) {
                if (p.getName().equals(name)) return p;
            }
        }
        return null;
    }

    /**
     * The text becomes the note of the "connections" group; null on failure leaves the note empty.
     */
    private static String proxyNote() {
        try {
            ProxyOptionsResourceApi api = GppClientRegistry.instance().lookup("ProxyOptionsResourceApi");
            ProxyOptions p = api.get();
            if (p == null || isBlank(p.getHost())) return "proxy: nenhum";
            return "proxy: " + p.getHost() + (p.getPort() != null ? ":" + p.getPort() : "");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null checks are skipped, which is how checkConfiguration and checkIntegrity hide themselves
     * when there is nothing to report.
     */
    private static JsonObject group(String id, String title, String note, Check... checks) {
        JsonArray items = new JsonArray();
        for (Check c : checks) {
            if (c != null) items.add(c.toJson());
        }
        return new JsonObject().put("id", id).put("title", title).put("note", note).put("checks", items);
    }

    /**
     * Counts errors and warnings over every check in the report and decides separately whether
     * local and remote printing are stopped.
     */
    private static JsonObject summary(Check config, Check printService, Check printer, JsonArray groups) {
        int errors = 0;
        int warnings = 0;
        String remoteStatus = Check.OK;
        for (Object g : groups) {
            for (Object c : ((JsonObject) g).getJsonArray("checks")) {
                JsonObject check = (JsonObject) c;
                String status = check.getString("status");
                if (Check.ERROR.equals(status)) errors++;
                else if (Check.WARN.equals(status)) warnings++;
                // Remembers the status of the remote-printing item; it stays OK if no such item is
                // present.
                if ("remote".equals(check.getString("id"))) remoteStatus = status;
            }
        }

        // Missing configuration or a printer error stops both kinds of printing, whatever the
        // other checks say.
        boolean blocked = config != null || Check.ERROR.equals(printer.status());
        boolean localStopped = blocked || Check.ERROR.equals(printService.status());
        // Remote printing counts as stopped on any non-OK remote status, so a warning such as
        // "disabled" or "waiting for configuration" also counts.
        boolean remoteStopped = blocked || !Check.OK.equals(remoteStatus);

        String message;
        // E.g. configuration done, printer OK, print service in error and remote OK: localStopped
        // is true and remoteStopped false, giving the third message.
        if (!localStopped && !remoteStopped) {
            message = "A impressão pelo WMS e a impressão remota estão funcionando.";
        } else if (localStopped && remoteStopped) {
            message = "A impressão pelo WMS e a impressão remota estão paradas nesta máquina.";
        } else if (localStopped) {
            message = "A impressão pelo WMS nesta máquina está parada. A impressão remota funciona.";
        } else {
            message = "A impressão remota está parada. A impressão pelo WMS nesta máquina funciona.";
        }

        // The title counts warnings and errors together, while the overall status is the worst
        // one: any error beats any warning.
        int problems = errors + warnings;
        String title = problems == 0 ? "Tudo certo"
                : problems == 1 ? "1 item precisa de atenção"
                : problems + " itens precisam de atenção";
        return new JsonObject()
                .put("status", errors > 0 ? Check.ERROR : warnings > 0 ? Check.WARN : Check.OK)
                .put("title", title)
                .put("message", message)
                .put("errors", errors).put("warnings", warnings);
    }

    /**
     * Negative values are clamped to 0; e.g. 125 minutes gives "2 h 5 min", and 3000 minutes (50
     * h) gives "2 dias", since days start at 48 hours.
     */
    private static String elapsed(long ms) {
        long minutes = Math.max(0, ms / 60_000);
        if (minutes < 60) return minutes + " min";
        long hours = minutes / 60;
        if (hours < 48) return hours + " h " + (minutes % 60) + " min";
        return (hours / 24) + " dias";
    }

    /**
     * If local name resolution fails, the Windows COMPUTERNAME variable is used, which may be null
     * on other systems.
     */
    private static String hostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return System.getenv("COMPUTERNAME");
        }
    }

    /**
     * Whitespace-only strings count as blank, the same as null or empty.
     */
    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
