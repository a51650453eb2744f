package br.com.ixvarix.printerproxy.user.printing;

/**
 * Conteúdo de uma impressão aceita: quem pediu, em que impressora e o nome do job.
 */
public class PrintCmdSuccess {

  private final String app;
  private final String printOn;
  private final String jobName;

  public PrintCmdSuccess(String app, String printOn, String jobName) {
    this.app = app;
    this.printOn = printOn;
    this.jobName = jobName;
  }

  public String getApp() {
    return app;
  }

  public String getPrintOn() {
    return printOn;
  }

  public String getJobName() {
    return jobName;
  }
}
