/*
 * Buffers raw Kafka records for one topic partition in a bounded blocking queue and hands them,
 * one at a time, to a subclass's process() loop running in run(). The fetching side calls queue();
 * once the queue reaches getBufferSize() the partition is paused through PartitionFlowControl, and
 * it is resumed on the next record request after the queue has drained. Each record is wrapped as
 * an AutoCommitRecord or a CommitableRecord that carries the most recently cached approximate lag.
 * The loop ends when the interrupted flag is set or process() throws.
 */
package com.zoho.mqueue.consumer;

import com.zoho.conf.Configuration;
import com.zoho.instrument.Request;

import java.util.OptionalLong;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.kafka.common.TopicPartition;

/**
 * This class is responsible to process records which are read from Kafka.
 * <p>
 * Records from Kafka lie in its queue. Processor is responsible to read those
 * records, call the message listener and commit the offset in Kafka. Bulk and
 * Single record processor implements this and operates differently.
 */
abstract class RecordProcessor<K, V> implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(RecordProcessor.class.getName());

    /**
     * Upper bound on one blocking poll in getNextRecord(), so a set interrupted flag is noticed
     * within about this long even when no records arrive.
     */
    private static final long RECORD_POLL_DURATION_MS = 10000L;
    private static final String LAG_CACHE_VALID_CONFIG = "mqueue.consumer.lag.cache.valid.minutes";
    private static final int MIN_LAG_CACHE_VALID_MINUTES = 5;
    /**
     * Computed once at class load, so a change to the setting has no effect until the class is
     * loaded again.
     */
    private static final long LAG_CACHE_VALID_MS = getLagCacheValidMillis();

    protected static final String MI_MQ_MODULE_NAME = "Kafka";
    protected static final int MI_REQUEST_TYPE = Request.requestType.MQCONSUMER_REQUEST.ordinal();

    private final MessageConsumer<K, V> messageConsumer;
    private final PartitionFlowControl flowControl;
    private final TopicPartition topicPartition;
    private final CommitManager commitManager;

    private final BlockingQueue<org.apache.kafka.clients.consumer.ConsumerRecord<byte[], byte[]>> queue;
    private final AtomicReference<OptionalLong> atomicApproximateLag = new AtomicReference<>(OptionalLong.empty());

    /**
     * Written by interrupt() or by run() on failure and read by the processing thread, hence
     * volatile.
     */
    protected volatile boolean interrupted = false;
    /**
     * Starts one below the consumer position, because the position is the next offset to read:
     * position 100 gives 99.
     */
    protected volatile long lastProcessedOffset;

    /**
     * Set by checkAndPause() on the enqueuing thread and cleared by checkAndResume() on the
     * processing thread.
     */
    private volatile boolean recordInflowPaused = false;

    private long lagCacheUpdatedTime;

    protected final String instrumentationUrl;

    RecordProcessor(MessageConsumer<K, V> messageConsumer, int partition, long consumerPosition, CommitManager commitManager, PartitionFlowControl flowControl) {
        this.messageConsumer = messageConsumer;
        this.topicPartition = new TopicPartition(messageConsumer.getTopic(), partition);
        this.lastProcessedOffset = consumerPosition - 1;
        this.commitManager = commitManager;
        this.flowControl = flowControl;
        this.instrumentationUrl = messageConsumer.getConsumerGroup() + "-" + messageConsumer.getTopic();
        // getBufferSize() is called here, before subclass fields are assigned, so an override must
        // not depend on its own instance fields.
        this.queue = new LinkedBlockingQueue<>(getBufferSize());
    }
    
    abstract void process() throws Exception;

    abstract int getBufferSize();

    @Override
    public void run() {
        while (true) {
            if (interrupted) {
                LOGGER.log(Level.INFO, "Processed till offset {0} of {1} in group {2}", new Object[]{lastProcessedOffset, topicPartition.toString(), getConsumerGroup()});
                return;
            }
            try {
                process();
            } catch (InterruptedException ie) {
                LOGGER.log(Level.WARNING, "Record Processor thread is interrupted. So shutting down...");
                LOGGER.log(Level.INFO, "Processed till offset {0} of {1} in group {2}", new Object[]{lastProcessedOffset, topicPartition.toString(), getConsumerGroup()});
                return;
            } catch (Exception e) {
                // Setting the flag marks this processor as stopped for any code that checks it
                // later.
                interrupted = true;
                String message = "Exception while processing messages in " + getTopicAndConsumer();
                LOGGER.log(Level.WARNING, message, e);
                LOGGER.log(Level.INFO, "Processed till offset {0} of {1} in group {2}", new Object[]{lastProcessedOffset, topicPartition.toString(), getConsumerGroup()});
                return;
            } catch (Throwable t) {
                String message = "Record Processor thread of " + getTopicAndConsumer() + " is stopped due to JVM level error.";
                LOGGER.log(Level.SEVERE, message, t);
                // Errors are logged and rethrown so the thread dies instead of looping.
                throw t;
            }
        }
    }

    ConsumerRecord<K, V> getNextRecord() throws Exception {
        org.apache.kafka.clients.consumer.ConsumerRecord<byte[], byte[]> record = null;
        while (record == null) {
            // Resuming before each poll lets a paused partition refill as soon as the queue is
            // empty, rather than waiting for the next enqueue.
            checkAndResume();
            if (interrupted) {
                throw new InterruptedException();
            }
            record = queue.poll(RECORD_POLL_DURATION_MS, TimeUnit.MILLISECONDS);
        }
        return getMQRecord(record);
    }

    /**
     * Polls only once and does not check the interrupted flag; an empty queue after timeoutMs
     * surfaces as TimeoutException rather than null.
     */
    ConsumerRecord<K, V> getNextRecord(long timeoutMs) throws Exception {
        checkAndResume();
        org.apache.kafka.clients.consumer.ConsumerRecord<byte[], byte[]> record = queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (record == null) {
            throw new TimeoutException();
        }
        return getMQRecord(record);
    }

    void queue(org.apache.kafka.clients.consumer.ConsumerRecord<byte[], byte[]> record) {
        queue.offer(record);
        // Checked after the offer so the record that fills the queue triggers the pause; with a
        // buffer of 2, the second queued record pauses the partition.
        checkAndPause();
    }

    /**
     * Synchronized with checkAndResume() so the pause or resume call and the flag update are not
     * interleaved between the two threads.
     */
    private synchronized void checkAndPause() {
        if (queue.size() == getBufferSize()) {
            flowControl.pause(topicPartition);
            recordInflowPaused = true;
        }
    }

    private synchronized void checkAndResume() {
        if (recordInflowPaused && queue.isEmpty()) {
            flowControl.resume(topicPartition);
            recordInflowPaused = false;
        }
    }

    long getLastProcessedOffset() {
        return lastProcessedOffset;
    }

    String getConsumerGroup() {
        return messageConsumer.getConsumerGroup();
    }

    String getTopicAndConsumer() {
        return messageConsumer.getTopicAndConsumer();
    }

    String getTopic() {
        return topicPartition.topic();
    }

    int getPartition() {
        return topicPartition.partition();
    }

    boolean isByteArray() {
        return messageConsumer.isAsByteArray();
    }

    String[] getBrokers() {
        return messageConsumer.getBrokers();
    }

    CommitManager getCommitManager() {
        return commitManager;
    }

    void interrupt() {
        this.interrupted = true;
    }

    boolean isInstrumentationEnabled() {
        return messageConsumer.isInstrumentationEnabled();
    }

    boolean isAutoCommitEnabled() {
        return messageConsumer.isAutoCommitEnabled();
    }

    /**
     * The lag is read at wrap time, so each record carries whatever value setApproximateLag() last
     * stored.
     */
    private ConsumerRecord<K, V> getMQRecord(org.apache.kafka.clients.consumer.ConsumerRecord<byte[], byte[]> record) throws Exception {
        if (isAutoCommitEnabled()) {
            return new AutoCommitRecord<K, V>(getConsumerGroup(), record, isByteArray(), atomicApproximateLag.get());
        }
        CommitableRecord<K, V> commitableRecord = new CommitableRecord<K, V>(getConsumerGroup(), record, isByteArray(), commitManager, atomicApproximateLag.get());
        commitableRecord.setBrokers(getBrokers());
        return commitableRecord;
    }

    private static long getLagCacheValidMillis() {
        // Defaults to the minimum when unset; a configured value of 3 is raised to 5, giving
        // 300000 ms.
        int configuredMinutes = Configuration.getInteger(LAG_CACHE_VALID_CONFIG, MIN_LAG_CACHE_VALID_MINUTES);
        if (configuredMinutes < MIN_LAG_CACHE_VALID_MINUTES) {
            LOGGER.log(Level.INFO, "Lag cache validity interval configured as {0} minutes, which is below the minimum allowed. Using the default minimum of {1} minutes.", new Object[]{configuredMinutes, MIN_LAG_CACHE_VALID_MINUTES});
        	configuredMinutes = MIN_LAG_CACHE_VALID_MINUTES;
        }
        return TimeUnit.MINUTES.toMillis(configuredMinutes);
    }

    boolean isLagRefreshRequired() {
        // True only while inflow is paused and the cached lag is older than the validity window;
        // lagCacheUpdatedTime starts at 0, so the first check while paused is true.
        return recordInflowPaused && (System.currentTimeMillis() - lagCacheUpdatedTime) > LAG_CACHE_VALID_MS;
    }

    /**
     * Also restarts the validity window used by isLagRefreshRequired().
     */
    void setApproximateLag(OptionalLong approximateLag) {
    	this.atomicApproximateLag.set(approximateLag);
        this.lagCacheUpdatedTime = System.currentTimeMillis();
    }

    TopicPartition getTopicPartition() {
        return topicPartition;
    }
}
