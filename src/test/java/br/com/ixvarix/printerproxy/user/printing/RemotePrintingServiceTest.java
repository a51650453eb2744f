/*
 * Drives RemotePrintingService through a fake broker that records each subscribe as "+topic" and
 * each unsubscribe as "-topic", and can be told to throw on subscribe. The topic field stands for
 * the configured station, and a test changes it between calls. The tests cover these rules: the
 * same topic is subscribed once, a refresh moves to a changed topic, and a blank topic subscribes
 * nothing. After unsubscribe, refreshes do nothing, and a refused subscribe leaves the service
 * disabled until a refresh retries it.
 */
package br.com.ixvarix.printerproxy.user.printing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** RemotePrintingService's subscription rules, on a broker of the test's own. */
class RemotePrintingServiceTest {

	private final List<String> calls = new ArrayList<>();
	private String topic = "t1/remoteGpp/u1";
	private boolean refuse;

	/**
	 * The supplier reads the field on each call, so a changed topic is seen by the next subscribe
	 * or refresh.
	 */
	private final RemotePrintingService service = new RemotePrintingService(new RemotePrintingService.Broker() {
		@Override
		public void subscribe(String t) throws Exception {
			calls.add("+" + t);
			if (refuse) {
				throw new Exception("refused");
			}
		}

		@Override
		public void unsubscribe(String t) {
			calls.add("-" + t);
		}
	}, () -> topic);

	@Test
	void subscribesOnceAndMovesToANewTopic() {
		service.subscribe();
		service.subscribe();
		service.refreshSubscription();
		assertEquals(List.of("+t1/remoteGpp/u1"), calls);
		assertTrue(service.isEnabled());

		topic = "t1/remoteGpp/u2";
		service.refreshSubscription();
		assertEquals(List.of("+t1/remoteGpp/u1", "-t1/remoteGpp/u1", "+t1/remoteGpp/u2"), calls);
	}

	@Test
	void aBlankTopicSubscribesNothingUntilTheStationIsConfigured() {
		topic = " ";
		service.subscribe();
		assertTrue(calls.isEmpty());
		assertFalse(service.isEnabled());

		topic = "t1/remoteGpp/u1";
		service.refreshSubscription();
		assertEquals(List.of("+t1/remoteGpp/u1"), calls);
	}

	@Test
	void afterUnsubscribeARefreshDoesNotSubscribeAgain() {
		service.subscribe();
		service.unsubscribe();
		assertFalse(service.isEnabled());
		topic = "t1/remoteGpp/u2";
		service.refreshSubscription();
		assertEquals(List.of("+t1/remoteGpp/u1", "-t1/remoteGpp/u1"), calls);
	}

	@Test
	void aRefusedSubscriptionIsTriedAgainOnRefresh() {
		refuse = true;
		service.subscribe();
		assertFalse(service.isEnabled());
		refuse = false;
		service.refreshSubscription();
		assertTrue(service.isEnabled());
		assertEquals(List.of("+t1/remoteGpp/u1", "+t1/remoteGpp/u1"), calls);
	}
}
