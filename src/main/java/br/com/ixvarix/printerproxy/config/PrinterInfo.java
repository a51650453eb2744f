/*
 * Snapshot of one OS print queue, with its acceptance flag and its count of pending jobs. It is
 * Serializable and bean-shaped, so JsonObject.mapFrom can map it through the getters.
 */
package br.com.ixvarix.printerproxy.config;

import java.io.Serializable;

/**
 * Fila de impressão do sistema operacional e seu estado.
 */
public class PrinterInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * A plain model name here, unlike the PrinterModel object that PrinterDetail holds.
	 */
	private String model;
	private String info;
	private String serialNumber;
	/**
	 * The primitives default to false and 0 when never set, so mapped JSON always carries both
	 * fields.
	 */
	private boolean acceptingJobs;
	private int jobsInQueue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public boolean isAcceptingJobs() {
		return acceptingJobs;
	}

	public void setAcceptingJobs(boolean acceptingJobs) {
		this.acceptingJobs = acceptingJobs;
	}

	public int getJobsInQueue() {
		return jobsInQueue;
	}

	public void setJobsInQueue(int jobsInQueue) {
		this.jobsInQueue = jobsInQueue;
	}
}
