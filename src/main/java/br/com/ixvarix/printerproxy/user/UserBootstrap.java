/*
 * Starts the user-side agent. A static block points Log4j at the bundled user configuration before
 * main runs. main then takes fixed steps in order: shutdown hook, banner, network settings, the
 * stop-file watcher, the Vert.x services, and last the connection to the local agent registry. If
 * that connection fails, startup still finishes and a daemon thread keeps retrying. Any other
 * exception during startup is logged and ends the process with status -1, while a stop file
 * created in the work directory ends it with status 0.
 */
package br.com.ixvarix.printerproxy.user;

import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.GppException;
import br.com.ixvarix.printerproxy.VertxExceptions;
import br.com.ixvarix.printerproxy.WorkDirMigration;
import br.com.ixvarix.printerproxy.user.backend.DiagnosticsVert;
import br.com.ixvarix.printerproxy.user.backend.GppClientRegistry;
import br.com.ixvarix.printerproxy.user.backend.UIServerBoostrapVertx;
import br.com.ixvarix.printerproxy.user.backend.UInstallationResourceVert;
import br.com.ixvarix.printerproxy.user.backend.UPreferencesResourceVert;
import br.com.ixvarix.printerproxy.user.backend.UPrinterResourceVert;
import br.com.ixvarix.printerproxy.user.backend.UProxyOptionsResourceVert;
import br.com.ixvarix.printerproxy.user.backend.WsReceiverVertx;
import br.com.ixvarix.printerproxy.user.printing.PrintingApiVert;
import br.com.ixvarix.printerproxy.util.GppUtils;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.security.Security;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe de partida do agente de usuário do GPP.<br>
 */

public class UserBootstrap {

  /**
   * Assigned in main, not at declaration, so it is null until main runs and every helper below
   * depends on main having started first.
   */
  private static Logger log;
  /**
   * Becomes true only when main starts.
   */
  public static boolean isBootstrapIndeed = false;
  public static String installationId;


  static {
    // Runs when the class loads, before main, so every logger obtained afterwards uses the user
    // configuration.
    LoggerContext context = (LoggerContext) LogManager.getContext(false);
    try {
      context.setConfigLocation(UserBootstrap.class.getResource("/log4j2-user.xml").toURI());
    } catch (URISyntaxException e) {
      LoggerFactory.getLogger("USER_BOOTSTRAP")
          .error("Erro ao recuperar log4j2-user.xml", e);
      // Rethrowing as an Error makes class initialization fail, so the agent cannot start with a
      // missing or broken configuration location.
      throw new Error("Não foi possível recuperar o arquivo log4j2-user.xml", e);
    }
  }

  /**
   * Name of the stop file; creating or modifying it in the work directory shuts the process down.
   */
  private static final String KYSMF = ".KYSMF";
  private static Thread tWatcher;

  public static void main(String[] args) {
    isBootstrapIndeed = true;
    UserBootstrap.log = LoggerFactory.getLogger(UserBootstrap.class);

    log.info("Iniciando...");

    if (WorkDirMigration.lastNote() != null) {
      log.info(WorkDirMigration.lastNote());
    }

    try {
      // Registered first so the hook also runs on every later System.exit, including the -1 exits
      // below.
      addShutdownHook();
      splash();

      setupNetwork();

      setupKYSMFMonitor();

      setupPrintingService();


      try {
        // Failing to reach the agent is not fatal: the services deployed above keep running and
        // the connection is retried in the background.
        setupAgentEndpoint();
      } catch (Exception e) {
        log.error("Erro ao conectar com gpp-agent. Continuarei tentando.", e);
        Thread t = new Thread(() -> {
          boolean conectei = false;
          // Sleep comes before each attempt, so the first retry happens 15 seconds after the
          // failure, then every 15 seconds until one succeeds.
          long intervalo = 15_000;

          while (!conectei) {
            try {
              Thread.sleep(intervalo);
            } catch (Exception e1) {
              // An interrupt during the sleep ends the retries for good.
              log.warn("Saindo devido a {}", e1);
              return;
            }
            log.info("Tentando conexão com gpp-agent...");

            try {
              setupAgentEndpoint();
              conectei = true;
              log.info("GPP-AGENT CONECTADO!");
            } catch (Exception e2) {
              log.error("Ainda não consegui conectar com o gpp-agent. Motivo: {}", e2.getMessage());
            }
          }
        });

        // Daemon, so this retry loop by itself never keeps the JVM from exiting.
        t.setDaemon(true);
        t.start();
      }

      log.info("Iniciado.");

    } catch (GppException jae) {
      log.error("Erro durante a iniciação do GppUserAgent", jae);
      System.exit(-1);
    } catch (Exception e) {
      log.error("Erro não identificado durante a iniciação do GppUserAgent. Detalhes no stacktrace.", e);
      System.exit(-1);
    }


  }

