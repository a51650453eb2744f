package br.com.ixvarix.printerproxy;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.Manifest;

public class GppConstants {
	/**
	 * Two ports, lower bound first, upper bound second.
	 */
	public static final int[] AGENT_PORT_RANGE = { 64300, 64399 };
	public static final String APP_NAME = fromManifest("App-Name", "@app_name@");
	public static final String APP_COPYRIGHT = "@app_copyright@";
	public static final String APP_SITE = "@app_site@";
	public static final String APP_BUILD_DATE = fromManifest("Build-Date", "@build_date@");
	public static final String APP_KEY = "0c5fcf0f-9d80-4e38-ba83-10cb841a3d49";
	public static final String APP_CODIGO = "GTI_PRINTER_PROXY";
	public static final String APP_VERSION = fromManifest("App-Version", "@app_version@");
	public static final String OS = System.getProperty("os.name");
	public static final boolean IS_WINDOWS = OS.indexOf("Windows") != -1;
	public static final boolean IS_WINDOWS_XP = IS_WINDOWS && OS.indexOf("XP") != -1;

	public static boolean isDevEvn() {
		// True only while the build did not replace the placeholder and the manifest has no
		// App-Name.
		return "@app_name@".equals(APP_NAME);
	}

	/**
	 * Versão para exibição (painel / console). Enquanto a versão for o placeholder {@code @app_version@},
	 * mostramos {@code dev}.
	 */
	public static String displayVersion() {
		return APP_VERSION.startsWith("@") ? "dev" : APP_VERSION;
	}

	/**
	 * Lê um atributo do manifesto do JAR em execução. Fora de um JAR, ou se o manifesto não tiver o atributo
	 * (ou houver qualquer falha), devolve o {@code fallback}.
	 */
	private static String fromManifest(String key, String fallback) {
		try {
			URL self = GppConstants.class.getResource("GppConstants.class");
			if (self == null || !"jar".equals(self.getProtocol())) {
				return fallback;
			}
			String jar = self.toString();
			// Keeps the URL up to and including "!/" so it points at the jar root, e.g.
			// jar:file:/x/app.jar!/br/... becomes jar:file:/x/app.jar!/META-INF/MANIFEST.MF.
			URL manifestUrl = new URL(jar.substring(0, jar.indexOf("!/") + 2) + "META-INF/MANIFEST.MF");
			URLConnection c = manifestUrl.openConnection();
			// Avoids the shared cached JarFile, so closing the stream releases the jar.
			c.setUseCaches(false);
			try (InputStream in = c.getInputStream()) {
				String v = new Manifest(in).getMainAttributes().getValue(key);
				return v != null && !v.isBlank() ? v.trim() : fallback;
			}
		} catch (Exception e) {
			return fallback;
		}
	}

	public static boolean isProdEvn() {
		// Production needs both placeholders replaced and a non-SNAPSHOT version, so a build can
		// be neither dev nor prod.
		return !"@app_name@".equals(APP_NAME) && !"@app_version@".equals(APP_VERSION) && !APP_VERSION.endsWith("SNAPSHOT");
	}

}
