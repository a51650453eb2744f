/*
 * Computes process-wide paths and flags once, in the static initializer. It creates and publishes
 * the per-user work folder, detects the OS and JVM bitness, finds the install folder and may
 * extend the native library path for the Zebra drivers. From these it builds the javaw path, the
 * jar path, the launch command and the path of the Run registry key. The methods use these
 * constants to launch the user app and to check or write its Windows autostart entry; off Windows
 * each one returns without effect or returns false. Any first use of the class runs the folder
 * creation and the library-path change.
 */
package br.com.ixvarix.printerproxy.util;

import br.com.ixvarix.printerproxy.WorkDirMigration;
import br.com.ixvarix.printerproxy.user.UserBootstrap;
import br.com.ixvarix.printerproxy.user.gui.Cmd;
import br.com.ixvarix.printerproxy.user.gui.WinRegistry;

import com.zebra.sdk.printer.discovery.UsbDiscoverer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GppUtils {

	private static final Logger LOG = LoggerFactory.getLogger(UserBootstrap.class);

	/**
	 * An empty string off Windows, so the paths derived from it start with a backslash and name no
	 * folder.
	 */
	public static final String APP_WORK_DIR;
	public static final String APP_INSTALL_DIR;
	public static final boolean IS_WINDOWS;
	public static final ArchitectureModel ARCHITECTURE;
	public static final String JAVAW_LOCATION_INSIDE_INSTALL_DIR;
	public static final String GPP_USER_APP_LOCATION_INSIDE_INSTALL_DIR;
	public static final String COMMAND_TO_RUN_GPP_USER_APP;
	public static final String WINDOWS_RUN_REGISTRY_KEY_LOCATION;

	/**
	 * Bitness of the running JVM, read from sun.arch.data.model.
	 */
	public static enum ArchitectureModel {
		x32(32), x64(64);

		private final int bits;

		ArchitectureModel(int bits) {
			this.bits = bits;
		}

		/**
		 * Returns null when the property is missing or holds any other value.
		 */
		public static ArchitectureModel getOSModel() {
			if ("32".equals(System.getProperty("sun.arch.data.model"))) {
				return ArchitectureModel.x32;
			} else if ("64".equals(System.getProperty("sun.arch.data.model"))) {
				return ArchitectureModel.x64;
			}
			return null;
		}

		public boolean is32bits() {
			return bits == 32;
		}

		public boolean is64bits() {
			return bits == 64;
		}

		public int getBits() {
			return bits;
		}
	}

	static {
		// Diretório de trabalho fica no home do usuário do SO. Setar a propriedade
		// "gpp.work" antes de qualquer leitura faz todas as classes que a usam
		// enxergarem o mesmo caminho.
		Path p = WorkDirMigration.workDir(System.getProperty("user.home"));
		APP_WORK_DIR = p.toString();
		File pasta = p.toFile();
		if (!pasta.exists()) {
			pasta.mkdirs();
		}
		// Set after the folder exists, so readers of the property find it already created.
		System.setProperty("gpp.work", APP_WORK_DIR);
		
		ARCHITECTURE = ArchitectureModel.getOSModel();
		// Case-insensitive substring test on os.name; for example, "Windows 10" gives true.
		IS_WINDOWS = System.getProperty("os.name").toUpperCase().contains("WINDOWS");
		APP_INSTALL_DIR = IS_WINDOWS ? installDir() : "";
		
		// Must run after IS_WINDOWS and APP_INSTALL_DIR are assigned, because it reads both.
		loadZebraDLL();
		// Always points to the x64 JRE folder, whatever ARCHITECTURE is.
		JAVAW_LOCATION_INSIDE_INSTALL_DIR = APP_INSTALL_DIR + "\\jre\\x64\\bin\\javaw";
		GPP_USER_APP_LOCATION_INSIDE_INSTALL_DIR = APP_INSTALL_DIR + "\\app\\gpp-user.jar";
		// Example: install folder C:\P gives wscript.exe "C:\P\bin\launch.vbs"; the registry check
		// compares against this exact string.
		COMMAND_TO_RUN_GPP_USER_APP = String.format("wscript.exe \"%s\\bin\\launch.vbs\"", APP_INSTALL_DIR);
		// A 32-bit JVM uses the plain Run key; any other value uses the Wow6432Node one.
		WINDOWS_RUN_REGISTRY_KEY_LOCATION = ARCHITECTURE.is32bits()
				? "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
						: "Software\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Run";
		LOG.debug("==PARÂMETROS DE INICIALIZAÇÃO==");
		LOG.debug("{}={}", "APP_WORK_DIR", APP_WORK_DIR);
		LOG.debug("{}={}", "APP_INSTALL_DIR", APP_INSTALL_DIR);
		LOG.debug("{}={}", "IS_WINDOWS", IS_WINDOWS);
		LOG.debug("{}={}", "ARCHITECTURE", ARCHITECTURE);
		LOG.debug("{}={}", "JAVAW_LOCATION_INSIDE_INSTALL_DIR", JAVAW_LOCATION_INSIDE_INSTALL_DIR);
		LOG.debug("{}={}", "GPP_USER_APP_LOCATION_INSIDE_INSTALL_DIR", GPP_USER_APP_LOCATION_INSIDE_INSTALL_DIR);
		LOG.debug("{}={}", "COMMAND_TO_RUN_GPP_USER_APP", COMMAND_TO_RUN_GPP_USER_APP);
		LOG.debug("{}={}", "WINDOWS_RUN_REGISTRY_KEY_LOCATION", WINDOWS_RUN_REGISTRY_KEY_LOCATION);
	}
	
	/**
	 * No Windows, inicia o gpp-user da instalação sem esperar por ele; nos demais sistemas não faz nada.
	 */
	public static void runGppUserBootstrap() {
		if (!IS_WINDOWS) {
			return;
		}
		Cmd.exec("gpp-user", false, JAVAW_LOCATION_INSIDE_INSTALL_DIR, "-jar", GPP_USER_APP_LOCATION_INSIDE_INSTALL_DIR);
	}

	/**
	 * A registry value that differs even slightly counts as missing, and writing it is attempted.
	 */
	public static void correctAutomaticInitializationGppUserBootstrapJustInCase() {
		if (!IS_WINDOWS) {
			return; // fora do Windows não faz nada
		}

		if (isGppUserBootstrapRunCommandAtWinRegistry()) {
			return;
		}

		if (!addGppUserBootstrapRunCommandToWinRegistry()) {
			// Falhar ao registrar a chave de inicialização automática não interrompe a
			// inicialização do gpp-user; apenas registra um aviso.
			LOG.warn("Inicialização automática do GPP não está registrada (GPP-S001). "
					+ "Use \"Reativar inicialização\" no diagnóstico.");
		}
	}

	// pasta de instalação = pai da pasta app/ onde mora o jar
	private static String installDir() {
		try {
			// Location of this class's code source: the jar, or a classes folder when not
			// packaged.
			Path jar = Paths.get(GppUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			Path app = jar.getParent();
			// Example: C:\P\app\gpp-user.jar gives C:\P; a classes folder fails the .jar test and
			// falls through.
			if (jar.toString().endsWith(".jar") && app != null
					&& "app".equalsIgnoreCase(String.valueOf(app.getFileName())) && app.getParent() != null) {
				return app.getParent().toString();
			}
		} catch (Exception e) {
			LOG.warn("Não consegui descobrir a pasta da instalação pelo jar: {}", e.getMessage());
		}
		// fallback: pasta de instalação padrão em Program Files
		String pf = System.getenv("ProgramFiles");
		// Uses the ProgramFiles environment variable, or the literal path when it is unset.
		return (pf != null ? pf : "C:\\Program Files") + "\\Example Vendor\\Printer Proxy";
	}

	private static boolean addGppUserBootstrapRunCommandToWinRegistry() {
		if (!IS_WINDOWS) {
			return false;
		}
		WinRegistry registry = new WinRegistry();
		try {
			registry.add(WinRegistry.HKey.HKLM, WINDOWS_RUN_REGISTRY_KEY_LOCATION, "GPPUserAgent",
					COMMAND_TO_RUN_GPP_USER_APP, WinRegistry.RegType.REG_SZ);
			// Success is confirmed by reading the value back, so a stored value that does not
			// match returns false.
			return isGppUserBootstrapRunCommandAtWinRegistry();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean isGppUserBootstrapRunCommandAtWinRegistry() {
		if (!IS_WINDOWS) {
			return false;
		}
		WinRegistry registry = new WinRegistry();
		try {
			String registryValue = registry.readString(WinRegistry.HKey.HKLM,
					GppUtils.WINDOWS_RUN_REGISTRY_KEY_LOCATION, "GPPUserAgent");
			LOG.info("Entrada no registro: {}", registryValue);
			// Calling equals on the constant makes a null read value give false; the comparison is
			// case-sensitive.
			return COMMAND_TO_RUN_GPP_USER_APP.equals(registryValue);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean isZebraDLLCorrectedLoaded() {
		try {
			// se a DLL não estiver carregada, a chamada lança um erro
			UsbDiscoverer.getZebraDriverPrinters();
			// Throwable is caught because a missing native library surfaces as an Error, not an
			// Exception.
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	private static void loadZebraDLL() {
		// Runs only on Windows when UserBootstrap.isBootstrapIndeed is set; otherwise the library
		// path is left untouched.
		if (IS_WINDOWS && UserBootstrap.isBootstrapIndeed) {
			try {
				// ";" is the Windows path separator; this appends the install folder's lib
				// subfolder.
				System.setProperty("java.library.path", System.getProperty("java.library.path") + ";"
						+ Paths.get(APP_INSTALL_DIR, "lib").toString());
				// zera o cache de caminhos nativos para que o novo java.library.path seja relido
				Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
				fieldSysPath.setAccessible(true);
				fieldSysPath.set(null, null);
				LOG.info(
						"Carregamento dos drivers da Zebra para que a funcionalidade de serial funcione corretamente foi efetuado com sucesso.");
			} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
				LOG.error(
						"Procedimento via reflexão para forçar atualização do diretório nativo de DLL da Impressora Zebra falhou.");
			} catch (Throwable e) {
				LOG.error("Os drivers DLL de comunicação com a impressora Zebra não foram carregados.", e);
			}
		}
	}
}
