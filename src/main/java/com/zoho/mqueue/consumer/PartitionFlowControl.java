/*
 * Lets other threads pause partitions and request their resumption on a KafkaConsumer, while the
 * actual resume is applied by whichever thread calls processResume. resume queues a partition and
 * calls wakeup at most once per batch, which makes a blocked poll return early. processResume then
 * resumes the whole queue and re-arms the wakeup. Every method is synchronized on the instance.
 */
package com.zoho.mqueue.consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;

class PartitionFlowControl {

    private final static Logger LOGGER = Logger.getLogger(PartitionFlowControl.class.getName());

    private final KafkaConsumer<byte[], byte[]> consumer;
    /**
     * Requests waiting for processResume; a List, so a partition requested twice appears twice.
     */
    private final List<TopicPartition> resumablePartitions;

    /**
     * True from a wakeup until the next successful processResume, so three resume calls in that
     * window cause one wakeup.
     */
    private boolean notified = false;
    private boolean invalidated = false;

    PartitionFlowControl(KafkaConsumer<byte[], byte[]> consumer) {
        this.consumer = consumer;
        this.resumablePartitions = new ArrayList<>();
    }

    synchronized void pause(TopicPartition topicPartition) {
        LOGGER.log(Level.FINE, "Pausing the partition {0}", topicPartition.toString());
        consumer.pause(Arrays.asList(topicPartition));

        LOGGER.log(Level.FINE, "Paused the partition {0}", topicPartition.toString());
    }

    synchronized void resume(TopicPartition topicPartition) {
        LOGGER.log(Level.FINE, "Resume requested for the partition {0}", topicPartition.toString());
        resumablePartitions.add(topicPartition);

        if (!invalidated && !notified) {
            consumer.wakeup();
            notified = true;
            LOGGER.log(Level.FINE, "Consumer wakeup is called to resume {0}", topicPartition.toString());
        }
    }

    synchronized void processResume() {
        if (invalidated || resumablePartitions.isEmpty()) {
            return;
        }

        try {
            // If this throws, the queue and notified stay set, so the same partitions are retried
            // on the next processResume but no new wakeup is sent.
            consumer.resume(resumablePartitions);

            LOGGER.log(Level.FINE, "Processed resume requests of {0}", resumablePartitions.toString());

            resumablePartitions.clear();
            notified = false;

        } catch (Exception e) {
            String message = "Failed to process resume requests of " + resumablePartitions.toString();
            LOGGER.log(Level.WARNING, message, e);
        }
    }

    /**
     * After this, resume requests are still queued but never trigger a wakeup, and processResume
     * returns without resuming them.
     */
    synchronized void invalidate() {
        invalidated = true;
        LOGGER.log(Level.FINE, "Partition Flow Control is invalidated.");
    }
}
