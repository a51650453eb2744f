package br.com.ixvarix.mqtt.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;

/** Job 21: GtiMqttClient on the MQTT broker of this machine (127.0.0.1:1883). */
class GtiMqttClientTest {

	private static final String BROKER = "tcp://127.0.0.1:1883";

	@Test
	void startsWithHelloPublishesSubscribesUnsubscribesAndSaysGoodbye() throws Exception {
		// A random id keeps this run's topics apart from other runs and from anything they left
		// retained on the broker.
		String id = "gpp-test-" + UUID.randomUUID();
		String hello = MqttBrokerConnectionOptions.HELLO_APP + "/" + id;
		BlockingQueue<String> watched = new LinkedBlockingQueue<>();
		MqttClient watcher = new MqttClient(BROKER, id + "-watcher", new MemoryPersistence());
		watcher.connect();
		IMqttMessageListener watch = (topic, m) -> watched.add(topic + " " + new String(m.getPayload(), StandardCharsets.UTF_8));
		// The watcher subscribes before start, so the "online" hello published by start can't be
		// missed.
		watcher.subscribe(hello, watch);
		watcher.subscribe("t1/" + id + "/out", watch);
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		try {
			GtiMqttClient.instance.start("gpp-test", new MqttBrokerConnectionOptions(BROKER)
					.buildHelloTopic(MqttBrokerConnectionOptions.HELLO_APP, id));
			// start publishes JSON on the hello topic that begins with "online":1 and then a host
			// field.
			assertTrue(watched.poll(10, TimeUnit.SECONDS).startsWith(hello + " {\"online\":1,\"host\":"));

			// The first argument becomes the topic prefix: publish("t1", id + "/out") arrives on
			// t1/<id>/out, as the next assertion shows.
			GtiMqttClient.instance.publish("t1", id + "/out", "dados");
			assertEquals("t1/" + id + "/out dados", watched.poll(10, TimeUnit.SECONDS));

			GtiMqttClient.instance.subscribe(id + "/in", (topic, m) -> received.add(new String(m.getPayload(), StandardCharsets.UTF_8)));
			// The watcher publishes at QoS 1 without retain; the client's listener must receive
			// this message.
			watcher.publish(id + "/in", "um".getBytes(StandardCharsets.UTF_8), 1, false);
			assertEquals("um", received.poll(10, TimeUnit.SECONDS));
			GtiMqttClient.instance.unsubscribe(id + "/in");
			watcher.publish(id + "/in", "dois".getBytes(StandardCharsets.UTF_8), 1, false);
			// After unsubscribe, two quiet seconds with nothing received stand in for "never
			// delivered".
			assertNull(received.poll(2, TimeUnit.SECONDS));

			GtiMqttClient.instance.stop();
			// stop announces "online":0 on the same hello topic before disconnecting.
			assertTrue(watched.poll(10, TimeUnit.SECONDS).startsWith(hello + " {\"online\":0,\"host\":"));
		} finally {
			// Clears the retained hello and message this test left on the broker.
			watcher.publish(hello, new byte[0], 1, true);
			// The finally block runs even when an assertion fails, so the broker is cleaned and
			// the watcher is closed in every case.
			watcher.publish("t1/" + id + "/out", new byte[0], 1, true);
			watcher.disconnect();
			watcher.close();
		}
	}

	@Test
	void aBrokerThatDoesNotAnswerFailsTheStartWithinItsTimeout() throws Exception {
		List<Socket> queued = new ArrayList<>();
		// A backlog of 1 on an ephemeral loopback port lets the loop below fill the queue quickly.
		try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Nothing accepts: once the backlog is full, further connections are left unanswered.
			try {
				while (true) {
					Socket s = new Socket();
					// Each socket is kept open in the list so it holds its backlog slot; the
					// sockets are closed only in the finally block.
					queued.add(s);
					s.connect(new InetSocketAddress(busy.getInetAddress(), busy.getLocalPort()), 500);
				}
			} catch (SocketTimeoutException full) {
				// the backlog is full
			}
			// Besides the broker, only the last argument is given: a 1000 ms connect timeout.
			MqttBrokerConnectionOptions opts = new MqttBrokerConnectionOptions("tcp://127.0.0.1:" + busy.getLocalPort(),
					null, null, null, 1000);
			// The preemptive 20 s limit turns a hang in start into a test failure instead of a
			// stuck build.
			assertTimeoutPreemptively(Duration.ofSeconds(20),
					() -> assertThrows(RuntimeException.class, () -> GtiMqttClient.instance.start("gpp-test-busy", opts)));
		} finally {
			for (Socket s : queued) {
				s.close();
			}
		}
	}
}
