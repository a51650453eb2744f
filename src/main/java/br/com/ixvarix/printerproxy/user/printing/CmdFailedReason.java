package br.com.ixvarix.printerproxy.user.printing;

/**
 * Motivo de uma falha: código, mensagem para o usuário e detalhe para o desenvolvedor.
 */
public class CmdFailedReason {

  private String code;
  private String userMessage;
  private String developerMessage;

  public CmdFailedReason() {
  }

  /** O detalhe para o desenvolvedor repete a mensagem do usuário. */
  public CmdFailedReason(String code, String userMessage) {
    this(code, userMessage, userMessage);
  }

  public CmdFailedReason(String code, String userMessage, String developerMessage) {
    this.code = code;
    this.userMessage = userMessage;
    this.developerMessage = developerMessage;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getUserMessage() {
    return userMessage;
  }

  public void setUserMessage(String userMessage) {
    this.userMessage = userMessage;
  }

  public String getDeveloperMessage() {
    return developerMessage;
  }

  public void setDeveloperMessage(String developerMessage) {
    this.developerMessage = developerMessage;
  }
}
