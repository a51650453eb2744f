/*
 * Shows a local diagnostic web page in a WebView window and allows only one running instance
 * through AppLocker. When a page load fails, it swaps in a page built from a bundled HTML template
 * and triggers the user bootstrap once. It then reloads the URL after a pause, and later failures
 * show an error variant of the template. The count field ties these steps together across
 * failures.
 */
package br.com.ixvarix.printerproxy.user.gui;

import br.com.ixvarix.printerproxy.user.AppLocker;
import br.com.ixvarix.printerproxy.util.GppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserGUI extends Application {

  private static final Logger LOG = LoggerFactory.getLogger(UserGUI.class);
  /**
   * Loaded when the window opens and again after each failure pause.
   */
  private static String url = "http://127.0.0.1:7000/#/diagnostic";

  /**
   * Placeholder in the template that is replaced by the status message.
   */
  private static final String INIT_STATUS = "$INIT_STATUS";
  /**
   * Template HTML, read once when the class loads.
   */
  private static StringBuilder fHome;
  static {
    try {
      InputStream page = UserGUI.class.getResourceAsStream("/www/fhome.html");
      BufferedReader in = new BufferedReader(new InputStreamReader(page, StandardCharsets.UTF_8));
      fHome = new StringBuilder();
      // Appends lines with no separator between them, so the template is stored as a single line.
      while (in.ready())
        fHome.append(in.readLine());
      in.close();
    }
    catch (Exception e) {
      // Used when the resource cannot be read, for example a missing file giving a null stream.
      // This text has no placeholders, so the later replace calls leave it unchanged.
      fHome = new StringBuilder("Contatar suporte da Exemplo Sistemas.");
    }
  }

  private static String waitingPage;
  private static String waitingPageSevere;
  /**
   * Set to true only in main.
   */
  public static boolean isGUIIndeed = false;

  /**
   * Increased only by correctInitialization, which only runs while count is 0, so the value is 0
   * or 1.
   */
  private int count = 0;

  public void start(Stage primaryStage) {
    try {
      // A false result means another instance holds the lock, so this one exits without showing a
      // window.
      if (!AppLocker.instance().tryLock()) {
        LOG.debug("App já em execução.");
        Platform.exit();
        return;
      }
    }
    catch (IOException e) {
      e.printStackTrace();
      Platform.exit();
      return;
    }

    primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
      public void handle(WindowEvent arg0) {
        try {
          // Releases the single-instance lock so the app can be started again.
          AppLocker.instance().unlock();
          System.out.println("Closing GUI");
        }
        catch (Exception ex) {
          System.out.print("Erro ao fechar GUI: " + ex.getMessage());
        }
      }
    });

    primaryStage.getIcons().add(new Image(UserGUI.class.getResourceAsStream("/letwe.png")));
    WebView view = new WebView();
    WebEngine engine = view.getEngine();

    engine
        .getLoadWorker()
        .stateProperty()
        .addListener((observable, oldValue, newValue) -> {
          // Both pages are rebuilt from the template on every load-state change, not only on
          // failure.
          waitingPage = fHome.toString().replace(INIT_STATUS, "Realizando correção no serviço de impressão...").replace("$BACKGROUND_COLOR", "bg-green");
          waitingPageSevere = fHome.toString().replace(INIT_STATUS, "Falha na correção no serviço de impressão. Favor reexecutar este aplicativo <u>como administrador</u>.").replace("$BACKGROUND_COLOR", "bg-red");

          if (oldValue == Worker.State.RUNNING && newValue == Worker.State.FAILED) {
            System.out.println("[WARN] Trocou estado de Running para Failed.");
            // First failure: show the waiting page and run the bootstrap. Every later failure
            // shows the error page instead.
            if (count == 0) {
              engine.loadContent(waitingPage);
              correctInitialization();
            }
            else
              engine.loadContent(waitingPageSevere);

            // correctInitialization runs before this line on the first failure, so count is
            // already 1 here and the reload waits 10 s.
            PauseTransition pause = new PauseTransition(Duration.seconds(count == 1 ? 10 : 1));
            pause.setOnFinished(evt -> {
              LOG.warn("[WARN] Tentando reload na seguinte URL [{}].", url);
              view.getEngine().load(url);
            });
            pause.play();
          }
        });

    LOG.debug("Tentando load na seguinte URL [{}].", url);
    view.getEngine().load(url);
    StackPane root = new StackPane();
    root.getChildren().add(view);
    Scene scene = new Scene(root, 800, 680);

    primaryStage.setTitle("GTI Printer Proxy - Exemplo Sistemas");
    primaryStage.setScene(scene);
    primaryStage.setFullScreen(false);
    primaryStage.setResizable(false);
    primaryStage.show();
  }

  /**
   * Runs the bootstrap, then marks it as done so later failures do not run it again.
   */
  private void correctInitialization() {
    GppUtils.runGppUserBootstrap();
    count++;
  }

  public static void main(String[] args) throws IOException {
    isGUIIndeed = true;
    GppUtils.correctAutomaticInitializationGppUserBootstrapJustInCase();
    // Set before launch so it is in place before the WebView makes any HTTP request.
    System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    launch(args);
  }
}
