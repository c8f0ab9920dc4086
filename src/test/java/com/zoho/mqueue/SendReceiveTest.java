/*
 * Runs against one broker with the library's clients pointed at it. The first test checks that
 * three sends land on partition 0 at offsets 0 to 2 and reach a committing listener in order. It
 * then checks that a restarted consumer in the same group gets only the message sent after the
 * commits. The second test checks that a null message is refused with a fixed error text.
 */
package com.zoho.mqueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.mqueue.consumer.ConsumerRecord;
import com.zoho.mqueue.consumer.MessageConsumer;
import com.zoho.mqueue.consumer.MessageListener;
import com.zoho.mqueue.producer.MessageProducer;
import com.zoho.mqueue.producer.ProducerRecord;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SendReceiveTest {

	private static KafkaBroker broker;

	@BeforeAll
	static void startBroker() throws Exception {
		broker = KafkaBroker.startForClients("127.0.0.1");
	}

	@AfterAll
	static void stopBroker() {
		broker.close();
	}

	@Test
	void sentRecordsAreReceivedCommittedAndNotReceivedAgain() throws Exception {
		broker.createTopic("orders", 1);
		MessageProducer<String, String> producer = MessageProducer.getInstance("orders");
		for (int i = 0; i < 3; i++) {
			ProducerRecord record = producer.send("key" + i, "message" + i);
			assertEquals(0, record.getPartition());
			assertEquals(i, record.getOffset());
		}

		BlockingQueue<ConsumerRecord<String, String>> received = new LinkedBlockingQueue<>();
		// The record is queued before commit, so the test thread may read it while the commit is
		// still under way.
		MessageListener<String, String> listener = record -> {
			received.add(record);
			record.commit();
		};
		MessageConsumer<String, String> consumer = new MessageConsumer<>("orders", "billing", listener);
		consumer.start();
		for (int i = 0; i < 3; i++) {
			ConsumerRecord<String, String> record = received.poll(60, TimeUnit.SECONDS);
			assertEquals("key" + i, record.getKey());
			assertEquals("message" + i, record.getMessage());
			assertEquals(i, record.getOffset());
		}
		consumer.shutdownNow();

		// Same group "billing", so this consumer resumes from the offsets committed above, where
		// the next offset is 3.
		MessageConsumer<String, String> restarted = new MessageConsumer<>("orders", "billing", listener);
		// Sent before the restarted consumer starts; it arrives only because the group resumes
		// from its committed position.
		producer.send("key3", "message3");
		restarted.start();
		ConsumerRecord<String, String> next = received.poll(60, TimeUnit.SECONDS);
		assertEquals("message3", next.getMessage());
		// Nothing more within two seconds shows that none of the three committed messages came
		// back.
		assertNull(received.poll(2, TimeUnit.SECONDS));
		restarted.shutdownNow();
	}

	@Test
	void nullMessageIsRefused() throws Exception {
		broker.createTopic("refusals", 1);
		MessageProducer<String, String> producer = MessageProducer.getInstance("refusals");
		// assertThrows(Exception.class) accepts any subclass, so only the message text pins the
		// failure down.
		Exception refused = assertThrows(Exception.class, () -> producer.send("key", null));
		assertEquals("Message can not be null", refused.getMessage());
	}
}
