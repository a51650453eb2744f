package br.com.ixvarix.printerproxy.agent.api;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consulta, via PowerShell, as detecções do Microsoft Defender na pasta de
 * instalação e as conexões do gti printer proxy bloqueadas pelo Firewall do
 * Windows. Fora do Windows devolve sempre vazio.
 */
final class SecurityEvents {

	private static final Logger logger = LoggerFactory.getLogger(SecurityEvents.class);

	private static final long TIMEOUT_MS = 20_000L;

	private SecurityEvents() {
	}

	/**
	 * Detecções do Microsoft Defender na pasta de instalação do agente (as 5 mais
	 * recentes), com o nome da ameaça e os arquivos afetados.
	 */
	static JsonArray defenderDetections(String installDir) {
		if (installDir == null || installDir.isBlank()) {
			return new JsonArray();
		}
		// Escapa as aspas simples antes de colar o caminho no script.
		String dir = escapePs(installDir);
		String script = "$d = '" + dir + "'; "
				+ "$n = @{};"
				+ "Get-MpThreat -ErrorAction SilentlyContinue | ForEach-Object { $n[[string]$_.ThreatID] = $_.ThreatName };"
				+ "Get-MpThreatDetection -ErrorAction SilentlyContinue "
				+ "| Where-Object { ($_.Resources -join ';') -like ('*' + $d + '*') } "
				+ "| Sort-Object InitialDetectionTime -Descending | Select-Object -First 5 "
				+ "| ForEach-Object { [pscustomobject]@{ "
				+ "  when = $_.InitialDetectionTime.ToString('dd/MM/yyyy HH:mm'); "
				+ "  threat = $n[[string]$_.ThreatID]; "
				+ "  files = (($_.Resources | Where-Object { $_ -like ('*' + $d + '*') }) -join '; ') } } "
				+ "| ConvertTo-Json -Compress";
		return runJson(script);
	}

	/**
	 * Conexões do gti printer proxy que o Firewall do Windows bloqueou (evento
	 * 5157) nos últimos 7 dias, no máximo 10.
	 */
	static JsonArray firewallBlocks() {
		String script = "Get-WinEvent -FilterHashtable "
				+ "@{LogName='Security'; Id=5157; StartTime=(Get-Date).AddDays(-7)} "
				+ "-MaxEvents 2000 -ErrorAction SilentlyContinue "
				+ "| Where-Object { [string]$_.Properties[1].Value -like '*gti printer proxy*' -or [string]$_.Properties[1].Value -like '*gti-printer-proxy*' } "
				+ "| Select-Object -First 10 | ForEach-Object { [pscustomobject]@{ "
				+ "  when = $_.TimeCreated.ToString('dd/MM/yyyy HH:mm'); "
				+ "  app = [System.IO.Path]::GetFileName([string]$_.Properties[1].Value); "
				+ "  source = [string]$_.Properties[3].Value + ':' + [string]$_.Properties[4].Value; "
				+ "  destination = [string]$_.Properties[5].Value + ':' + [string]$_.Properties[6].Value } } "
				+ "| ConvertTo-Json -Compress";
		return runJson(script);
	}

	/**
	 * Roda o script no PowerShell e devolve os registros como {@link JsonArray}.
	 * Se excede o tempo limite, mata o processo e devolve vazio.
	 */
	private static JsonArray runJson(String script) {
		if (!System.getProperty("os.name", "").toUpperCase().contains("WINDOWS")) {
			return new JsonArray();
		}
		Process proc = null;
		try {
			proc = new ProcessBuilder(powershell(), "-NoProfile", "-ExecutionPolicy", "Bypass", "-Command",
					"[Console]::OutputEncoding = [System.Text.Encoding]::UTF8; " + script)
					.redirectErrorStream(true).start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Lê a saída em paralelo: se o processo grava mais que o buffer do pipe, ele o esgota e congela.
			final Process p = proc;
			Thread reader = new Thread(() -> {
				try (InputStream in = p.getInputStream()) {
					in.transferTo(out);
				} catch (Exception ignored) {
				}
			});
			reader.setDaemon(true);
			reader.start();
			if (!proc.waitFor(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
				proc.destroyForcibly();
				logger.warn("Consulta de segurança excedeu {} ms", TIMEOUT_MS);
				return new JsonArray();
			}
			reader.join(1000L);
			String json = out.toString(StandardCharsets.UTF_8).trim();
			// ConvertTo-Json devolve um objeto solto quando há UM só registro, e nada
			// quando são zero — JsonArray exige o array, então normaliza.
			if (json.isEmpty()) {
				return new JsonArray();
			}
			return json.startsWith("[") ? new JsonArray(json) : new JsonArray().add(new JsonObject(json));
		} catch (Exception e) {
			logger.warn("Não consegui consultar eventos de segurança: {}", e.getMessage());
			if (proc != null) {
				proc.destroyForcibly();
			}
			return new JsonArray();
		}
	}

	/** Caminho do powershell; usa o de sysnative quando ele existe. */
	private static String powershell() {
		String windir = System.getenv("WINDIR");
		if (windir != null) {
			File sysnative = new File(windir, "sysnative\\WindowsPowerShell\\v1.0\\powershell.exe");
			if (sysnative.isFile()) {
				return sysnative.getPath();
			}
		}
		return "powershell.exe";
	}

	// O PowerShell também trata as aspas tipográficas simples como delimitadores.
	private static String escapePs(String s) {
		return s == null ? "" : s.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0");
	}

}
