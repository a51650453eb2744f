package br.com.ixvarix.printerproxy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts one of the programs' mains in a JVM of its own, with the test classpath and a home folder
 * under target/, and reads its output.
 */
public final class Processes {

	private final Process process;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

	public Processes(String home, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + Paths.get("target", home).toAbsolutePath(),
				mainClass));
		cmd.addAll(List.of(args));
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					lines.add(line);
				}
			} catch (Exception e) {
				// the process ended
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** The first output line containing the text, or null after 30 s. */
	public String awaitLine(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 30_000;
		for (String l; (l = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (l.contains(text)) {
				return l;
			}
		}
		return null;
	}

	/** The exit code, or -1000 when it did not end in 30 s (it is then killed). */
	public int exitCode() throws InterruptedException {
		if (process.waitFor(30, TimeUnit.SECONDS)) {
			return process.exitValue();
		}
		process.destroyForcibly();
		return -1000;
	}

	public void stop() {
		process.destroyForcibly();
	}
}
