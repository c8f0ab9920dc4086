/*
 * Wraps a fetched Kafka record together with the CommitManager that commits its offset, and offers
 * three ways to commit it. commitSync and commitAsync each open an instrumentation call, hand the
 * partition and offset to the manager, and close the call with whatever exception occurred. commit
 * runs commitSync and logs any failure instead of throwing it. The manager commits offset plus
 * one, so a record at offset 41 sets the group position to 42.
 */
package com.zoho.mqueue.consumer;

import com.zoho.instrument.common.CommonCall;
import com.zoho.instrument.common.KafkaCall;
import com.zoho.mqueue.MQueueUtil;

import java.util.OptionalLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.kafka.clients.consumer.RetriableCommitFailedException;

public class CommitableRecord<K, V> extends ConsumerRecord<K, V> {

  private static final Logger LOGGER = Logger.getLogger(CommitableRecord.class.getName());
  /**
   * Empty until setBrokers is called; each KafkaCall is built from it.
   */
  private String[] brokers = new String[0];
  // To commit offset of this record
  private final CommitManager commitManager;

  CommitableRecord(String groupName, org.apache.kafka.clients.consumer.ConsumerRecord<byte[], byte[]> record, boolean isByteArray,
                   CommitManager commitManager, OptionalLong approximateLag) throws Exception {
    super(groupName, record, isByteArray, approximateLag);
    this.commitManager = commitManager;
  }

  /**
   * Commits the offset of this record to Kafka synchronously, logging any failure
   */
  @Override
  public void commit() {
    try {
      commitSync();
    } catch (Exception e) {
      String message = e.getMessage();
      // Matches the text of the exception that commitSync builds for retriable failures, so those
      // are logged at INFO rather than as warnings.
      if (message != null && message.contains("retriable commit failed exception")) {
        LOGGER.log(
            Level.INFO,
            "Consumer offset commit failed for offset {0} with retriable commit failed exception "
                + "of topic {1}-{2} in group {3} and automatically added to retry.",
            new Object[]{offset, topic, partition, groupName});
        return;
      }
      LOGGER.log(
          Level.WARNING,
          "Consumer offset commit with offset {0} failed for topic {1}-{2} in group {3} due to {4}",
          new Object[]{offset, topic, partition, groupName, e.toString()});
    }
  }

  /**
   * Commits the offset of this record to Kafka
   *
   * @throws Exception if any error while commiting offset
   */
  @Override
  public void commitSync() throws Exception {
    KafkaCall kcall = KafkaCall.newInstance(brokers);
    Exception ex = null;
    try {
      MQueueUtil.kcallStart(kcall, CommonCall.OperationType.COMMIT);
      // Blocks until the manager's commit completes or times out. If the wait is interrupted, the
      // manager logs it and returns normally, so nothing is thrown.
      commitManager.commitSync(partition, offset);
    } catch (RetriableCommitFailedException rce) {
      ex = rce;
      throw new Exception(
          "Consumer Offset commit failed with retriable commit failed exception for offset "
              + offset + " of " + topic + "-" + partition + " in the group " + groupName
              + " is added to retry.");
    } catch (Exception e) {
      ex = e;
      throw e;
    } finally {
      MQueueUtil.kcallEnd(kcall, ex);
    }
  }

  /**
   * Requests the offset of this record to be committed without waiting, logging any failure
   */
  @Override
  public void commitAsync() {
    KafkaCall kcall = KafkaCall.newInstance(brokers);
    Exception ex = null;
    try {
      MQueueUtil.kcallStart(kcall, CommonCall.OperationType.COMMIT);
      // Only caches the offset, replacing any earlier one for the partition. It throws
      // IllegalStateException once the manager is invalidated.
      commitManager.commitAsync(partition, offset);
    } catch (Exception e) {
      ex = e;
      LOGGER.log(
          Level.WARNING,
          "Consumer offset commit with offset {0} failed for topic {1}-{2} in group {3} due to {4}",
          new Object[]{offset, topic, partition, groupName, e.toString()});
    } finally {
      MQueueUtil.kcallEnd(kcall, ex);
    }
  }

  void setBrokers(String[] brokers) {
    this.brokers = brokers;
  }
}
