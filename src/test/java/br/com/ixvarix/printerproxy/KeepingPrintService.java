/*
 * An in-memory PrintService for tests. createPrintJob returns an inner Job whose print decodes the
 * data as UTF-8 text. It adds that text to the service-wide jobs queue, then fires the configured
 * events synchronously, on the calling thread, to the job's listeners. Tests read the queue
 * through nextJob or nextJobNow. The service reports that it is accepting jobs, supports one
 * byte-array flavor and supports no attribute categories.
 */
package br.com.ixvarix.printerproxy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * A print service registered by the tests: it keeps the raw bytes of each job and reports the job
 * as transferred, completed and done, the way a spooler does, or with the events it is given.
 */
public final class KeepingPrintService implements PrintService {

	private final String name;
	/**
	 * One unbounded queue shared by every job of this service, in print order.
	 */
	private final BlockingQueue<String> jobs = new LinkedBlockingQueue<>();
	/**
	 * Fired in array order after each job. The varargs array is stored as passed, not copied, so a
	 * caller that keeps the array and changes it later changes the events of later jobs.
	 */
	private final int[] events;

	public KeepingPrintService(String name) {
		// The default order, transfer complete, then job complete, then no more events, mirrors a
		// normal spooler run.
		this(name, PrintJobEvent.DATA_TRANSFER_COMPLETE, PrintJobEvent.JOB_COMPLETE, PrintJobEvent.NO_MORE_EVENTS);
	}

	public KeepingPrintService(String name, int... events) {
		this.name = name;
		this.events = events;
	}

	/** The next printed job's data, or null after the timeout. */
	public String nextJob() throws InterruptedException {
		// Blocks up to 15 s, which gives asynchronous printing time to arrive.
		return jobs.poll(15, TimeUnit.SECONDS);
	}

	/** A job already printed, or null. */
	public String nextJobNow() {
		// Doesn't wait: returns null unless a job is already queued.
		return jobs.poll();
	}

	public void clear() {
		jobs.clear();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public DocPrintJob createPrintJob() {
		// Each call returns a fresh Job, so listeners never carry over from one job to the next.
		return new Job();
	}

	private final class Job implements DocPrintJob {
		/**
		 * Guarded by the Job's own monitor in add, remove and fire.
		 */
		private final List<PrintJobListener> listeners = new ArrayList<>();

		@Override
		public PrintService getPrintService() {
			return KeepingPrintService.this;
		}

		@Override
		public PrintJobAttributeSet getAttributes() {
			return new HashPrintJobAttributeSet();
		}

		@Override
		public synchronized void addPrintJobListener(PrintJobListener listener) {
			listeners.add(listener);
		}

		@Override
		public synchronized void removePrintJobListener(PrintJobListener listener) {
			listeners.remove(listener);
		}

		@Override
		public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
		}

		@Override
		public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
		}

		@Override
		public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
			try {
				// The cast requires byte[] print data, matching the single flavor this service
				// offers. Other data fails here, is wrapped in a PrintException, and no event
				// fires. The text is queued before any event, so a listener woken by completion
				// already finds it in the queue.
				jobs.add(new String((byte[]) doc.getPrintData(), "UTF-8"));
			} catch (Exception e) {
				throw new PrintException(e);
			}
			for (int event : events) {
				fire(event);
			}
		}

		/** Each event goes to the listeners still attached at that moment. */
		private void fire(int reason) {
			List<PrintJobListener> now;
			synchronized (this) {
				// Copying under the lock and calling listeners outside it lets a listener remove
				// itself during its callback without a ConcurrentModificationException.
				now = new ArrayList<>(listeners);
			}
			PrintJobEvent e = new PrintJobEvent(this, reason);
			for (PrintJobListener l : now) {
				// Any reason other than DATA_TRANSFER_COMPLETE or JOB_COMPLETE is delivered as
				// printJobNoMoreEvents. For example, a service built with JOB_FAILED would report
				// "no more events".
				switch (reason) {
				case PrintJobEvent.DATA_TRANSFER_COMPLETE -> l.printDataTransferCompleted(e);
				case PrintJobEvent.JOB_COMPLETE -> l.printJobCompleted(e);
				default -> l.printJobNoMoreEvents(e);
				}
			}
		}
	}

	@Override
	public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	@Override
	public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	@Override
	public PrintServiceAttributeSet getAttributes() {
		return new HashPrintServiceAttributeSet(PrinterIsAcceptingJobs.ACCEPTING_JOBS);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
		// Only the PrinterIsAcceptingJobs category has an answer; every other category returns
		// null.
		return category == PrinterIsAcceptingJobs.class ? (T) PrinterIsAcceptingJobs.ACCEPTING_JOBS : null;
	}

	@Override
	public DocFlavor[] getSupportedDocFlavors() {
		return new DocFlavor[] { DocFlavor.BYTE_ARRAY.AUTOSENSE };
	}

	@Override
	public boolean isDocFlavorSupported(DocFlavor flavor) {
		// Matches the single flavor returned by getSupportedDocFlavors.
		return DocFlavor.BYTE_ARRAY.AUTOSENSE.equals(flavor);
	}

	@Override
	public Class<?>[] getSupportedAttributeCategories() {
		return new Class<?>[0];
	}

	@Override
	public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
		return false;
	}

	@Override
	public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
		return null;
	}

	@Override
	public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
		return null;
	}

	@Override
	public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
		// Every attribute value counts as supported, and getUnsupportedAttributes reports none.
		// Print requests therefore never fail on attributes.
		return true;
	}

	@Override
	public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
		return null;
	}

	@Override
	public ServiceUIFactory getServiceUIFactory() {
		return null;
	}
}
