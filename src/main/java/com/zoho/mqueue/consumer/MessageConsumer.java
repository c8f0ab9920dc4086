package com.zoho.mqueue.consumer;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The MessageConsumer serves as the interface that allows message consumption from a Kafka message queue.
 * <p></p>
 * To use the MessageConsumer for message consumption:
 * <p></p>
 * <ul>
 * <li>Initialize the MessageConsumer with the Kafka topic, consumer group, and an instance of the MessageListener or BatchMessageListener interface.</li>
 * <li>The listener interface should be implemented to define how to process the received messages.</li>
 * <li>Call the MessageConsumer.start() method to begin message consumption. Calling this method again while running will result in an exception.</li>
 * <li>MessageConsumer internally runs a record fetcher thread that fetches the records and hands them to the listener.</li>
 * </ul>
 */

public class MessageConsumer<K, V> extends AbstractConsumer {

    private static final Logger LOGGER = Logger.getLogger(MessageConsumer.class.getName());

    /**
     * Shared by all consumers, so every fetcher thread name gets a distinct suffix, e.g.
     * MQRecordFetcher-<topicAndConsumer>-3.
     */
    private static final AtomicInteger FETCHER_COUNT = new AtomicInteger(0);
    private static final String FETCHER_THREAD_NAME_FORMAT = "MQRecordFetcher-%s-%d";
    private static final long CONSUMER_SHUTDOWN_TIMEOUT_MS = 300000L;  // 5min
    private static final long CONSUMER_FORCE_SHUTDOWN_TIMEOUT_MS = 30000L;  // 30sec

    private final boolean useBatchRecordProcessor;

    private BatchMessageListener<K, V> batchMessageListener;
    private MessageListener<K, V> singleMessageListener;

    private RecordFetcher<K, V> recordFetcher = null;
    private Thread recordFetcherThread = null;

    public MessageConsumer(String topic, String consumerGroup, MessageListener<K, V> listener) throws Exception {
        super(topic, consumerGroup);

        this.useBatchRecordProcessor = false;
        // Exactly one of the two listeners is non-null; useBatchRecordProcessor tells which.
        this.singleMessageListener = Objects.requireNonNull(listener, "Listener class cannot be null!");
    }

    public MessageConsumer(String topic, String consumerGroup, BatchMessageListener<K, V> listener) throws Exception {
        super(topic, consumerGroup);

        this.useBatchRecordProcessor = true;
        this.batchMessageListener = Objects.requireNonNull(listener, "Listener class cannot be null!");
    }

    @Override
    public synchronized void shutdown() throws Exception {
        if (!isRunning()) {
            LOGGER.log(Level.INFO, "Shutdown is not attempted since {0} is not running", getTopicAndConsumer());
            return;
        }

        // Only signals the fetcher, then waits up to five minutes for its thread to exit.
        recordFetcher.shutdown();

        awaitFetcherShutdown(CONSUMER_SHUTDOWN_TIMEOUT_MS);
    }

    @Override
    public synchronized void shutdownNow() throws Exception {
        if (!isRunning()) {
            LOGGER.log(Level.INFO, "Shutdown is not attempted since {0} is not running", getTopicAndConsumer());
            return;
        }

        // The forced variant waits only thirty seconds for the fetcher thread.
        recordFetcher.shutdownNow();

        awaitFetcherShutdown(CONSUMER_FORCE_SHUTDOWN_TIMEOUT_MS);
    }

    private void awaitFetcherShutdown(long timeout) throws Exception {
        // join returns at the timeout even if the thread is still alive, hence the check. On
        // timeout the exception skips stopped(), so the consumer is not marked stopped.
        recordFetcherThread.join(timeout);

        if (recordFetcherThread.isAlive()) {
            throw new Exception("Failed to shutdown Consumer thread(s) " + getTopicAndConsumer() + " within timeout");
        }

        stopped();
    }

    /**
     * @deprecated The number of threads is ignored. Consumer will always use a
     * single thread for fetching the records. <br/><br/>
     * Please use {@link MessageConsumer#start()} method in place of this.
     */
    @Override
    @Deprecated
    public synchronized void start(int threads) throws Exception {
        start();
    }

    @Override
    public synchronized void start() throws Exception {
        // A disabled consumer returns without error and starts no thread.
        if (!isEnabled()) {
            LOGGER.log(Level.INFO, "{0} is not enabled, restart the consumer with {0}.{1}=true",
                new String[]{getTopicAndConsumer(), CONSUMER_ENABLED_PROP, getTopic()});
            return;
        }

        if (isRunning()) {
            throw new Exception(getTopicAndConsumer() + " is already running.");
        }

        // Every start builds a new fetcher and thread; earlier ones are never reused.
        recordFetcher = new RecordFetcher<>(this);

        recordFetcherThread = new Thread(recordFetcher, String.format(FETCHER_THREAD_NAME_FORMAT, getTopicAndConsumer(), FETCHER_COUNT.incrementAndGet()));
        recordFetcherThread.start();

        // Marked running only after the thread has started, so a failure above leaves it not
        // running.
        running();

        // Runs after the consumer is marked running.
        checkForPendingSwitch();
    }

    MessageListener<K, V> getSingleMessageListener() {
        return singleMessageListener;
    }

    BatchMessageListener<K, V> getBatchMessageListener() {
        return batchMessageListener;
    }

    boolean useBatchRecordProcessor() {
        return this.useBatchRecordProcessor;
    }

}
