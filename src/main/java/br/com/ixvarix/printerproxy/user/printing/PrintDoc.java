package br.com.ixvarix.printerproxy.user.printing;

/**
 * Documento a imprimir: título do job e o conteúdo cru (ZPL, EPL...).
 */
public class PrintDoc {

  private String title;
  private String content;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }
}
