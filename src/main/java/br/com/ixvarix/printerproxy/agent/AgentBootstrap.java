/*
 * Starts the agent process. A static initializer resolves and creates the work directory,
 * publishes it as the gpp.work system property, and points Log4j2 at log4j2-agent.xml before any
 * logger exists. main then runs the setup steps in a fixed order. The RMI endpoint must start
 * before the user APIs are registered, because registrarApis throws RMI_OFF while no registry
 * exists. Any failure is logged and ends the process with status -1, and the shutdown hook then
 * cancels the timer and stops the database.
 */
package br.com.ixvarix.printerproxy.agent;

import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.GppException;
import br.com.ixvarix.printerproxy.WorkDirMigration;
import br.com.ixvarix.printerproxy.agent.api.AgentStateValue;
import br.com.ixvarix.printerproxy.agent.db.Database;
import br.com.ixvarix.printerproxy.agent.net.ProxyConfigurator;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.security.Security;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bootstrap do GPP-Agent.
 * <p>
 * O work dir ({@link WorkDirMigration}) é resolvido no bloco estático ANTES
 * da configuração do Log4j2 e do primeiro logger.
 */
public class AgentBootstrap {

  /**
   * Assigned only in main, after the static block has configured Log4j2; the shutdown hook also
   * reads it.
   */
  private static Logger logger;

  public static final String APP_WORK_DIR;

  static {
    System.out.println("Preparando para iniciar GPP-Agent");

    // resolve o work dir ANTES do primeiro logger abrir seu arquivo de log
    Path p = WorkDirMigration.workDir(System.getProperty("user.home"));
    APP_WORK_DIR = p.toString();
    File pasta = p.toFile();
    if (!pasta.exists()) {
      pasta.mkdirs();
    }
    System.setProperty("gpp.work", APP_WORK_DIR);

    LoggerContext context = (LoggerContext) LogManager.getContext(false);
    try {
      // A URISyntaxException becomes an Error, so class initialization fails and main never runs.
      context.setConfigLocation(AgentBootstrap.class.getResource("/log4j2-agent.xml").toURI());
    } catch (URISyntaxException e) {
      LoggerFactory.getLogger("AGENT_BOOTSTRAP").error("Erro ao recuperar log4j2-agent.xml", e);
      throw new Error("Não foi possível recuperar o arquivo log4j2-agent.xml", e);
    }
  }

  public static void main(String[] args) {
    // -version: imprime a versão e sai sem realizar nenhuma configuração
    if (args != null && args.length > 0 && "-version".equals(args[0])) {
      System.out.println("GPP Agente - GPP " + GppConstants.APP_VERSION);
      System.exit(0);
    }
    logger = LoggerFactory.getLogger(AgentBootstrap.class);
    logger.info("Iniciando...");
    if (WorkDirMigration.lastNote() != null) {
      logger.info(WorkDirMigration.lastNote());
    }
    GppAgentContext.instance().changeState(AgentStateValue.INICIANDO);
    try {
      // Registered first so that the System.exit(-1) calls below still trigger the timer and
      // database cleanup.
      addShutdownHook();
      splash();
      // Must precede setupUserApi, which binds into the registry created here.
      setupAgentEndpoint();
      setupDatabase();
      setupNetwork();
      setupUserApi();

      GppAgentContext.instance().changeState(AgentStateValue.PRONTO);
      logger.info("Iniciada versão ***UNIVERSAL***.");
    } catch (GppException e) {
      logger.error("Erro durante a iniciação do GppAgent", e);
      // System.exit runs the shutdown hook registered above, so partially started services are
      // still stopped.
      System.exit(-1);
    } catch (Exception e) {
      logger.error("Erro não identificado durante a iniciação do GppAgent. Detalhes no stacktrace.", e);
      System.exit(-1);
    }
  }

  private static void setupDatabase() {
    logger.info("Iniciando banco de dados");
    Database.getInstance().start(null, null);
  }

  private static void setupAgentEndpoint() {
    logger.info("Setup Agent endpoint");
    try {
      GppAgentRegistry.instance().start();
    } catch (GppException e) {
      throw e;
    } catch (Exception e) {
      throw new GppException(AgentError.RMI_ERROR, e);
    }
  }

  private static void setupUserApi() throws Exception {
    logger.info("Setup UserApp API");
    GppAgentRegistry.instance().registrarApis();
  }

  private static void setupNetwork() {
    logger.info("Setup network");
    // fixa não "cachear" resolução de DNS
    System.setProperty("networkaddress.cache.ttl", "0");
    System.setProperty("networkaddress.cache.negative.ttl", "0");
    // Both the system properties and the java.security properties are set to zero for positive and
    // negative lookups.
    Security.setProperty("networkaddress.cache.ttl", "0");
    Security.setProperty("networkaddress.cache.negative.ttl", "0");

    // configura proxy HTTP do Agent
    new ProxyConfigurator().configure();

    System.setProperty("http.agent", "Mozilla/5.0 GTIPrinterProxy/" + GppConstants.APP_VERSION);
    // Changes the JVM-wide default, so every HttpURLConnection created afterwards follows
    // redirects.
    HttpURLConnection.setFollowRedirects(true);
  }

  private static void addShutdownHook() {
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      @Override
      public void run() {
        // Each stop is in its own try, so a failure cancelling the timer does not prevent the
        // database from stopping.
        try {
          TimerService.instance().cancel();
        } catch (Exception e) {
          // não conseguiu parar, desiste
        }
        try {
          Database.getInstance().stop();
        } catch (Exception e) {
          // não conseguiu parar, desiste
        }
        // Logged even when one or both stops failed, since their exceptions are swallowed.
        logger.warn("Serviço finalizado graciosamente.");
      }
    }));
  }

  private static void splash() {
    // The leading newline keeps the banner's first line separate from the log line's prefix.
    logger.info(new StringBuilder().append("\n#\n") //
        .append("# ").append(GppConstants.APP_NAME).append(" v").append(GppConstants.APP_VERSION).append("\n") //
        .append("# [").append(GppConstants.APP_BUILD_DATE).append("]\n") //
        .append("#\n") //
        .append("# ").append(GppConstants.APP_COPYRIGHT).append("\n") //
        .append("# ").append(GppConstants.APP_SITE).append("\n") //
        .append("#\n") //
        .append("# JAVA_HOME=").append(System.getProperty("java.home")).append("\n") //
        .append("#\n") //
        .append("# ").toString());
  }
}
