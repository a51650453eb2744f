package br.com.ixvarix.printerproxy.user.diagnostics;

import br.com.ixvarix.printerproxy.util.GppUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilitários para diagnóstico no Windows: executar comandos nativos com
 * charset correto, consultar serviços/tarefas/regras de firewall,
 * identificar quem segura uma porta e inspecionar produtos de antivírus.
 */
public final class WindowsProbe {

  /**
   * Sentinel exit code -1 means the command timed out or could not be started; its output is then
   * empty, so ok() is false.
   */
  private static final Logger logger = LoggerFactory.getLogger(WindowsProbe.class);

  /** Nome do serviço do agente. */
  public static final String AGENT_SERVICE_NAME = "LetweInnovation-GppAgent";

  /** Tarefa agendada de inicialização do UserGUI. */
  public static final String USER_TASK_NAME = "GPPUserAgent";

  /** Nome da regra de firewall. */
  public static final String FIREWALL_RULE_NAME = "GTI Printer Proxy";

  private static final long DEFAULT_TIMEOUT_MS = 8000L;

  private WindowsProbe() {
  }

  /** Saída consolidada de um comando. */
  public static final class Result {
    public final int exitCode;
    public final String output;

    Result(int exitCode, String output) {
      this.exitCode = exitCode;
      this.output = output;
    }

    public boolean ok() {
      return exitCode == 0;
    }
  }

  /** Processo dono de um socket (PID + imagem). */
  public static final class PortOwner {
    public final int pid;
    public final String name;

    PortOwner(int pid, String name) {
      this.pid = pid;
      this.name = name;
    }
  }

  /**
   * Executa um comando e captura stdout+stderr com timeout. A saída é decodificada
   * pelo charset do console do Windows (CP850 evita acentos quebrados).
   */
  public static Result run(long timeoutMs, String... cmd) {
    return run(timeoutMs, consoleCharset(), cmd);
  }

  /** Variante com charset explícito (PowerShell sempre emite UTF-8). */
  private static Result run(long timeoutMs, Charset charset, String... cmd) {
    Process proc = null;
    try {
      // stderr is merged into stdout so one reader thread can drain both and the output keeps its
      // order.
      proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      // Drena a saída em paralelo: evita deadlock de pipe cheio.
      Process p = proc;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Thread reader = new Thread(() -> {
        try (InputStream in = p.getInputStream()) {
          in.transferTo(out);
        } catch (Exception ignored) {
        }
      });
      // A daemon thread, so a reader stuck on a child that never closes its pipe cannot keep the
      // JVM alive.
      reader.setDaemon(true);
      reader.start();
      // On timeout the child is killed and its partial output is dropped: the caller gets exit -1
      // and an empty string.
      if (!proc.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
        proc.destroyForcibly();
        logger.warn("Comando excedeu {} ms: {}", timeoutMs, Arrays.toString(cmd));
        return new Result(-1, "");
      }
      // After the child exits, the reader gets up to 1 s to copy the remaining bytes into the
      // buffer before it is decoded.
      reader.join(1000);
      return new Result(proc.exitValue(), out.toString(charset));
    } catch (Exception e) {
      logger.warn("Erro ao executar {}: {}", Arrays.toString(cmd), e.getMessage());
      if (proc != null) {
        proc.destroyForcibly();
      }
      return new Result(-1, "");
    }
  }

  /** Timeout padrão de 8s. */
  public static Result run(String... cmd) {
    return run(DEFAULT_TIMEOUT_MS, cmd);
  }

  /**
   * Identifica o(s) processo(s) que está(ão) em LISTEN na porta informada.
   * Windows: netstat -ano. Demais sistemas: lsof.
   */
  public static List<PortOwner> portOwners(int port) {
    List<PortOwner> owners = new ArrayList<>();
    List<Integer> pids = new ArrayList<>();
    if (GppUtils.IS_WINDOWS) {
      Result r = run("netstat", "-ano", "-p", "tcp");
      Result r6 = run("netstat", "-ano", "-p", "tcpv6");
      // Both IPv4 and IPv6 tables are scanned, so a process listening on both stacks shows up
      // twice and is deduplicated by addPid.
      for (String line : (r.output + "\n" + r6.output).split("\\R")) {
        String[] cols = line.trim().split("\\s+");
        // TCP  <local>  <remoto>  LISTENING  <pid>
        if (cols.length >= 5 && cols[0].toUpperCase().startsWith("TCP")
            && cols[1].endsWith(":" + port) && cols[2].endsWith(":0")) {
          addPid(pids, cols[cols.length - 1]);
        }
      }
      for (int pid : pids) {
        owners.add(new PortOwner(pid, processName(pid)));
      }
    } else {
      // With -F, lsof prints fields one per line: "p<pid>" followed by "c<command>". The command
      // name is paired with the most recent pid, and each pid is kept once.
      Result r = run("lsof", "-nP", "-iTCP:" + port, "-sTCP:LISTEN", "-Fpc");
      Integer pid = null;
      for (String line : r.output.split("\\R")) {
        if (line.startsWith("p")) {
          pid = Integer.valueOf(line.substring(1));
        } else if (line.startsWith("c") && pid != null && !pids.contains(pid)) {
          pids.add(pid);
          owners.add(new PortOwner(pid, line.substring(1)));
        }
      }
    }
    return owners;
  }

  /** Retorna o primeiro processo ≠ deste PID segurando a porta, ou {@code null}. */
  public static PortOwner otherPortOwner(int port) {
    // The pid is a long, so it is compared against the int PortOwner.pid after widening.
    long self = ProcessHandle.current().pid();
    for (PortOwner o : portOwners(port)) {
      if (o.pid != self) {
        return o;
      }
    }
    return null;
  }

