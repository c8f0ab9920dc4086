/*
 * Checks the producer's circuit breaker against a broker that is stopped during the test.
 * startBroker enables the circuit with a minimum of two calls and a 600000 ms open wait, and sets
 * short request, delivery and block timeouts, so sends to a stopped broker fail with
 * TimeoutException. The second test sets and clears properties around each getInstance call,
 * relying on each producer keeping the values present when it was made. Later changes go through
 * Configuration.setProperty, which the first test expects the producer to follow.
 */
package com.zoho.mqueue.producer;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.conf.Configuration;
import com.zoho.mqueue.KafkaBroker;
import com.zoho.mqueue.exception.CallBlockedException;

import java.io.NotSerializableException;

import org.apache.kafka.common.errors.TimeoutException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProducerCircuitTest {

	private static KafkaBroker broker;

	@BeforeAll
	static void startBroker() throws Exception {
		broker = KafkaBroker.startForClients("127.0.0.1");
		System.setProperty("mqueue.producer.circuit.enabled", "true");
		System.setProperty("mqueue.producer.circuit.min.calls", "2");
		System.setProperty("mqueue.producer.circuit.sliding.window.secs", "120");
		// Long enough that the circuit stays open for the rest of the first test once it opens.
		System.setProperty("mqueue.producer.circuit.open.wait.duration.ms", "600000");
		System.setProperty("mqueue.producer.request.timeout.ms", "1000");
		System.setProperty("mqueue.producer.delivery.timeout.ms", "1500");
		System.setProperty("mqueue.producer.max.block.ms", "1000");
	}

	@AfterAll
	static void stopBroker() {
		broker.close();
	}

	@Test
	void timeoutsOpenTheCircuitUntilItIsRebuiltOrDisabled() throws Exception {
		broker.createTopic("guarded", 1);
		MessageProducer<String, String> producer = MessageProducer.getInstance("guarded");
		producer.send("delivered");
		// The next sends cannot reach the broker, so each one times out.
		broker.stop();

		// Metadata fetch and one send succeeded: two timeouts reach the 50% failure rate.
		assertThrows(TimeoutException.class, () -> producer.send("lost"));
		assertThrows(TimeoutException.class, () -> producer.send("lost"));
		// Blocked by the open circuit without trying the broker.
		assertThrows(CallBlockedException.class, () -> producer.send("blocked"));

		// A new minimum of calls rebuilds the circuit, closed and with empty counters.
		Configuration.setProperty("mqueue.producer.circuit.min.calls", "4");
		for (int i = 0; i < 4; i++) {
			assertThrows(TimeoutException.class, () -> producer.send("lost"));
		}
		// Four more timeouts were needed under the new minimum before the fifth send was blocked.
		assertThrows(CallBlockedException.class, () -> producer.send("blocked"));

		Configuration.setProperty("mqueue.producer.circuit.enabled", "false");
		// With the circuit disabled, the send is let through to the broker and times out again.
		assertThrows(TimeoutException.class, () -> producer.send("let through"));
	}

	@Test
	void retriesAndFailedSerializationLeaveThePoolAndTheCircuitConsistent() throws Exception {
		// The second broker is closed by try-with-resources, even when an assertion fails.
		try (KafkaBroker second = KafkaBroker.start("127.0.0.2")) {
			second.createTopic("retried", 1);
			second.createTopic("tried", 1);
			System.setProperty("mqueue.producer.url.retried", "127.0.0.2");
			System.setProperty("mqueue.producer.url.tried", "127.0.0.2");
			System.setProperty("mqueue.producer.circuit.enabled", "true");
			System.setProperty("mqueue.producer.circuit.min.calls", "2");
			// Both producers below are made with a 1000 ms open wait; the later 600000 ms value
			// applies only to producers made after it.
			System.setProperty("mqueue.producer.circuit.open.wait.duration.ms", "1000");
			System.setProperty("mqueue.producer.circuit.halfopen.permit.calls", "1");
			// Retries apply only to "retried" and one half-open permit only to "tried", because
			// each property is cleared right after its getInstance call.
			System.setProperty("mqueue.producer.send.retries", "2");
			MessageProducer<String, String> retried = MessageProducer.getInstance("retried");
			System.clearProperty("mqueue.producer.send.retries");
			MessageProducer<String, Object> tried = MessageProducer.getInstance("tried");
			System.clearProperty("mqueue.producer.circuit.halfopen.permit.calls");
			System.setProperty("mqueue.producer.circuit.open.wait.duration.ms", "600000");
			second.stop();

			// After the two metadata fetches, the second timed-out attempt opens the circuit, which
			// blocks the third.
			assertThrows(CallBlockedException.class, () -> retried.send("retried"));

			// Half open, the one trial call that serialization failed is given back for the next send.
			Thread.sleep(1500);
			assertThrows(NotSerializableException.class, () -> tried.send(new Object()));
			// A timeout rather than CallBlockedException shows that the trial permit was still
			// available to this send.
			assertThrows(TimeoutException.class, () -> tried.send("tried"));
		}
	}
}
