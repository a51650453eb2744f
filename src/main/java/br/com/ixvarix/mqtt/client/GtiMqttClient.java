package br.com.ixvarix.mqtt.client;

import com.obadaro.jinah.common.util.Preconditions;
import com.obadaro.jinah.common.util.Strings;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cliente MQTT singleton.
 * <p>
 * Mantém apenas uma conexão ao broker.
 * <p>
 * O client id é formado pelo prefixo da aplicação seguido do hostname.
 * Ex: [clientApp]:[hostname]
 * Utiliza persistência em memória ou em arquivo, conforme as opções de conexão.
 * 
 * @see MqttBrokerConnectionOptions
 */
public enum GtiMqttClient {
	/**
	 * Being an enum, there is exactly one instance per class loader, so every caller shares one
	 * broker connection, client id and hello topic.
	 */
	instance;

	private static final Logger logger = LoggerFactory.getLogger(GtiMqttClient.class);
	
	public static final int QOS_0 = 0;
	public static final int QOS_1 = 1;
	public static final int QOS_2 = 2;

	// appId (informed)	
	private String clientApp;
	// app prefix for translate to paho and store settings
	private String clientAppPfx;
	// connetion opts
	private MqttBrokerConnectionOptions opts;
	// singleton client
	private MqttClient client;
	private String host;
	// full client id
	private String clientId;

	/**
	 * Inicializa (Conecta) ao singleton para a aplicacao informada
	 * 
	 * @param clientApp
	 * @param opts
	 */
	public void start(String clientApp, final MqttBrokerConnectionOptions opts) {
		Preconditions.checkArgument(Strings.isNotBlank(clientApp), "clientApp is required");
		Preconditions.checkArgumentNotNull(opts, "opts is required");
		logger.info("MQTT Start - Client APP: {} - HelloTopic: {}", clientApp, opts.getHelloTopic());
		// The blank check above guarantees the trimmed value is non-empty, so the prefix is never
		// just ":".
		this.clientApp = clientApp.trim();
		clientAppPfx = this.clientApp+":";
		// This must run before opts is replaced: the goodbye message sent while disconnecting uses
		// the previous options' hello topic, on the old connection.
		disconnect();
		this.opts = opts;
		connect();
	}

	/**
	 * Faz a desconexao do MQTT singleton
	 */
	public void stop() {
		logger.info("MQTT Stop - Client APP: {}", clientApp);
		disconnect();
	}

	/**
	 * Publica a mensagem no MQTT broker. Utiliza QOS 1 e retained
	 * 
	 * @see {@link #publish(String, String, String, int, boolean)}
	 * 
	 * @param tenantId
	 * @param topic
	 * @param data
	 */
	public void publish(String tenantId, String topic, String data) {
		// Defaults to QoS 1 and retained, so the broker keeps this payload and hands it to every
		// later subscriber of the topic.
		publish(tenantId, topic, data, QOS_1, true);
	}

	/**
	 * Publica a mensagem no MQTT broker. Utiliza QOS 1
	 * 
	 * @see {@link #publish(String, String, String, int, boolean)}
	 * 
	 * @param tenantId
	 * @param topic
	 * @param data
	 * @param retained
	 */
	public void publish(String tenantId, String topic, String data, boolean retained) {
		publish(tenantId, topic, data, QOS_1, retained);
	}

	/**
	 * Publish to MQTT Broker
	 * 
	 * @param tenantId
	 * @param topic
	 *            prefixed with tenantId + '/'
	 * @param data
	 * @param qos
	 * @param retained
	 */
	public void publish(String tenantId, String topic, String data, int qos, boolean retained) {
		// Publish failures are logged and swallowed, never rethrown. Only subscribe and
		// unsubscribe let MqttException reach the caller.
		Preconditions.checkArgument(Strings.isNotBlank(tenantId), "tenantId is required");
		Preconditions.checkArgument(Strings.isNotBlank(topic),    "topic is required");
		Preconditions.checkArgument(Strings.isNotBlank(data),     "data is required");
		Preconditions.checkArgument(qos >= QOS_0 && qos <= QOS_2, "invalid qos value");
		// The tenant becomes the first topic level, for example tenant "t1" and topic
		// "sensor/temp" give "t1/sensor/temp".
		final String fullTopic = tenantId + "/" + topic;
		logger.trace("[_tid:{}] PUBLISH '{}', qos: {}, retained: {} | DATA: {}", tenantId, fullTopic, qos, retained, data);
		if (client == null) {
			logger.error("[_tid:{}] Erro ao enviar mensagem para o tópico \"{}\": cliente não iniciado", tenantId, fullTopic);
			return;
		}
		try {
			// String.getBytes() encodes with the platform default charset.
			client.publish(fullTopic, data.getBytes(), qos, retained);
		}
		catch( MqttException e ) {
			logger.error("[_tid:{}] Erro ao enviar mensagem para o tópico \"{}\"", tenantId, fullTopic,  e );
		}
	}
 