  private static void addPid(List<Integer> pids, String value) {
    try {
      int pid = Integer.parseInt(value);
      // Pid 0 and values that do not parse are skipped without error.
      if (pid > 0 && !pids.contains(pid)) {
        pids.add(pid);
      }
    } catch (NumberFormatException ignored) {
    }
  }

  /** Nome da imagem a partir do PID (tasklist). Devolve "PID n" se não achar. */
  public static String processName(int pid) {
    // With /NH and CSV each match is one row like "java.exe","1234",... so the image name is the
    // first quoted field. When nothing matches, tasklist prints an INFO line without a leading
    // quote, and the "PID n" fallback is returned.
    Result r = run("tasklist", "/FI", "PID eq " + pid, "/FO", "CSV", "/NH");
    if (r.ok()) {
      for (String line : r.output.split("\\R")) {
        if (line.startsWith("\"")) {
          return line.substring(1, line.indexOf('"', 1));
        }
      }
    }
    return "PID " + pid;
  }

  /**
   * Antivírus registrados no Security Center do Windows. Lista vazia fora do Windows.
   */
  public static List<String> antivirusProducts() {
    List<String> products = new ArrayList<>();
    if (!GppUtils.IS_WINDOWS) {
      return products;
    }
    Result r = powershell(
        "Get-CimInstance -Namespace root/SecurityCenter2 -ClassName AntiVirusProduct | ForEach-Object { $_.displayName }");
    if (r.ok()) {
      for (String line : r.output.split("\\R")) {
        // trim also removes the trailing \r from CRLF output. Blank lines and repeated product
        // names are dropped.
        String name = line.trim();
        if (!name.isEmpty() && !products.contains(name)) {
          products.add(name);
        }
      }
    }
    return products;
  }

  /** true se o serviço informado está com status Running. */
  public static boolean serviceRunning(String name) {
    if (!GppUtils.IS_WINDOWS) {
      return false;
    }
    // SilentlyContinue makes a missing service print nothing instead of an error, so it reads as
    // not running.
    Result r = powershell("(Get-Service -Name '" + escapePs(name)
        + "' -ErrorAction SilentlyContinue).Status");
    return r.ok() && r.output.trim().equalsIgnoreCase("Running");
  }

  /** true se a tarefa agendada existe (não checa {@code Disabled}). */
  public static boolean scheduledTaskExists(String name) {
    return GppUtils.IS_WINDOWS && run("schtasks", "/query", "/tn", name).ok();
  }

  /** true se alguma regra de firewall com esse nome existe. */
  public static boolean firewallRuleExists(String name) {
    return GppUtils.IS_WINDOWS
        && run("netsh", "advfirewall", "firewall", "show", "rule", "name=" + name).ok();
  }

  /**
   * Encerra o processo (força bruta). Tenta sem elevação; se falhar, pede UAC.
   * Retorna sucesso.
   */
  public static boolean killProcess(int pid) {
    if (!GppUtils.IS_WINDOWS) {
      return false;
    }
    if (run("taskkill", "/PID", String.valueOf(pid), "/F").ok()) {
      return true;
    }
    // taskkill não escala privilégio sozinho: relança elevado.
    return runElevated("taskkill.exe", "/PID " + pid + " /F");
  }

  /**
   * Executa um binário com "Executar como administrador" (UAC) aguardando o
   * término, com janela oculta. Retorna true se o elevado terminou com código 0.
   * <p>
   * Passa pelo PowerShell ({@code Start-Process -Verb RunAs}).
   */
  public static boolean runElevated(String file, String args) {
    if (!GppUtils.IS_WINDOWS) {
      return false;
    }
    // Both values go into single-quoted PowerShell literals, hence escapePs. "exit $p.ExitCode"
    // carries the elevated process's exit code back as PowerShell's own; a declined UAC prompt
    // leaves $p null and exits with 1.
    String script = String.format(
        "$p = Start-Process -FilePath '%s' -ArgumentList '%s' -Verb RunAs -WindowStyle Hidden -Wait -PassThru; if (-not $p) { exit 1 }; exit $p.ExitCode",
        escapePs(file), escapePs(args));
    // The 120 s timeout leaves time for the user to answer the UAC prompt.
    return run(120000, StandardCharsets.UTF_8,
        "powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass",
        "-Command", script).ok();
  }

  /** Atalho: executa um comando de console via {@code cmd /c} elevado. */
  public static boolean runElevatedCmd(String cmdLine) {
    return runElevated("cmd.exe", "/c " + cmdLine);
  }

  /** Abre uma pasta no Explorer. */
  public static void openFolder(String path) {
    if (GppUtils.IS_WINDOWS) {
      run(5000, "explorer.exe", path);
    }
  }

  /** Executa um script PowerShell (saída em UTF-8). */
  public static Result powershell(String command) {
    // The console encoding is forced to UTF-8 so the bytes match the UTF-8 decoding used here.
    return run(DEFAULT_TIMEOUT_MS, StandardCharsets.UTF_8,
        "powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass",
        "-Command", "[Console]::OutputEncoding = [System.Text.Encoding]::UTF8; " + command);
  }

  /** Escapa aspas simples para literal entre aspas simples do PowerShell. */
  private static String escapePs(String s) {
    return s.replace("'", "''");
  }

  /** CP850 evita acentos quebrados no console legado do Windows. */
  private static Charset consoleCharset() {
    try {
      // Falls back to the platform default if the JVM does not provide Cp850.
      return GppUtils.IS_WINDOWS ? Charset.forName("Cp850") : Charset.defaultCharset();
    } catch (Exception e) {
      return Charset.defaultCharset();
    }
  }
}
