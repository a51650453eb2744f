/*
 * Keeps one MQTT subscription through which remote print jobs arrive, and sends each one to a
 * local printer. The singleton starts the shared MQTT client when it is built. If that fails, a
 * daemon thread retries every 60 s and replays the subscription once it connects. subscribe,
 * unsubscribe and refreshSubscription record the wanted state in wantSubscribed and compare the
 * current topic, re-read on each call, with subscribedTopic, so a queue change leaves the old
 * topic first. Each incoming message updates the counters and is printed to printerName. The
 * package-private constructor takes a Broker and a topic supplier, marks itself started and skips
 * connecting.
 */
package br.com.ixvarix.printerproxy.user.printing;

import br.com.ixvarix.mqtt.client.GtiMqttClient;
import br.com.ixvarix.mqtt.client.MqttBrokerConnectionOptions;
import br.com.ixvarix.printerproxy.agent.api.InstallationResourceApi;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.printerproxy.user.backend.GppClientRegistry;

import com.obadaro.jinah.common.util.Strings;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemotePrintingService {
	
	private static final Logger logger = LoggerFactory.getLogger(RemotePrintingService.class);

	/**
	 * Created lazily by getInstance under the class lock.
	 */
	private static RemotePrintingService instance;
	
	private final String mqttAddress;
	/**
	 * True only after broker.subscribe succeeded for subscribedTopic; cleared by leave or by a
	 * failed subscribe.
	 */
	private boolean enabled = false;
	/**
	 * Set by connect; the retry loop keeps running while it is false.
	 */
	private boolean started = false;

	/**
	 * Read when each message arrives, so setPrinterName applies to later messages; null until it
	 * is set.
	 */
	private String printerName;
	
	private volatile long lastMessageAt;
	private final AtomicInteger received = new AtomicInteger();
	private static final long RETRY_INTERVAL_MS = 60_000;
	private final MqttBrokerConnectionOptions opts;
	/**
	 * The caller's intent, kept across failures so the retry thread and refreshSubscription can
	 * restore the subscription.
	 */
	private volatile boolean wantSubscribed = false;
	private Thread retryThread;

	/**
	 * The topic actually subscribed; null after leaving it.
	 */
	private volatile String subscribedTopic;

	private final Broker broker;
	private final Supplier<String> topics;

	/**
	 * Has no broker options and no address, and is marked started, so subscribe calls the given
	 * Broker directly.
	 */
	RemotePrintingService(Broker broker, Supplier<String> topics) {
		this.broker = broker;
		this.topics = topics;
		this.opts = null;
		this.mqttAddress = null;
		this.started = true;
	}
	
	private RemotePrintingService() {
		this.broker = new Broker() {
			@Override
			public void subscribe(String topic) throws MqttException {
				// Each subscription gets a fresh listener.
				GtiMqttClient.instance.subscribe(topic, newListener());
			}

			@Override
			public void unsubscribe(String topic) throws MqttException {
				GtiMqttClient.instance.unsubscribe(topic);
			}
		};
		this.topics = this::topicFromInstallation;
		logger.info("Habilitando o MQTT para impressão remota");
		// A RuntimeException here leaves opts null; connect then returns false without scheduling
		// a retry, so this instance never starts.
		MqttBrokerConnectionOptions o;
		try {
			o = new MqttBrokerConnectionOptions();
		} catch (RuntimeException e) {
			logger.error("Impressão remota sem configuração de broker: {}", e.getMessage());
			o = null;
		}
		this.opts = o;
		this.mqttAddress = (o != null ? o.getBroker().toString() : null);
		connect();
	}

	/**
	 * Tenta conectar ao broker MQTT. Em caso de RuntimeException, registra um
	 * aviso e agenda novas tentativas em segundo plano; ao conectar com
	 * sucesso, reaplica a inscrição, se houver.
	 */
	private synchronized boolean connect() {
		if (opts == null) {
			return false;
		}
		try {
			GtiMqttClient.instance.start("gpp-user:", opts);
			started = true;
			return true;
		} catch (RuntimeException e) {
			started = false;
			logger.warn("Impressão remota indisponível ({}). Nova tentativa em {} s.",
					e.getMessage(), RETRY_INTERVAL_MS / 1000);
			// Called while holding this monitor; scheduleRetry locks the same object, and the lock
			// is reentrant.
			scheduleRetry();
			return false;
		}
	}

	/** Uma única thread de reconexão por vez; encerra ao conectar. */
	private synchronized void scheduleRetry() {
		// If connect fails again from inside the retry thread, this returns because that thread is
		// alive, and the existing loop keeps trying.
		if (retryThread != null && retryThread.isAlive()) {
			return;
		}
		retryThread = new Thread(() -> {
			// Each pass sleeps 60 000 ms before trying; an interrupt ends the thread.
			while (!started) {
				try {
					Thread.sleep(RETRY_INTERVAL_MS);
				} catch (InterruptedException e) {
					return;
				}
				if (connect() && wantSubscribed) {
					subscribe();
				}
			}
		}, "gpp-mqtt-retry");
		// Daemon, so a pending retry does not keep the JVM alive.
		retryThread.setDaemon(true);
		retryThread.start();
	}

	public static synchronized RemotePrintingService getInstance() {
		if (instance == null) {
			instance = new RemotePrintingService();
		}
		return instance;
	}

	/**
	 * Inscreve no tópico atual. Relê o tópico a cada chamada para que, após
	 * troca de fila, o novo tópico seja aplicado. Idempotente.
	 */
	public synchronized void subscribe() {
		// Set before the started check, so the retry thread subscribes once it connects.
		wantSubscribed = true;
		if (!started) {
			logger.info("Impressão remota ainda não conectada; assino o tópico quando conectar.");
			return;
		}
		String topic = getTopic();
		// Fila mudou: limpa a inscrição anterior.
		if (subscribedTopic != null && !subscribedTopic.equals(topic)) {
			leave(subscribedTopic);
		}
		// A blank or null topic returns with nothing subscribed, but wantSubscribed stays true, so
		// a later refreshSubscription tries again.
		if (Strings.isBlank(topic)) {
			return;
		}
		// Example: subscribedTopic "t1/remoteGpp/u7", enabled, same topic: no broker call.
		if (enabled && topic.equals(subscribedTopic)) {
			return; // já inscrito no tópico certo
		}
		try {
			broker.subscribe(topic);
			enabled = true;
			subscribedTopic = topic;
			logger.info("Subscrição feita com sucesso para o tópico {}", topic);
		} catch (Exception e) {
			// subscribedTopic keeps its earlier value, so the next subscribe or refresh call tries
			// again.
			enabled = false;
			logger.warn("Subscrição não pode ser realizada para o tópico {}", topic);
		}
	}

	public synchronized void unsubscribe() {
		wantSubscribed = false;
		// Falls back to the computed topic when none is recorded, for example after a failed
		// subscribe.
		String topic = (subscribedTopic != null ? subscribedTopic : getTopic());
		if (Strings.isBlank(topic)) {
			return;
		}
		leave(topic);
	}

	/**
	 * Reaplica a inscrição segundo a configuração da instalação. Sem efeito se
	 * nada mudou.
	 */
	public synchronized void refreshSubscription() {
		String topic = getTopic();
		// Returns early only when the topic is unchanged and it is either subscribed or not
		// wanted. If it is wanted but enabled is false after a failure, it goes on to subscribe
		// and retries.
		if (Objects.equals(topic, subscribedTopic) && (enabled || !wantSubscribed)) {
			return;
		}
		logger.info("Configuração mudou: fila {} -> {}", subscribedTopic, topic);
		if (wantSubscribed) {
			subscribe();
		} else if (subscribedTopic != null) {
			leave(subscribedTopic);
		}
	}

	private IMqttMessageListener newListener() {
		return new IMqttMessageListener() {
			
			@Override
			public void messageArrived(String topic, MqttMessage data) throws Exception {
				// Runs on the MQTT client's callback thread; volatile and atomic fields let the
				// getters on other threads see the updates.
				lastMessageAt = System.currentTimeMillis();
				int n = received.incrementAndGet();
				logger.info("Impressão remota recebida #{} ({} bytes) no tópico {}", n, data.getPayload().length, topic);
				// The payload bytes are decoded as UTF-8, the encoding the printing path sends.
				new PrinterProxyService().print(printerName, "", new String(data.getPayload(), StandardCharsets.UTF_8), new PrintJobAdapter() {
					
					@Override
			        public void printDataTransferCompleted(PrintJobEvent pje) { 
						// The event's hashCode is used only as an id in the logs.
						logger.warn("Vai iniciar a impressão {}", pje.hashCode());
					}
					
					@Override
					public void printJobFailed(PrintJobEvent pje) {
						logger.warn("A impressão {} falhou", pje.hashCode());
					}
					
					@Override
	                public void printJobCompleted(PrintJobEvent pje) {
						logger.info("Impressão {} foi realizada com sucesso", pje.hashCode());
					}
				});
			}
		};
	}

	private void leave(String topic) {
		// Before connecting, this changes neither enabled nor subscribedTopic.
		if (!started) {
			return;
		}
		try {
			broker.unsubscribe(topic);
			logger.info("Remoção da subscrição com sucesso para o tópico {}", topic);
		} catch (Exception e) {
			logger.warn("Subscrição não pode ser removida para o tópico {}", topic);
		}
		// Cleared even if unsubscribe threw.
		enabled = false;
		if (topic.equals(subscribedTopic)) {
			subscribedTopic = null;
		}
	}

	/** Indica se está inscrito no tópico (escuta ativa). */
	public boolean isEnabled() {
		return enabled;
	}

	/** Indica se conectou ao broker MQTT com sucesso. */
	public boolean isStarted() {
		return started;
	}

	public String getTopic() {
		return topics.get();
	}

	private String topicFromInstallation() {
		InstallationResourceApi api = GppClientRegistry.instance()
				.lookup("InstallationResourceApi");
		try {
			InstallationInfo info = api.info();
			// Both the tenant id and the unit external id are needed; for example, "t1" and "u7"
			// give "t1/remoteGpp/u7".
			if (info == null || !Strings.isNotBlank(info.getTenantId())
					|| info.getUnit() == null || !Strings.isNotBlank(info.getUnit().getExternalId())) {
				return null;
			}
			return String.format("%s/remoteGpp/%s", info.getTenantId(), info.getUnit().getExternalId());
		} catch (RemoteException e) {
			logger.warn("Não foi possível obter o tópico uma vez que a instalação ainda não foi realizada.");
			return null;
		}
	}

	/** Endereço do broker MQTT usado, ou null se ausente. */
	public String getMqttAddress() {
		return mqttAddress;
	}

	/** Momento (epoch ms) da última mensagem recebida; 0 se nunca. */
	public long getLastMessageAt() {
		return lastMessageAt;
	}

	/** Total de mensagens de impressão recebidas desde a inicialização. */
	public int getReceivedCount() {
		return received.get();
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	/** Broker MQTT por trás da instância: real no singleton, substituível em testes. */
	interface Broker {
		void subscribe(String topic) throws Exception;
		void unsubscribe(String topic) throws Exception;
	}

}
