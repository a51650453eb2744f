/*
 * Checks end to end that the running program prints what arrives over MQTT. GppTestSupport starts
 * the program once for the class, and the test signs in, picks a printer and waits until the
 * remote printing service is enabled on the station's topic. Raw ZPL is then published through a
 * separate Paho client on the local broker, and the test print service must receive it unchanged.
 * The support-action endpoint's toggle-remote action switches printing off and on again. A message
 * published while it is off must not be printed after it comes back on.
 */
package br.com.ixvarix.printerproxy.user.printing;

import static br.com.ixvarix.printerproxy.GppTestSupport.PRINTER;
import static br.com.ixvarix.printerproxy.GppTestSupport.PRINT_SERVICE;
import static br.com.ixvarix.printerproxy.GppTestSupport.STATION;
import static br.com.ixvarix.printerproxy.GppTestSupport.UI;
import static br.com.ixvarix.printerproxy.GppTestSupport.await;
import static br.com.ixvarix.printerproxy.GppTestSupport.choosePrinter;
import static br.com.ixvarix.printerproxy.GppTestSupport.configure;
import static br.com.ixvarix.printerproxy.GppTestSupport.postJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.ixvarix.printerproxy.GppTestSupport;

import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 10: a message on the station's topic, on the MQTT broker of this machine, is printed. */
class RemotePrintingJobTest {

	/**
	 * This must equal the topic the service derives from the configured tenant and station;
	 * otherwise the await below never succeeds.
	 */
	private static final String TOPIC = "tenant-demo/remoteGpp/" + STATION;

	@BeforeAll
	static void start() throws Exception {
		GppTestSupport.start();
	}

	private static JsonObject toggle() throws Exception {
		return postJson(UI + "support-action", new JsonObject().put("action", "toggle-remote").put("params", new JsonObject()));
	}

	@Test
	void printsWhatArrivesOnTheStationTopicUntilToggledOff() throws Exception {
		configure("operador", "senha123");
		choosePrinter(PRINTER);
		RemotePrintingService remote = RemotePrintingService.getInstance();
		// Publishing before the subscription is in place would lose the message, so the test waits
		// for it first.
		await(() -> remote.isEnabled() && TOPIC.equals(remote.getTopic()));
		// Drops jobs left by earlier steps, so nextJob returns this test's label.
		PRINT_SERVICE.clear();

		// A random client id keeps this client from colliding with any other client on the broker,
		// which drops an older session that has the same id.
		MqttClient wms = new MqttClient("tcp://127.0.0.1:1883", "gpp-test-" + UUID.randomUUID(), new MemoryPersistence());
		wms.connect();
		try {
			// QoS 1, not retained: the broker does not keep the message for later subscribers, so
			// re-enabling cannot replay the "desligada" label.
			wms.publish(TOPIC, "^XA^FDremoto^FS^XZ".getBytes(StandardCharsets.UTF_8), 1, false);
			assertEquals("^XA^FDremoto^FS^XZ", PRINT_SERVICE.nextJob());

			assertEquals("Impressão remota desativada.", toggle().getString("message"));
			wms.publish(TOPIC, "^XA^FDdesligada^FS^XZ".getBytes(StandardCharsets.UTF_8), 1, false);
			// Gives a still-active subscription time to deliver and print the message, so its
			// absence below means printing really was off.
			TimeUnit.SECONDS.sleep(2);
			assertEquals("Impressão remota ativada.", toggle().getString("message"));
			assertNull(PRINT_SERVICE.nextJobNow());
			wms.publish(TOPIC, "^XA^FDligada^FS^XZ".getBytes(StandardCharsets.UTF_8), 1, false);
			assertEquals("^XA^FDligada^FS^XZ", PRINT_SERVICE.nextJob());
		} finally {
			// Disconnect comes before close, and the finally block runs both even when an
			// assertion fails.
			wms.disconnect();
			wms.close();
		}
	}
}
