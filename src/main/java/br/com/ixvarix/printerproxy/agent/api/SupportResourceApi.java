/*
 * RMI remote interface for support calls: agent info, log bytes for a line count, a URL check with
 * timeout, and security events per session.
 */
package br.com.ixvarix.printerproxy.agent.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface SupportResourceApi extends Remote {
	String agentInfo() throws RemoteException;

	byte[] agentLogs(int lines) throws RemoteException;

	String checkUrl(String url, int timeout) throws RemoteException;

	String securityEvents(String sessionId) throws RemoteException;
}