	/**
	 * Subscribe a topic with a listener
	 *
	 * @param topic {@link String}
	 * @param listener {@link IMqttMessageListener}
	 */
	public void subscribe(final String topic, final IMqttMessageListener listener) throws MqttException {
		Preconditions.checkArgumentNotNull(topic, "topic is required");
		Preconditions.checkArgumentNotNull(listener, "listener is required");

		logger.debug("SUBSCRIBE {}", topic);
		try {
			client.subscribe(topic, listener);
		}
		catch (MqttException e) {
			logger.error("Subscribe - Erro subscribe. Topic: {}", topic, e);
			throw e;
		}
	}

	/**
	 * Unsubscribe a topic
	 *
	 * @param topic {@link String}
	 */
	public void unsubscribe(final String topic) throws MqttException {
		Preconditions.checkArgumentNotNull(topic, "topic is required");

		logger.debug("UNSUBSCRIBE {}", topic);
		try {
			client.unsubscribe(topic);
		}
		catch (MqttException e) {
			logger.error("Subscribe - Erro subscribe. Topic: {}", topic, e);
			throw e;
		}
	}


	/**
	 * Faz a desconexao do MQTT broker.
	 * Realiza tentativa de desconexao forçada em caso de falha.
	 * Ao final o objeto é sempre desvinculado para possibilitar
	 * uma nova criacao
	 */
	private void disconnect() {
		if( client != null ) {
			sayGoodbye();
			// try to disconnect regular way
			try {
				// Waits up to 5000 ms for in-flight work before the regular disconnect gives up.
				client.disconnect(5000);
			}
			catch(MqttException e) {
				logger.warn("Disconnect - Erro desconectar. Vou tentar desconexão forçada", e);
				// try to force disconnection
				try {
					client.disconnectForcibly();
				}
				catch(MqttException ex) {
					// no more alternatives, just let go :(
					logger.warn("Disconnect - Desconexão forçada falhou.", ex);
				}
			}
			finally {
				// clear the client callback and object
				logger.info("Disconnect - Removo callback e anulo client.");
				// The callback is detached and the client closed before the reference is dropped, so
				// the old client no longer reports connection events or publishes hello after a
				// restart.
				client.setCallback(null);
				close(client);
				client = null;
			}
		}
	}

	private static void close(MqttClient cli) {
		try {
			cli.close();
		}
		catch (MqttException e) {
			logger.warn("Close - Erro ao fechar o client.", e);
		}
	}

	private void sayGoodbye() {
		try {
			// A goodbye is only attempted on a live connection. Any failure is caught, so
			// disconnect always goes on to close and clear the client.
			if( client != null && client.isConnected() && Strings.isNotBlank(opts.getHelloTopic())) {
				client.publish( opts.getHelloTopic(), buildStatus( host, false, true ), QOS_1, true );
			}
		}
		catch (Exception e) {
			logger.warn("[{}] Não consegui dizer goodbye - tópico '{}'", clientId, opts.getHelloTopic(), e);
		}
	}

