package br.com.ixvarix.printerproxy.agent.api;

import br.com.ixvarix.printerproxy.config.PrinterDetail;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The printer chosen by each OS user; saving a null detail removes the choice.
 */
public interface PrinterResourceApi extends Remote {
	PrinterDetail get(String user) throws RemoteException;

	void save(PrinterDetail detail, String user) throws RemoteException;
}
