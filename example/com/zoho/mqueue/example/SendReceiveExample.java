/*
 * Starts a local broker, makes a one-partition topic and sets the producer and consumer URLs as
 * system properties before any library call reads them. It then sends three keyed messages and
 * consumes them with a listener that commits each record and counts down a latch. The main thread
 * waits on that latch, stops the consumer, reads the group's committed offsets through the admin
 * client, and closes the admin client and the broker.
 */
package com.zoho.mqueue.example;

import com.zoho.mq.admin.AdminClient;
import com.zoho.mq.admin.ClusterConnector;
import com.zoho.mqueue.KafkaBroker;
import com.zoho.mqueue.consumer.MessageConsumer;
import com.zoho.mqueue.consumer.MessageListener;
import com.zoho.mqueue.producer.MessageProducer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends three keyed messages, receives and commits them, and prints the group's committed offsets.
 */
public class SendReceiveExample {

	public static void main(String[] args) throws Exception {
		// The host's part: a local broker, a topic, and the settings the library reads.
		Logger.getLogger("").setLevel(Level.WARNING);
		// start also fixes the JVM's broker port through KafkaBroker.port(), which the admin
		// connector below reuses.
		KafkaBroker broker = KafkaBroker.start("127.0.0.1");
		broker.createTopic("payments", 1);
		System.setProperty("mqueue.producer.url", "127.0.0.1");
		System.setProperty("mqueue.consumer.url", "127.0.0.1");

		// The caller's part.
		MessageProducer<String, String> producer = MessageProducer.getInstance("payments");
		for (int i = 1; i <= 3; i++) {
			System.out.println("Sent: " + producer.send("customer-" + i, "payment of " + (i * 100)));
		}

		// One count per message sent above, so the latch opens only after all three records reach
		// the listener.
		CountDownLatch received = new CountDownLatch(3);
		MessageListener<String, String> listener = record -> {
			System.out.println("Received: key=" + record.getKey() + ", message=" + record.getMessage()
					+ ", partition=" + record.getPartition() + ", offset=" + record.getOffset());
			// Commit is requested before countDown, so every record's commit has been asked for
			// once the latch opens.
			record.commit();
			received.countDown();
		};
		MessageConsumer<String, String> consumer = new MessageConsumer<>("payments", "accounts", listener);
		consumer.start();
		// A false result means the timeout passed; throwing stops the run before offsets are read
		// for messages that never arrived.
		if (!received.await(60, TimeUnit.SECONDS)) {
			throw new IllegalStateException("The three messages did not arrive");
		}
		consumer.shutdownNow();

		AdminClient admin = AdminClient.getInstance(new ClusterConnector("127.0.0.1", KafkaBroker.port(), 2181));
		System.out.println("Committed offsets of group accounts: " + admin.getConsumerOps().getCommitOffsets("accounts"));
		admin.shutdown();
		broker.close();
	}
}
