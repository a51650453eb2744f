package br.com.ixvarix.mqtt.client;

import com.obadaro.jinah.common.util.Preconditions;
import com.obadaro.jinah.common.util.Strings;

import java.net.URI;
import java.util.Optional;

/**
 * Holds parameters needed to connect to a MQTT broker
 * <p>
 * Parametros sao coletados de system properties e system environment
 * variables (construtor sem argumentos) ou informados via construtor.
 * </p>
 * <p>
 * Os parämetros são:<br>
 * (env/prop) valor<br>
 * OBRIGATÓRIO: (GTI_MQTT_BROKER_URL) endereço para conexão 
 * OPCIONAL: (GTI_MQTT_BROKER_USR) usuario para autenticacao
 * OPCIONAL: (GTI_MQTT_BROKER_PWD) senha para autenticacao
 *      WARNING: OBRIGATÓRIO SE HOUVER USR, SENÃO DA ERRO!
 * OPCIONAL: (GTI_MQTT_CONNECT_TIMEOUT) timeout para conexao - default 10000
 * OPCIONAL: (GTI_MQTT_CLIENT_PERSISTENCE)
 *      vazio ou "memory" para memory persistence
 *      ou "dir:" + diretorio para file persistence
 *  OPCIONAL/COMPUTED: Status topic
 *      tópico para enviar status do client caso ele seja 'online' ou não
 *      <ul>
 *      <li>{@link MqttBrokerConnectionOptions#HELLO_APP}</li>
 *      <li>{@link MqttBrokerConnectionOptions#HELLO_GPP}</li>
 *      <li>{@link MqttBrokerConnectionOptions#HELLO_THING}</li>
 *      </ul>
 * </p>
 * <br>
 * Opcoes de conexao gerenciadas por esta classe
 * <ul>
 * 	<li>Broker URI</li>
 * 	<li>usuario/senha para autenticacao</li>
 * 	<li>timeout de conexao</li>
 *  <li>persistence</li>
 * 	<li>status topic</li>
 * </ul>
 *
 */
public class MqttBrokerConnectionOptions {

	private static final int CONNECT_TIMEOUT_DEFAULT = 10000;

	// variaveis de ambiente e system properties possiveis
	private static final String BROKER_URL          = "GTI_MQTT_BROKER_URL";
	private static final String BROKER_USR          = "GTI_MQTT_BROKER_USR";
	private static final String BROKER_PWD          = "GTI_MQTT_BROKER_PWD";
	private static final String CONNECT_TIMEOUT     = "GTI_MQTT_CONNECT_TIMEOUT";
	private static final String PERSISTENCE         = "GTI_MQTT_CLIENT_PERSISTENCE";

	// prefixos
	private static final String DIR_PREFIX = "dir:";
	
	public static boolean isMemoryPersistence( final String persistence ) {
		return Strings.isBlank(persistence) || ("memory".equalsIgnoreCase(persistence));
	}
	
	public static boolean isFilePersistence( final String persistence ) {
		return persistence != null && persistence.startsWith(DIR_PREFIX);
	}
	
	public static String persistenceDirectory( final String persistence ) {
		if( isFilePersistence(persistence) ) {
			// For example, "dir:/var/mqtt" gives "/var/mqtt".
			return persistence.substring(DIR_PREFIX.length());
		}
		throw new IllegalArgumentException("persitence String does not represent a directory: "+persistence);
	}

	/** mqtt broker url, OBRIGATORIO */
	private final URI broker;

	// opcionais

	private final String user;
	private final char[] password;
	private final int connectTimeout;
	private final String persistence;
	private String helloTopic;

	// helper de status
	public static final String HELLO_APP = "ciao/app";
	public static final String HELLO_GPP = "ciao/gpp";
	public static final String HELLO_THING = "ciao/thing";

	/**
	 * Cria objeto e determina TODOS os parametros de conexao
	 * com o MQTT broker com base nos valores informados nas
	 * system properties e system environment variables.<br>
	 * Estes parametros deverao estar configurados corretamente
	 * <p>
	 * Para isso utilizar os nomes:
	 * <ul>
	 * <li>{@value #BROKER_URL}</li>
	 * <li>{@value #BROKER_USR}</li>
	 * <li>{@value #BROKER_PWD} - *</li>
	 * <li>{@value #CONNECT_TIMEOUT}</li>
	 * <li>{@value #PERSISTENCE}</li>
	 * </ul>
	 * <p>
	 * (*) OBRIGATÓRIO se algum usuario eh informado
	 */
	public MqttBrokerConnectionOptions() {
		// A missing broker URL throws IllegalStateException from SysEnvParams.get. A malformed one
		// makes URI.create throw IllegalArgumentException.
		broker           = URI.create( SysEnvParams.get(MqttBrokerConnectionOptions.BROKER_URL) );
		// A non-numeric value makes Integer.valueOf throw NumberFormatException here.
		connectTimeout   = SysEnvParams.getInt(CONNECT_TIMEOUT).orElse(CONNECT_TIMEOUT_DEFAULT);

		user             = SysEnvParams.get(BROKER_USR, true).orElse(null);
		String pwd = null;
		// The password is only read when a user is configured. A password without a user is
		// ignored, and password stays null.
		if (user != null) {
			pwd = SysEnvParams.get(BROKER_PWD, true).orElse(null);
			if (Strings.isBlank(pwd)) {
				throw new IllegalStateException(
						String.format(
								"%s is required if %s was informed",
								BROKER_PWD, BROKER_USR
						)
				);
			}
		}
		this.password = pwd != null ? pwd.toCharArray() : null;
		// null here selects memory persistence in GtiMqttClient.
		this.persistence = SysEnvParams.get(MqttBrokerConnectionOptions.PERSISTENCE, true).orElse(null);
	}