	/**
	 * Conecta ao MQTT broker
	 */
	private void connect() {
		// get hostname
		String hname;
		try {
			hname = InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e) {
			// Without a resolvable hostname, every such process of the same app shares the id
			// "app:_unknown".
			hname = "_unknown";
		}
		host = hname;
		// full client id
		clientId = clientAppPfx+host;

		MqttClient cli = null;
		try {
			cli = new MqttClient( opts.getBroker().toString(), clientId, persistence() );

			// connection options
			MqttConnectOptions connOpts = new MqttConnectOptions();
			// With clean session off, the broker keeps subscriptions and queued QoS 1/2 messages
			// across reconnects. The local persistence keeps in-flight ones.
			connOpts.setCleanSession(false);
			connOpts.setAutomaticReconnect(true);
			// The options hold milliseconds; paho takes whole seconds, rounded up.
			connOpts.setConnectionTimeout((opts.getConnectTimeout() + 999) / 1000);
			// user & pwd
			if (Strings.isNotBlank(opts.getUser())) {
				connOpts.setUserName(opts.getUser());
				if (opts.getPassword() != null && opts.getPassword().length > 0) {
					connOpts.setPassword(opts.getPassword());
				}
			}
			// last will
			if( Strings.isNotBlank(opts.getHelloTopic())) {
				// The retained will announces offline if the connection drops without a goodbye.
				// It carries no "ts" because its payload is fixed at connect time.
				connOpts.setWill( opts.getHelloTopic(), buildStatus( host, false, false ), QOS_1, true );
			}

			CallbackConnection helloCb = new CallbackConnection(cli);
			cli.setCallback( helloCb );
			cli.connect(connOpts);
			// The field is set only after a successful connect, so a failed start leaves client
			// null and closes the new client.
			client = cli;
		}
		catch (MqttException e) {
			logger.error("Erro ao conectar ao MQTT broker", e);
			if (cli != null) {
				close(cli);
			}
			throw new RuntimeException("Erro ao conectar ao MQTT broker");
		}
	}
	
	/**
	 * Builds the JSON status payload, for example online {"online":1,"host":"srv01","ts":"..."},
	 * goodbye {"online":0,"host":"srv01","ts":"..."}, will {"online":0,"host":"srv01"}.
	 */
	private static final byte[] buildStatus( final String host, boolean online, boolean goodbye ) {
		final StringBuilder sb = new StringBuilder();
		sb.append("{\"online\":").append(online?1:0).append(",\"host\":\"").append(host).append("\"");
		if (online || goodbye) {
			sb.append(",\"ts\":\"").append(Instant.now().toString()).append("\"");
		}
		sb.append("}");
		return sb.toString().getBytes();
	}

	/**
	 * The callback publishes through its own client reference, not the field. connectComplete can
	 * fire before the field is assigned, and the field may already point to a newer client. cbid
	 * tells the callbacks of successive clients apart in the logs.
	 */
	private final class CallbackConnection implements MqttCallbackExtended {
		private final String cbid = UUID.randomUUID().toString();
		private final MqttClient cli;

		CallbackConnection(MqttClient cli) {
			this.cli = cli;
		}

		public void messageArrived(String topic, MqttMessage message) throws Exception {
			// não se aplica
		}

		public void deliveryComplete(IMqttDeliveryToken token) {
			// do nothing
		}

		public void connectionLost(Throwable cause) {
			logger.error("[{}][CB:{}] MQTT: Connection lost", clientId, cbid, cause);
			// autoreconnection will do it's thing
		}

		/**
		 * This also runs after every automatic reconnect, so the retained hello replaces the will
		 * the broker may have published while offline.
		 */
		public void connectComplete(boolean reconnect, String serverURI) {
			if( reconnect ) {
				logger.info("[{}][CB:{}] MQTT: Reconnected", clientId, cbid);
			}
			else {
				logger.info("[{}][CB:{}] MQTT: Connect Complete", clientId, cbid);
			}

			// say hello!!
			try {
				if( Strings.isNotBlank(opts.getHelloTopic()) ) {
					cli.publish( opts.getHelloTopic(), buildStatus( host, true, false ), QOS_1, true );
				}
			}
			catch (MqttException e) {
				logger.error( "[{}][CB:{}] Erro ao enviar hello para tópico '{}'", clientId, cbid, opts.getHelloTopic(), e);
			}
		}
	}

	/* Memory or file backed persistence for paho connection, sessions and subscriptions */
	private MqttClientPersistence persistence() {
		MqttClientPersistence persistenceStrategy = null;
		// Blank or "memory" in any letter case selects memory. A value starting with "dir:",
		// matched case-sensitively, selects a file directory. Any other value makes
		// persistenceDirectory throw IllegalArgumentException, which is not caught in connect and
		// so escapes from start.
		if( MqttBrokerConnectionOptions.isMemoryPersistence( opts.getPersistence() ) ) {
			persistenceStrategy = new MemoryPersistence();
		}
		else {
			final String dir = MqttBrokerConnectionOptions.persistenceDirectory( opts.getPersistence() );
			persistenceStrategy = new MqttDefaultFilePersistence(dir);
		}
		return persistenceStrategy;
	}

}