    /**
     * A stop file left over from an earlier run is deleted first. The watcher only reports events
     * after registration, so an old file would otherwise just sit there.
     */
    private static void setupKYSMFMonitor() {
    Path p = Paths.get(GppUtils.APP_WORK_DIR, KYSMF);
    try {
      if (Files.deleteIfExists(p)) {
        log.warn("Encontrei o arquivo {} durante startup. Removido e ignorado.", KYSMF);
      }
    } catch (IOException e) {
      log.error("Erro ao verificar existência do arquivo {}", KYSMF, e);
    }

    try {
      final Path pRoot = Paths.get(GppUtils.APP_WORK_DIR);
      // Only the key is kept; the watch service is reached through it by pollEvents and reset.
      final WatchKey wk = pRoot.register(pRoot.getFileSystem().newWatchService(),
                                        StandardWatchEventKinds.ENTRY_CREATE,
                                        StandardWatchEventKinds.ENTRY_MODIFY);

      tWatcher = new Thread(new Runnable() {
        @Override
        public void run() {
          while (wk.isValid()) {
            // pollEvents does not block, so the loop checks roughly every 5 seconds, and a stop
            // request is noticed within about that delay.
            List<WatchEvent<?>> events = wk.pollEvents();
            // Resetting right after draining re-arms the key, so events that arrive while this
            // batch is handled wait for the next round.
            wk.reset();

            events.forEach(we -> {
              Path path = (Path) we.context();
              // Path.endsWith compares whole name elements, so only a file named exactly .KYSMF
              // matches; a file named x.KYSMF does not.
              if (path.endsWith(KYSMF)) {
                log.warn("Fui solicitado a encerrar a aplicação (KYSMF). Finalizando.");

                try {
                   // o contexto do evento é relativo ao diretório observado
                   pRoot.resolve(path).toFile().delete();
                } catch (Exception ex) {
                  log.warn("Não consegui remover o arquivo {}", path, ex);
                }

                // Exiting with status 0 runs the shutdown hook registered in main.
                System.exit(0);
              }
            });

            try {
              Thread.sleep(5_000);
            } catch (InterruptedException ie) {
              break;
            }
          }
        }
      });

      tWatcher.start();
    } catch (Exception e) {
      log.error("Erro ao configurar KYSMF monitor.", e);
    }
  }

  private static void setupPrintingService() {
    log.info("Setup Services");

    String cacheDir = System.getProperty("gpp.work") + File.separator + ".vertx";
    log.debug("Vertx cache dir em '{}'.", cacheDir);

    // Set before the Vert.x instance is created below, because the cache directory base is read
    // when that instance is built.
    System.setProperty("vertx.cacheDirBase", cacheDir);

    DeploymentOptions opts = new DeploymentOptions();

    //
    // Deploy do servidor de cadastro no eventbus, configurações do serviço de impressão e web server.
    //
    Vertx vertx = Vertx.vertx(new VertxOptions().setEventLoopPoolSize(2).setWorkerPoolSize(2));

    VertxExceptions.instance().setVertx(vertx);

    int workers = 1;
    // A worker copy of the default options with one instance, so the handlers of the verticle
    // deployed with it run on a worker thread, not the event loop.
    DeploymentOptions workerOpts = new DeploymentOptions(opts)
                                        .setWorker(true)
                                        .setInstances(workers);

    // Deployed with no completion handler, so a failure here is not logged by this method.
    vertx.deployVerticle(WsReceiverVertx.class.getName());

    vertx.deployVerticle(UInstallationResourceVert.class.getName(), workerOpts);

    vertx.deployVerticle(UPreferencesResourceVert.class.getName(), opts);

    vertx.deployVerticle(UProxyOptionsResourceVert.class.getName(), opts);

    vertx.deployVerticle(DiagnosticsVert.class.getName(), opts);

    // PrintingApiVert is deployed from this completion handler, so it starts only after
    // UPrinterResourceVert's deployment has finished.
    vertx.deployVerticle(UPrinterResourceVert.class.getName(), opts, deployed -> {

      // Deploy do servidor de impressão
      vertx.deployVerticle(new PrintingApiVert(), opts, printing -> {
        if (printing.failed()) {
          log.error("Erro ao iniciar PrintingService", printing.cause());
          // Closing Vert.x undeploys every verticle, but the process keeps running.
          vertx.close();
        }
      });
    });

    vertx.deployVerticle(new UIServerBoostrapVertx(), opts, deployed -> {
      if (deployed.failed()) {
        log.error("Erro ao iniciar backend", deployed.cause());
        vertx.close();

        // Only a BindException, such as a port already in use, exits with -1; other backend
        // failures close Vert.x and leave the process alive.
        if (deployed.cause() instanceof BindException) {
          System.exit(-1);
        }
      }
    });
  }



  /**
   * Every failure comes out as a GppException with RMI_SEM_CONEXAO, which main and the retry
   * thread use to decide whether to retry.
   */
  private static void setupAgentEndpoint() {
    log.info("Setup Agent endpoint");
    try {
      if (!GppClientRegistry.instance().init()) {
        throw new GppException(UserError.RMI_SEM_CONEXAO);
      }
    } catch (GppException ge) {
      // Rethrown as-is so a GppException from init is not wrapped a second time.
      throw ge;
    } catch (Exception e) {
      throw new GppException(UserError.RMI_SEM_CONEXAO, e);
    }
  }

  private static void setupNetwork() {
    log.info("Setup network");
    // A TTL of 0 turns off JVM caching of successful and failed DNS lookups. It is set both as a
    // system property and as a security property.
    System.setProperty("networkaddress.cache.ttl" , "0");
    System.setProperty("networkaddress.cache.negative.ttl" , "0");
    Security.setProperty("networkaddress.cache.ttl" , "0");
    Security.setProperty("networkaddress.cache.negative.ttl" , "0");
    System.setProperty("http.agent", "Mozilla/5.0 GTIPrinterProxy/" + GppConstants.APP_VERSION);
    // A global switch that affects every HttpURLConnection created later in the JVM.
    HttpURLConnection.setFollowRedirects(true);
  }

  private static void addShutdownHook() {
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      @Override
      public void run() {
        log.warn("Serviço finalizado graciosamente.");
      }
    }));
  }

  private static void splash() {
    log.info(new StringBuilder()
      .append("\n#\n")
      .append("# ").append(GppConstants.APP_NAME).append(" v").append(GppConstants.APP_VERSION).append("\n")
      .append("# [").append(GppConstants.APP_BUILD_DATE).append("]\n")
      .append("# JAVA_HOME=").append(System.getProperty("java.home")).append("\n")
      .append("# ")
      .toString());
  }
}