	/**
	 * Cria objeto informando apenas o endpoint do MQTT broker.
	 *
	 * @param broker
	 *            endpoint MQTT broker, Ex:
	 *            {@code tcp://mqtt3.thingspeak.com:1883}
	 */
	public MqttBrokerConnectionOptions(final String broker) {
		this(broker, null, null, null, null);
	}

	/**
	 * Cria objeto informando o endpoint do MQTT broker e a persistencia.
	 *
	 * @param broker
	 *            endpoint MQTT broker, Ex:
	 *            {@code tcp://mqtt3.thingspeak.com:1883}
	 * @param persitence
	 * 		'memory' ou ("dir:" + path) para file persitence
	 */
    public MqttBrokerConnectionOptions(final String broker, final String persitence) {
        this(broker, persitence, null, null, null);
    }
    
	/**
	 * Cria objeto informando cada um dos parametros de conexao
	 * com as restricoes:
	 *      - broker obrigatorio
	 *      - usuario: se informado senha tambem deve ser informada
	 *      - persitencia 'memory' ou ("dir:" + path) para file persitence
	 * Caso o timeout seja nulo sera usado o valor padrao
	 *
	 * @param broker endpoint MQTT broker, Ex: {@code tcp://mqtt3.thingspeak.com:1883}
	 * @param persitence 'memory' ou ("dir:" + path) para file persitence
	 * @param user usuario para conexao
	 * @param pwd senha para conexao (necessaria se usuario)
	 * @param connectTimeout timeout de coneccao
	 */
	public MqttBrokerConnectionOptions(final String broker, final String persitence, final String user, final String pwd, final Integer connectTimeout) {
		Preconditions.checkArgument(Strings.isNotBlank(broker), "broker is required");
		this.broker = URI.create(broker);
		// A null timeout falls back to 10000.
		this.connectTimeout = Optional.ofNullable(connectTimeout).orElse(CONNECT_TIMEOUT_DEFAULT);
		this.user = user;
		String passwd = null;
		// A blank user is still stored, but it never requires or keeps a password. GtiMqttClient
		// only sends credentials for a non-blank user.
		if (Strings.isNotBlank(user)) {
			if (Strings.isBlank(pwd)) {
				throw new IllegalStateException( "pwd is required if user was informed" );
			}
			passwd = pwd;
		}
		this.password = passwd != null ? passwd.toCharArray() : null;
        this.persistence = persitence;
	}

    /**
     * Define o status topic a ser utilizado
     * @param part cada parte será separada por '/'
     * @return this
     */
    public MqttBrokerConnectionOptions buildHelloTopic( final String... part ) {
    	// A null or empty argument leaves any previous hello topic unchanged.
    	if( part == null || part.length == 0 ) 
    		return this;
    	final StringBuilder sb = new StringBuilder();
    	for( String p : part ) {
			// Every part is followed by "/", so the trailing separator is always removed below.
			// For example, ("ciao/app", "x") gives "ciao/app/x".
			sb.append(p).append("/");
		}
    	// remove ending '/'
    	if( sb.charAt( sb.length() - 1 ) == '/' ) {
    		sb.deleteCharAt( sb.length() - 1 );
    	}
    	helloTopic = sb.toString();
    	return this;
    }
    
	/**
	 * @return the broker
	 */
	public URI getBroker() {
		return broker;
	}

	/**
	 * @return the connectTimeout
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @return the password
	 */
	public char[] getPassword() {
		return password;
	}

	/**
	 * @return the persistence
	 */
	public String getPersistence() {
		return persistence;
	}

	/**
	 * @return {@link #helloTopic}
	 */
	public String getHelloTopic() {
		return helloTopic;
	}

	/**
	 * Atualiza o topico de status
	 *
	 * @param topic
	 */
	public void setHelloTopic(String topic) {
		helloTopic = topic;
	}

}
