/*
 * Dispatches the health-screen button actions to Windows-only tools, each returning a JSON object
 * with success and message, and some also with reload or restartHint. Restarting services, fixing
 * the firewall and fixing autostart all go through WindowsProbe.runElevatedCmd, whose boolean
 * alone decides success. Opening folders and killing a process go through other WindowsProbe
 * calls.
 */
package br.com.ixvarix.printerproxy.user.diagnostics;

import br.com.ixvarix.printerproxy.util.GppUtils;

import io.vertx.core.json.JsonObject;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As ferramentas do suporte, acionadas pelos botões da tela de saúde.
 */
public final class SupportActions {

  private static final Logger logger = LoggerFactory.getLogger(SupportActions.class);

  /**
   * Código de saída usado para pedir ao wrapper que reinicie o gpp-user.
   */
  static final int RESTART_EXIT_CODE = 75;

  private SupportActions() {
  }

  public static JsonObject run(final String action, final JsonObject params) {
    logger.info("Ferramenta do suporte: {} {}", action, params);
    // This check comes before the switch, so on other systems even unknown actions get this
    // message.
    if (!GppUtils.IS_WINDOWS) {
      return result(false, "Disponível só no Windows.");
    }
    // A null action throws NullPointerException in the switch. params must be non-null for
    // open-folder and kill-process.
    switch (action) {
      case "restart-services":
        return restartServices();
      case "fix-firewall":
        return fixFirewall();
      case "fix-autostart":
        return fixAutostart();
      case "open-logs":
        WindowsProbe.openFolder(new File(GppUtils.APP_WORK_DIR, "logs").getAbsolutePath());
        return result(true, "Pasta de logs aberta.");
      case "open-folder":
        // Abre a pasta que contém o caminho informado.
        WindowsProbe.openFolder(new File(params.getString("path", GppUtils.APP_WORK_DIR)).getParent());
        return result(true, "Pasta aberta.");
      case "kill-process":
        return killProcess(params.getInteger("pid", -1), params.getString("name", ""));
      default:
        return result(false, "Ação desconhecida: " + action);
    }
  }

  private static JsonObject restartServices() {
    // Reinicia o serviço do agente com elevação; o gpp-user se reinicia saindo com RESTART_EXIT_CODE.
    final String svc = WindowsProbe.AGENT_SERVICE_NAME;
    // With cmd's "&", net start runs even when net stop fails, so a stopped service still gets
    // started.
    final boolean agent = WindowsProbe.runElevatedCmd(
      "net stop " + svc + " & net start " + svc);
    if (!agent) {
      return result(false, "O serviço do agente não foi reiniciado. Confirme a janela de administrador do Windows.");
    }
    // gpp-user restarts itself only after the agent restart succeeded, and only after this
    // response has been built.
    restartSelf();
    return result(true, "Serviços reiniciados. A tela recarrega em alguns segundos.").put("reload", true);
  }

  private static void restartSelf() {
    // Interruption only cuts the delay short; the exit still happens.
    final Thread t = new Thread(() -> {
      try {
        Thread.sleep(1500); // dá tempo da resposta HTTP descer antes do processo cair
      } catch (InterruptedException ignored) {
      }
      logger.warn("Reiniciando o gpp-user a pedido das ferramentas do suporte.");
      System.exit(RESTART_EXIT_CODE);
    });
    // Marked daemon so that this thread does not hold the JVM open if it is shutting down by other
    // means.
    t.setDaemon(true);
    t.start();
  }

  private static JsonObject fixFirewall() {
    final String rule = WindowsProbe.FIREWALL_RULE_NAME;
    final String javaw = GppUtils.JAVAW_LOCATION_INSIDE_INSTALL_DIR + ".exe";
    // Recria a regra, restrita ao loopback.
    final boolean ok = WindowsProbe.runElevatedCmd(
      "netsh advfirewall firewall delete rule name=\"" + rule + "\" >nul 2>&1 & " +
        "netsh advfirewall firewall add rule name=\"" + rule + "\" dir=in action=allow program=\"" + javaw +
        "\" remoteip=127.0.0.1 enable=yes");
    return ok ? result(true, "Regra do firewall recriada.")
      : result(false, "A regra do firewall não foi criada. Confirme a janela de administrador do Windows.");
  }

  private static JsonObject fixAutostart() {
    // Recria a entrada Run do HKLM e a tarefa do Agendador com o comando do gpp-user.
    final String cmd = GppUtils.COMMAND_TO_RUN_GPP_USER_APP.replace("\"", "\\\"");
    final String task = WindowsProbe.USER_TASK_NAME;
    final boolean ok = WindowsProbe.runElevatedCmd(
      "reg add \"HKLM\\" + GppUtils.WINDOWS_RUN_REGISTRY_KEY_LOCATION + "\" /v " + task + " /t REG_SZ /d \"" + cmd + "\" /f & " +
        "schtasks /create /tn \"" + task + "\" /tr \"" + cmd + "\" /sc onlogon /rl highest /f");
    return ok ? result(true, "Inicialização automática reativada.")
      : result(false, "A inicialização automática não foi reativada. Confirme a janela de administrador do Windows.");
  }

  private static JsonObject killProcess(final int pid, final String name) {
    // A missing pid defaults to -1 and is rejected here, as is this process's own pid, so the tool
    // can never end gpp-user itself.
    if (pid <= 0 || pid == ProcessHandle.current().pid()) {
      return result(false, "Processo inválido.");
    }
    final boolean ok = WindowsProbe.killProcess(pid);
    // restartHint tells the screen that a restart may now take the freed port.
    return ok ? result(true, name + " encerrado. A porta foi liberada.").put("restartHint", true)
      : result(false, "Não foi possível encerrar " + name + ".");
  }

  private static JsonObject result(final boolean success, final String message) {
    return new JsonObject().put("success", success).put("message", message);
  }

}
