/*
 * Turns instrumentation on through mqueue.mi properties before the broker and clients start. The
 * tests check the agent's start arguments, check that sends, reads and commits appear as completed
 * CommonCall entries with their values, and check that a consumer request is recorded under
 * group-topic. A topic whose instrumentation is turned off must still deliver its records while
 * recording no request. hasCall matches a completed call of one operation that has no exception
 * and whose value for every given key is equal to the expected value.
 */
package com.zoho.mqueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.instrument.InstrumentInitiator;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;
import com.zoho.instrument.Stats;
import com.zoho.instrument.common.CommonCall;
import com.zoho.mqueue.consumer.ConsumerRecord;
import com.zoho.mqueue.consumer.MessageConsumer;
import com.zoho.mqueue.consumer.MessageListener;
import com.zoho.mqueue.producer.MessageProducer;
import com.zoho.mqueue.producer.ProducerRecord;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MonitoringTest {

	private static KafkaBroker broker;

	@BeforeAll
	static void startBroker() throws Exception {
		System.setProperty("mqueue.mi.enabled", "true");
		System.setProperty("mqueue.mi.host", "mi.example.test");
		broker = KafkaBroker.startForClients("127.0.0.1");
	}

	@AfterAll
	static void stopBroker() {
		broker.close();
	}

	private static boolean hasCall(CommonCall.OperationType operation, Map<String, Object> values) {
		Predicate<CommonCall> matches = call -> call.get("Operation") == operation && call.getException() == null
				&& values.entrySet().stream().allMatch(value -> value.getValue().equals(call.get(value.getKey())));
		return CommonCall.getCompletedCalls().stream().anyMatch(matches);
	}

	@Test
	void loadingTheConfigurationStartsTheAgent() {
		// Reading any setting loads the configuration, and loading it starts the agent.
		Configurator.getString("mqueue.mi.host");
		String file = System.getProperty("user.home") + "/instrument-configuration.xml";
		assertEquals(List.of("mi.example.test", "8080", file, true), InstrumentInitiator.getStartArguments());
	}

	@Test
	void sendsReadsAndCommitsAreRecorded() throws Exception {
		broker.createTopic("watched", 1);
		MessageProducer<String, String> producer = MessageProducer.getInstance("watched");
		ProducerRecord sent = producer.send("key", "value");
		// KeySize and ValueSize equal the lengths of "key" and "value", 3 and 5; the Offset must
		// be the one the send returned.
		assertTrue(hasCall(CommonCall.OperationType.WRITE, Map.of("Topic", "watched", "Partition", 0, "Offset", sent.getOffset(), "KeySize", 3, "ValueSize", 5, "MessageSize", 20L)));
		// The counter's name is the topic name followed by "MessageSent".
		assertEquals(1, Stats.getCount("watchedMessageSent"));

		BlockingQueue<ConsumerRecord<String, String>> received = new LinkedBlockingQueue<>();
		MessageListener<String, String> listener = record -> {
			record.commitSync();
			received.add(record);
		};
		new MessageConsumer<>("watched", "watchers", listener).start();
		// The record itself is not checked; the poll only waits up to 60 seconds for the listener
		// to run.
		received.poll(60, TimeUnit.SECONDS);
		assertTrue(hasCall(CommonCall.OperationType.READ, Map.of("Topic", "watched", "Offset", 0L, "ConsumerGroupName", "watchers")));
		assertTrue(hasCall(CommonCall.OperationType.COMMIT, Map.of()));
		// The listener hands the record over before it returns, so the pause gives the request
		// time to end before completed requests are read.
		Thread.sleep(200);
		Request request = InstrumentManager.getCompletedRequests().stream().filter(completed -> "watchers-watched".equals(completed.getURL())).findFirst().orElseThrow();
		assertEquals("watchers", request.getUrlGroupName());
	}

	@Test
	void withInstrumentationOffRecordsStillReachTheListener() throws Exception {
		// The property's suffix is the topic name, and it is set before that topic's consumer
		// starts.
		System.setProperty("mqueue.consumer.instrumentation.enabled.unwatched", "false");
		broker.createTopic("unwatched", 1);
		MessageProducer.getInstance("unwatched").send("value");
		BlockingQueue<ConsumerRecord<String, String>> received = new LinkedBlockingQueue<>();
		MessageListener<String, String> listener = received::add;
		new MessageConsumer<>("unwatched", "ignorers", listener).start();
		assertEquals("value", received.poll(60, TimeUnit.SECONDS).getMessage());
		assertTrue(InstrumentManager.getCompletedRequests().stream().noneMatch(request -> "ignorers-unwatched".equals(request.getURL())));
	}
}
