package br.com.ixvarix.printerproxy.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

/**
 * Fábricas de socket do RMI presas à interface loopback. Cada fábrica é igual a qualquer outra da
 * mesma classe, para que o registry e os objetos exportados compartilhem a porta.
 */
public final class LoopbackSocketFactories {

	private LoopbackSocketFactories() {
	}

	/** Conecta sempre no endereço loopback, qualquer que seja o host do stub. */
	public static final class Client implements RMIClientSocketFactory, Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return new Socket(InetAddress.getLoopbackAddress(), port);
		}

		@Override
		public boolean equals(Object obj) {
			return obj != null && obj.getClass() == getClass();
		}

		@Override
		public int hashCode() {
			return getClass().hashCode();
		}
	}

	/** Escuta só no endereço loopback. */
	public static final class Server implements RMIServerSocketFactory {

		@Override
		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		}

		@Override
		public boolean equals(Object obj) {
			return obj != null && obj.getClass() == getClass();
		}

		@Override
		public int hashCode() {
			return getClass().hashCode();
		}
	}
}
