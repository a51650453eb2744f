/*
 * Gathers support diagnostics for a remote caller. It reports the agent version, JVM start time
 * and work directory, and zips the newest agent log files up to a byte limit. It also checks
 * whether a URL is reachable and collects Windows Defender and Firewall findings from
 * SecurityEvents. JSON answers are returned as encoded strings.
 */
package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.agent.AgentBootstrap;
import br.com.ixvarix.printerproxy.agent.GppAgentRegistry;

import io.vertx.core.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Dados do agente para o diagnóstico de suporte. */
public class SupportResourceService extends UnicastRemoteObject implements SupportResourceApi {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(SupportResourceService.class);

	public SupportResourceService() throws RemoteException {
		super(GppAgentRegistry.exportPort(), GppAgentRegistry.CLIENT_SOCKET_FACTORY, GppAgentRegistry.SERVER_SOCKET_FACTORY);
	}

	@Override
	public String agentInfo() throws RemoteException {
		// startedAt is the JVM start time in epoch milliseconds, read from the runtime MXBean.
		return new JsonObject()
				.put("version", GppConstants.displayVersion())
				.put("startedAt", ManagementFactory.getRuntimeMXBean().getStartTime())
				.put("workDir", AgentBootstrap.APP_WORK_DIR)
				.encode();
	}

	@Override
	public byte[] agentLogs(int maxBytes) throws RemoteException {
		// listFiles returns null when the logs folder is missing or unreadable; the result is then
		// a zip with no entries.
		File[] logs = new File(AgentBootstrap.APP_WORK_DIR, "logs")
				.listFiles((d, n) -> n.startsWith("gpp-agent") && n.endsWith(".log"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			if (logs != null) {
				// Mais novos primeiro, até o teto de maxBytes.
				Arrays.sort(logs, Comparator.comparingLong(File::lastModified).reversed());
				long total = 0;
				for (File f : logs) {
					// Stops at the first file that would pass the cap instead of skipping to
					// smaller, older ones. With maxBytes 1000 and files of 600, 500 and 100 bytes
					// (newest first), only the 600-byte file is zipped. A newest file larger than
					// maxBytes gives an empty archive.
					if (total + f.length() > maxBytes) {
						break;
					}
					zip.putNextEntry(new ZipEntry("agent/" + f.getName()));
					Files.copy(f.toPath(), zip);
					zip.closeEntry();
					total += f.length();
				}
			}
		} catch (Exception e) {
			logger.error("Erro ao montar os logs do agente para o pacote de suporte", e);
			throw new RemoteException("Não foi possível ler os logs do agente", e);
		}
		// Read only after try-with-resources has closed the zip, so the archive's closing
		// directory is already written to the buffer.
		return out.toByteArray();
	}

	/** Testa se a URL responde, sem seguir redirecionamentos. */
	@Override
	public String checkUrl(String url, int timeoutMs) throws RemoteException {
		// "ok" starts false, so the blank-URL return and every failure report a failure.
		JsonObject r = new JsonObject().put("ok", false);
		if (url == null || url.isBlank()) {
			return r.put("error", "URL não configurada").encode();
		}
		long start = System.currentTimeMillis();
		HttpURLConnection cn = null;
		try {
			cn = (HttpURLConnection) URI.create(url).toURL().openConnection();
			cn.setConnectTimeout(timeoutMs);
			cn.setReadTimeout(timeoutMs);
			// Redirects are not followed, so a 3xx response is reported with its own status.
			cn.setInstanceFollowRedirects(false);
			cn.setRequestMethod("GET");
			int status = cn.getResponseCode(); // qualquer status HTTP conta como "chegou"
			r.put("ok", true).put("status", status).put("ms", System.currentTimeMillis() - start);
			// getDate is 0 when the response has no Date header, so "date" (epoch milliseconds)
			// appears only when the server sent one.
			if (cn.getDate() > 0) {
				r.put("date", cn.getDate());
			}
		} catch (Exception e) {
			// "ms" is recorded on failure too, showing how long it took to hit the error or
			// timeout.
			r.put("ms", System.currentTimeMillis() - start)
					.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
			logger.warn("Diagnóstico: {} não respondeu: {}", url, e.getMessage());
		} finally {
			if (cn != null) {
				cn.disconnect();
			}
		}
		return r.encode();
	}

	/** Defender e Firewall do Windows (ver {@link SecurityEvents}). */
	@Override
	public String securityEvents(String installDir) throws RemoteException {
		// The two queries run one after the other; outside Windows each gives an empty array, and
		// a blank installDir empties the defender list.
		return new JsonObject()
				.put("defender", SecurityEvents.defenderDetections(installDir))
				.put("firewall", SecurityEvents.firewallBlocks())
				.encode();
	}

}
