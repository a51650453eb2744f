package br.com.ixvarix.printerproxy.user.printing;

/**
 * Comando de impressão da API v2: a aplicação que pede e o documento.
 */
public class PrintCmd {

  private String app;
  private PrintDoc document;

  public String getApp() {
    return app;
  }

  public void setApp(String app) {
    this.app = app;
  }

  public PrintDoc getDocument() {
    return document;
  }

  public void setDocument(PrintDoc document) {
    this.document = document;
  }
}
