/*
 * Tests settings lookup and broker options through system properties only. The @AfterEach hook
 * clears each property a test may set, so every test starts without them. The environment is read
 * but never changed.
 */
package br.com.ixvarix.mqtt.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** SysEnvParams' lookup order and MqttBrokerConnectionOptions' refusals. */
class ConnectionParamsTest {

	@AfterEach
	void clear() {
		// Both spellings of gti_t1 must be listed, because the tests set each one; a property
		// missing from this list would leak into later tests.
		for (String p : new String[] { "gti_t1", "GTI_T1", "GTI_MQTT_BROKER_URL", "GTI_MQTT_BROKER_USR", "GTI_MQTT_BROKER_PWD",
				"GTI_MQTT_CONNECT_TIMEOUT", "GTI_MQTT_CLIENT_PERSISTENCE" }) {
			System.clearProperty(p);
		}
	}

	@Test
	void looksUpThePropertyThenItsUpperCaseThenTheEnvironment() {
		System.setProperty("GTI_T1", "upper");
		// Traced: with only GTI_T1 set, a lookup of gti_t1 finds the upper-case one. Setting
		// gti_t1 then takes precedence. A blank gti_t1 falls back to GTI_T1. With no property
		// named path, the lookup reaches the PATH environment variable.
		assertEquals("upper", SysEnvParams.get("gti_t1"));
		System.setProperty("gti_t1", "original");
		assertEquals("original", SysEnvParams.get("gti_t1"));
		System.setProperty("gti_t1", " ");
		assertEquals("upper", SysEnvParams.get("gti_t1"), "a blank value counts as missing");
		assertEquals(System.getenv("PATH"), SysEnvParams.get("path"));
	}

	@Test
	void refusesAMissingRequiredValueAndANonNumericInteger() {
		// The one-argument get treats a missing value as an error. The second argument set to true
		// makes the value optional and returns Optional.empty. "10s" isn't a plain integer, so
		// getInt throws.
		assertThrows(IllegalStateException.class, () -> SysEnvParams.get("gti_t1"));
		assertEquals(Optional.empty(), SysEnvParams.get("gti_t1", true));
		System.setProperty("gti_t1", "10s");
		assertThrows(NumberFormatException.class, () -> SysEnvParams.getInt("gti_t1"));
	}

	@Test
	void readsTheBrokerOptionsFromTheSettings() {
		// Without GTI_MQTT_BROKER_URL construction fails. Once it is set, the defaults are a 10000
		// ms timeout and no user. A user alone is refused. A password plus
		// GTI_MQTT_CONNECT_TIMEOUT=2500 is then read as given.
		assertThrows(IllegalStateException.class, MqttBrokerConnectionOptions::new);
		System.setProperty("GTI_MQTT_BROKER_URL", "tcp://127.0.0.1:1883");
		MqttBrokerConnectionOptions opts = new MqttBrokerConnectionOptions();
		assertEquals("tcp://127.0.0.1:1883", opts.getBroker().toString());
		assertEquals(10000, opts.getConnectTimeout());
		assertNull(opts.getUser());
		System.setProperty("GTI_MQTT_BROKER_USR", "gpp");
		assertThrows(IllegalStateException.class, MqttBrokerConnectionOptions::new, "a user needs a password");
		System.setProperty("GTI_MQTT_BROKER_PWD", "pwd");
		System.setProperty("GTI_MQTT_CONNECT_TIMEOUT", "2500");
		opts = new MqttBrokerConnectionOptions();
		assertEquals("pwd", new String(opts.getPassword()));
		assertEquals(2500, opts.getConnectTimeout());
	}

	@Test
	void refusesABadBrokerOrPersistenceAndBuildsTheHelloTopic() {
		// A blank broker is an argument error. A user "u" with an empty password "" is refused
		// like a missing password. Persistence "MEMORY" means memory; "dir:" is stripped to give
		// the directory, while a "file:" prefix is rejected. HELLO_GPP with host1 builds
		// ciao/gpp/host1.
		assertThrows(IllegalArgumentException.class, () -> new MqttBrokerConnectionOptions(" "));
		assertThrows(IllegalStateException.class, () -> new MqttBrokerConnectionOptions("tcp://h:1883", null, "u", "", null));
		assertTrue(MqttBrokerConnectionOptions.isMemoryPersistence("MEMORY"));
		assertEquals("/var/mqtt", MqttBrokerConnectionOptions.persistenceDirectory("dir:/var/mqtt"));
		assertThrows(IllegalArgumentException.class, () -> MqttBrokerConnectionOptions.persistenceDirectory("file:/var/mqtt"));
		assertEquals("ciao/gpp/host1", new MqttBrokerConnectionOptions("tcp://h:1883")
				.buildHelloTopic(MqttBrokerConnectionOptions.HELLO_GPP, "host1").getHelloTopic());
	}
}
