/*
 * Mutable bean for a printing-API reply: a success flag, a failure reason and untyped content. The
 * two-argument constructor leaves content null. Nothing here ties success to whether reason is
 * set, so callers must keep the two consistent.
 */
package br.com.ixvarix.printerproxy.user.printing;

/**
 * Resposta da API de impressão: sucesso com conteúdo, ou falha com o motivo.
 */
public class CmdResult {

  private boolean success;
  private CmdFailedReason reason;
  private Object content;

  public CmdResult() {
  }

  public CmdResult(boolean success, CmdFailedReason reason) {
    this.success = success;
    this.reason = reason;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public CmdFailedReason getReason() {
    return reason;
  }

  public void setReason(CmdFailedReason reason) {
    this.reason = reason;
  }

  public Object getContent() {
    return content;
  }

  public void setContent(Object content) {
    this.content = content;
  }
}
