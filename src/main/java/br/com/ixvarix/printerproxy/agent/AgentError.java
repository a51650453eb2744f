package br.com.ixvarix.printerproxy.agent;

import br.com.ixvarix.printerproxy.ErrorCodeUtil;
import br.com.ixvarix.printerproxy.GppErrorCode;

/**
 * Agent error codes. Each {} in a template is meant to be filled, in order, by one argument given
 * to message(). For example, RMI_SEM_PORTA takes the first and last port of AGENT_PORT_RANGE, and
 * the KV entries take the bucket and then the key.
 */
public enum AgentError implements GppErrorCode {

  /**
   * Test-only entry with a single placeholder. Its code does not follow the GPP-A pattern.
   */
  JUST_FOR_UNIT_TEST("GPP-TEST", "Mensagem de teste. Um arg = {}"), //

  /**
   * Range de portas esgotado (variável: intervalo)
   */
  RMI_SEM_PORTA("GPP-A0001", "Não existe porta disponível para iniciar o endpoint do agente. Range: {}..{}"), //

  /**
   * Erro ao criar endpoint RMI
   */
  RMI_CREATE("GPP-A0002", "Erro ao criar endpoint do agente."), //

  /**
   * Endpoint off (não rodando)
   */
  RMI_OFF("GPP-A0003", "Endpoint não está configurado. Chamada fora de contexto?"), //

  /**
   * Erro ao bindar endpoint (variável: bindName)
   */
  RMI_BIND_ERROR("GPP-A0004", "Erro ao configurar endpoint: Bind '{}'."), //

  /**
   * Erro ao criar e configurar o endpoint
   */
  RMI_ERROR("GPP-A0005", "Erro ao criar e configurar endpoint."), //

  /**
   * Problemas de conexão com banco
   */
  DB_CONNECTION_ERROR("GPP-A0006", "Problemas de conexão com banco de dados. Erro {}: {}"), //

  /**
   * Erro ao ler KV (variável: bucket, chave)
   */
  DB_KEYVALUE_READ("GPP-A0007", "Erro ao ler dados (KV: {}). Chave: '{}'"), //

  /**
   * Erro ao inserir KV (variável: bucket, chave)
   */
  DB_KEYVALUE_INSERT("GPP-A0008", "Erro ao inserir dados (KV: {}). Chave: '{}'"), //

  /**
   * Erro ao atualizar KV (variável: bucket, chave)
   */
  DB_KEYVALUE_UPDATE("GPP-A0009", "Erro ao atualizar dados (KV: {}). Chave: '{}'"), //

  /**
   * Erro ao gravar dados da instalação no registro do Linux.
   */
  REG_LINUX_WRITE("GPP-A0015", "Erro ao gravar informações da instalação no \"registro\" do Linux."), //

  /**
   * Erro ao recuperar dados da instalação a partir do registro do Linux.
   */
  REG_LINUX_READ("GPP-A0016", "Erro ao recuperar informações da instalação a partir do \"registro\" do Linux."), //

  /**
   * Erro ao criar diretório do registro do Linux.
   */
  REG_LINUX_WRITE_DIR("GPP-A0017", "Não consegui criar pasta para gravar informações da instalação no \"registro\" do Linux."), //

  /**
   * Erro ao gravar dados da instalação no registro do Windows.
   */
  REG_WINDOWS_WRITE("GPP-A0018", "Erro ao gravar informações da instalação no registro do Windows."), //

  /**
   * Erro ao ler dados da instalação a partir do registro do Windows.
   */
  REG_WINDOWS_READ("GPP-A0019", "Erro ao recuperar informações da instalação a partir do registro do Windows."), //

  /**
   * Erro no assimilador de versão preexistente
   */
  ASSIMILADOR("GPP-A0020", "Erro durante o processo de assimilação de versão preexistente (1.x)."), //

  /**
   * Erro ao revalidar
   */
  LIC_REVALIDATE("GPP-A0021", "Erro ao revalidar licença."), //

  /**
   * Erro com database legado
   */
  LEGACY_DB_MIGRATION("GPP-A0034", "Erro ao realizar migração de banco legado (anterior v2.2)");

  private final String code;
  /**
   * Raw template with its {} placeholders. messageTemplate() returns it without formatting.
   */
  private final String msgTemplate;

  /**
   * codigo is the identifier returned by code(). The codes are not contiguous (A0009 is followed
   * by A0015), so a number's position says nothing about order.
   */
  AgentError(String codigo, String msgTemplate) {
    this.code = codigo;
    this.msgTemplate = msgTemplate;
  }

  @Override
  public String code() {
    return code;
  }

  @Override
  public String message(Object... args) {
    // Formatting is delegated along with this constant, so template and arguments are combined
    // outside the enum.
    return ErrorCodeUtil.message(this, args);
  }

  @Override
  public String messageTemplate() {
    return msgTemplate;
  }
}
