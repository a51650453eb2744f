package br.com.ixvarix.printerproxy.user;

/** Run in a JVM of its own by UserProcessesTest: prints whether it got the GUI's lock. */
public final class AppLockerProbe {

	private AppLockerProbe() {
	}

	public static void main(String[] args) throws Exception {
		System.out.println("lock=" + AppLocker.instance().tryLock());
	}
}
