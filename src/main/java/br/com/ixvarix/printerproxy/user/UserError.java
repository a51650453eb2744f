package br.com.ixvarix.printerproxy.user;

import br.com.ixvarix.printerproxy.ErrorCodeUtil;
import br.com.ixvarix.printerproxy.GppErrorCode;

/**
 * User agent error codes. Each {} in a template is filled, in order, by one argument given to
 * message().
 */
public enum UserError implements GppErrorCode {

  /**
   * Agente não encontrado em nenhuma porta da faixa
   */
  RMI_SEM_CONEXAO("GPP-U0001", "Não foi possível conectar com o gpp-agent."), //

  /**
   * Lookup antes da conexão com o agente
   */
  RMI_NOT_READY("GPP-U0002", "A conexão com o gpp-agent ainda não está pronta."), //

  /**
   * Serviço com tipo inesperado (variável: nome do serviço)
   */
  RMI_LOOKUP_CAST("GPP-U0003", "Serviço '{}' do gpp-agent não é do tipo esperado."), //

  /**
   * Serviço não registrado no agente (variável: nome do serviço)
   */
  RMI_LOOKUP_NOT_BOUND("GPP-U0004", "Serviço '{}' não está registrado no gpp-agent."), //

  /**
   * Erro no lookup (variável: nome do serviço)
   */
  RMI_LOOKUP("GPP-U0005", "Erro ao localizar o serviço '{}' do gpp-agent."), //

  /**
   * Erro na chamada remota ao agente
   */
  RMI_REMOTE_EXCEPTION("GPP-U0006", "Erro na comunicação com o gpp-agent."), //

  /**
   * Nenhuma impressora escolhida
   */
  PRN_NOT_DEFINED("GPP-U0007", "Nenhuma impressora foi definida para impressão."), //

  /**
   * Documento sem conteúdo (variável: título)
   */
  PRN_NO_DATA("GPP-U0008", "Documento '{}' não tem dados para imprimir."), //

  /**
   * Impressora não existe no S.O. (variável: nome da impressora)
   */
  PRN_NOT_EXISTS("GPP-U0009", "A impressora '{}' não existe."), //

  /**
   * Erro ao enviar o comando de impressão (variável: detalhe)
   */
  PRN_COMMAND_ERROR("GPP-U0010", "Erro ao enviar o comando de impressão: {}"), //

  /**
   * Requisição de impressão inválida (variável: detalhe)
   */
  PRN_BAD_REQUEST("GPP-U0011", "Requisição de impressão inválida. {}");

  private final String code;
  private final String msgTemplate;

  UserError(String codigo, String msgTemplate) {
    this.code = codigo;
    this.msgTemplate = msgTemplate;
  }

  @Override
  public String code() {
    return code;
  }

  @Override
  public String message(Object... args) {
    return ErrorCodeUtil.message(this, args);
  }

  @Override
  public String messageTemplate() {
    return msgTemplate;
  }
}
