/*
 * Sends text to a named printer through the Java Print Service and lists the installed printers
 * with extra details. print checks its inputs, resolves the printer with getService (which calls
 * invalidateServices and then matches the exact name), encodes the data as UTF-8 and submits it as
 * an autosensed byte document. The inner PrnJobListener records the job's last event type, which
 * print reads when a PrintException occurs. printers builds one PrinterInfo per service, adds
 * Winspool details on Windows and a Zebra serial for known model strings, and sorts the list by
 * name. Failures while adding those details are logged and do not stop the listing.
 */
package br.com.ixvarix.printerproxy.user.printing;

import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.config.PrinterInfo;
import br.com.ixvarix.printerproxy.user.GppUserException;
import br.com.ixvarix.printerproxy.user.UserError;
import br.com.ixvarix.printerproxy.util.GppUtils;

import com.obadaro.jinah.common.util.Strings;
import com.sun.jna.platform.win32.Winspool;
import com.sun.jna.platform.win32.WinspoolUtil;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.DriverPrinterConnection;
import com.zebra.sdk.comm.ResponseValidator;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterDriver;
import com.zebra.sdk.printer.discovery.DiscoveredUsbPrinter;
import com.zebra.sdk.printer.discovery.UsbDiscoverer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttribute;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.QueuedJobCount;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrinterProxyService {

  private static final Logger logger = LoggerFactory.getLogger(PrinterProxyService.class);

  /**
   * The checks run in this order: no target printer, then empty data, then unknown printer. Each
   * one throws a GppUserException with its own UserError before any print job is created.
   */
  public void print(final String printOn, final String title, final String data, final PrintJobListener listener) {
    // Tenta imprimir em um serviço de impressão
    if (Strings.isBlank(printOn)) {
      throw new GppUserException(UserError.PRN_NOT_DEFINED);
    }
    if (Strings.isBlank(data)) {
      throw new GppUserException(UserError.PRN_NO_DATA, title);
    }
    final PrintService printService = getService(printOn);

    if (printService == null) {
      throw new GppUserException(UserError.PRN_NOT_EXISTS, printOn);
    }

    // UTF-8 bytes are sent unchanged, and AUTOSENSE leaves format detection to the print service,
    // so printer command text reaches the device as written.
    byte[] bytes = null;

    try {
      bytes = data.getBytes("utf-8");
    } catch (final UnsupportedEncodingException e1) {
      throw new GppUserException(UserError.PRN_COMMAND_ERROR, "Encoding utf-8 not supported");
    }

    final SimpleDoc sd = new SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
    final DocPrintJob job = printService.createPrintJob();
    // PrnJobListener is an inner class and needs this service as its enclosing instance; a new one
    // per job keeps event state from mixing between jobs.
    final PrnJobListener jobListener = new PrnJobListener(title);

    // The listeners are registered before job.print so they receive the events that happen during
    // submission.
    job.addPrintJobListener(jobListener);

    if (listener != null) {
      job.addPrintJobListener(listener);
    }
    try {
      logger.debug("job.print! {}", title);
      // The title becomes the spooler job name, so it is what the print queue shows.
      final JobName jn = new JobName(title, Locale.getDefault());
      final HashPrintRequestAttributeSet pr = new HashPrintRequestAttributeSet(new PrintRequestAttribute[] { jn });
      job.print(sd, pr);
    } catch (final PrintException e) {
      logger.error("ERRO enviando impressão", e);
      // Without a caller listener, every PrintException becomes a GppUserException. With one, the
      // error is only logged when the internal listener's last recorded event type is JOB_FAILED.
      if (listener == null || jobListener.reason != PrintJobEvent.JOB_FAILED) {
        throw new GppUserException(UserError.PRN_COMMAND_ERROR, e.getMessage());
      }
    }
  }

  /**
   * invalidateServices is only called when the caller asks for it; otherwise the lookup uses
   * whatever the platform has cached.
   */
  public static List<PrinterInfo> printers(final boolean invalidateServices) {
    if (invalidateServices) {
      invalidateServices();
    }
    final PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);

    final List<PrinterInfo> printers = new ArrayList<>();

    for (final PrintService ps : services) {
      // A service may not report these attributes; the defaults used for null are applied further
      // down.
      final PrinterIsAcceptingJobs accepting = ps.getAttribute(PrinterIsAcceptingJobs.class);
      final QueuedJobCount jobs = ps.getAttribute(QueuedJobCount.class);
      final PrinterInfo pinfo = new PrinterInfo();
      pinfo.setName(ps.getName());

      try {
        if (GppUtils.IS_WINDOWS) {
          final Winspool.PRINTER_INFO_2 ePS = WinspoolUtil.getPrinterInfo2(ps.getName());
          pinfo.setModel(ePS.pDriverName);
          // Location and comment are joined with " - " when either exists; for example, location
          // "Sala 2" and no comment gives "Sala 2 - ".
          if (ePS.pLocation != null || ePS.pComment != null) {
            pinfo.setInfo((ePS.pLocation != null ? ePS.pLocation : "") + " - "
                          + (ePS.pComment != null ? ePS.pComment : ""));
          }
          System.out.println("Modelo:" + pinfo.getModel());
        } else {
          logger.info("[WINSPOOL] Não conseguiu obter informações adicionais da impressora '{}' pelo Winspool (mas nem tentou pois o S.O. não é Windows)",
                      ps.getName());
        }
      } catch (Throwable e) {
        logger.info("[WINSPOOL] Não conseguiu obter informações adicionais da impressora '{}' pelo Winspool",
                    ps.getName());
      }

      try {
        // The model is set only in the Winspool branch above, so the Zebra serial query runs only
        // when that branch filled in a driver name containing one of these substrings.
        if (pinfo != null && pinfo.getModel() != null && (pinfo.getModel().contains("2844")
            || pinfo.getModel().contains("GC420t") || pinfo.getModel().contains("ZDesigner"))) {
          pinfo.setSerialNumber(getSerialNumber(ps));
        } else {
          logger.info("[ZEBRA]    Não conseguiu obter informações adicionais da impressora '{}' pela API Zebra (mas nem tentou pois não é modelo Zebra conhecidos)",
                      ps.getName());
        }
      } catch (Throwable e) {
        logger.info("[ZEBRA]    Não conseguiu obter informações adicionais da impressora '{}' pela API Zebra", ps.getName());
      }
      // If the service does not report the attribute, the printer is treated as accepting jobs,
      // and a missing queue count becomes 0.
      pinfo.setAcceptingJobs(accepting != null ? PrinterIsAcceptingJobs.ACCEPTING_JOBS.getValue() == accepting.getValue() : true);
      pinfo.setJobsInQueue(jobs != null ? jobs.getValue() : 0);
      printers.add(pinfo);
    }
    // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones; for
    // example, "Zebra" comes before "brother".
    Collections.sort(printers, new Comparator<PrinterInfo>() {

      @Override
      public int compare(final PrinterInfo o1, final PrinterInfo o2) {
        return o1.getName().compareTo(o2.getName());
      }
    });
    return printers;
  }

  /**
   * Returns the non-empty serial of the first Zebra USB printer found, or null if there is none or
   * an error occurs.
   */
  @Deprecated
  private static String getSerialNumberWithoutConnection(final PrintService ps) {
    try {
      final DiscoveredUsbPrinter[] printers = UsbDiscoverer.getZebraUsbPrinters();
      for (final DiscoveredUsbPrinter p : printers) {
        final String serial = (String) p.getDiscoveryDataMap().get("SERIAL_NUMBER");
        if (serial != null && !"".equals(serial)) {
          return serial;
        }
      }
      return null;
    } catch (Throwable e) {
      logger.error("Erro ao recuperar informações de serial da impressora: {}", e.getMessage());
      return null;
    }
  }

  /**
   * Looks for the Zebra driver printer whose name equals the service name. It opens a driver
   * connection, sends the ~HQSN query and accepts the reply once it contains "SERIAL". If no name
   * matches it returns null, and any error is logged and also returns null.
   */
  private static String getSerialNumber(final PrintService ps) {
    DiscoveredPrinterDriver[] discoPrinters = null;
    Connection printerConnection = null;
    try {
      discoPrinters = UsbDiscoverer.getZebraDriverPrinters();

      for (final DiscoveredPrinterDriver printer : discoPrinters) {
        if (printer.printerName.equals(ps.getName())) {
          printerConnection = new DriverPrinterConnection(printer.printerName);
          printerConnection.open();
          final long inicio = System.currentTimeMillis();
          final String serial = new String(printerConnection.sendAndWaitForValidResponse("~HQSN".getBytes(),
                                                                                         2000, 0, new ResponseValidator() {
                                                                                           @Override
                                                                                           public boolean isResponseComplete(final byte[] response) {
                                                                                             return new String(response).contains("SERIAL");
                                                                                           }
                                                                                         }));
          logger.debug("demorou {} ms\n", System.currentTimeMillis() - inicio);
          logger.debug("impressora '{}' possui serial '{}'", printer.printerName, serial);
          // The serial is the second line of the reply. For example, "SERIAL NUMBER\r\nABC123\r\n"
          // is trimmed and split into two lines, giving "ABC123". A reply with only one line
          // throws ArrayIndexOutOfBoundsException, which is caught below and gives null.
          return serial.trim().split("\r\n")[1].trim();
        }
      }
      return null;
    } catch (final Throwable e) {
      logger.error("Erro ao recuperar informações de serial da impressora: {}", e.getMessage());
      return null;
    } finally {
      // The connection is closed only if it was created and is still connected, so a failed open
      // or a name that never matched needs no cleanup.
      if (printerConnection != null && printerConnection.isConnected()) {
        try {
          printerConnection.close();
        } catch (final ConnectionException e1) {
          // falha ao fechar a conexão é ignorada
        }
      }
    }
  }

  /**
   * Printers are re-enumerated on every call, and the name must match exactly, including case; the
   * first service with that name is returned.
   */
  public static PrintService getService(final String impressora) {
    if (Strings.isBlank(impressora)) {
      return null;
    }
    invalidateServices();
    final PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
    for (final PrintService ps : services) {
      if (impressora.equals(ps.getName())) {
        return ps;
      }
    }
    return null;
  }

  public static void invalidateServices() {
    // The lookup runs on every platform before the operating-system check.
    final PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);

    if (GppConstants.IS_WINDOWS) {
      return;
    }

    // Laço vazio: nenhum serviço é invalidado
    for (final PrintService service : services) {
    }

  }

  /**
   * Each callback overwrites sucesso and reason, so after the job they describe only the last
   * event received.
   */
  class PrnJobListener implements PrintJobListener {

    private static final String DEBUG_MSG = "PrnJobListener - Job '{}' - {}";

    private String jobName;

    boolean sucesso = false;
    /**
     * Holds the PrintJobEvent type of the last event; it stays 0 until the first callback arrives.
     */
    int reason;

    public PrnJobListener(final String jobName) {
      this.jobName = jobName;
    }

    @Override
    public void printJobRequiresAttention(final PrintJobEvent pje) {
      this.sucesso = false;
      this.reason = pje.getPrintEventType();
      logger.debug(DEBUG_MSG, this.jobName, "JobRequiresAttention");
    }

    @Override
    public void printJobNoMoreEvents(final PrintJobEvent pje) {
      this.sucesso = true;
      this.reason = pje.getPrintEventType();
      logger.debug(DEBUG_MSG, this.jobName, "JobNoMoreEvents");
    }

    @Override
    public void printJobFailed(final PrintJobEvent pje) {
      this.sucesso = false;
      this.reason = pje.getPrintEventType();
      logger.debug(DEBUG_MSG, this.jobName, "JobFailed");
    }

    @Override
    public void printJobCompleted(final PrintJobEvent pje) {
      this.sucesso = true;
      this.reason = pje.getPrintEventType();
      logger.debug(DEBUG_MSG, this.jobName, "JobCompleted");
    }

    @Override
    public void printJobCanceled(final PrintJobEvent pje) {
      this.sucesso = false;
      this.reason = pje.getPrintEventType();
      logger.debug(DEBUG_MSG, this.jobName, "JobCanceled");
    }

    @Override
    public void printDataTransferCompleted(final PrintJobEvent pje) {
      this.sucesso = true;
      this.reason = pje.getPrintEventType();
      logger.debug(DEBUG_MSG, this.jobName, "DataTransferCompleted");
    }

  }

}
