package com.zoho.mqueue.consumer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetCommitCallback;
import org.apache.kafka.clients.consumer.RetriableCommitFailedException;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.InterruptException;
import org.apache.kafka.common.errors.WakeupException;

/**
 * <p> This classs is used to manage offset commits on behalf of the
 * RecordFetcher. It is initialized from the RecordFetcher only.
 * This has a {@link Map} implementation named cachedCommitMap
 * which gets updated with offsets as they are acknowledged until there is
 * a backlog of one inflight commit.
 * Once there is a backlog reached, the cachedCommitMap gets
 * translated to an offsetMap and ready for processing. </p>
 *
 * <p> The cachedCommitMap is maintained to avoid
 * unnnecessary creation of objects. </p>
 *
 * <p> At a time there can be only one commit that is in progress.
 * If a new commit comes when there is a commit already in progress,
 * its offset stays cached and is committed after the in-progress commit completes. </p> */
class CommitManager {

  private static final Logger LOGGER = Logger.getLogger(CommitManager.class.getName());
  private static final long DEFAULT_COMMIT_TIMEOUT_MS = 5000;

  private volatile boolean invalidated = false;
  private volatile boolean isShuttingDown = false;

  private final ReentrantLock lock;
  private final String topic;
  private final String group;
  private final KafkaConsumer<byte[], byte[]> consumer;
  private final Map<Integer, Long> cachedCommitMap = new HashMap<>();

  // Managed by Fetcher thread
  private CommitRequest nextRequest;

  // Managed by Kafka Consumer thread
  private CommitRequest inProgressRequest;

  /**
   * Constructor to initialize the consumer and commit thread.
   * This is a package private class, and so accessible to only RecordFetcher.
   * Any other class will have to use this though RecordFetcher.
   *
   * @param topic topic name mapped to the consumer
   * @param consumer Kafka consumer object
   */
  CommitManager(String topic, KafkaConsumer<byte[], byte[]> consumer) {
    this.topic = topic;
    this.consumer = consumer;
    this.group = consumer.groupMetadata().groupId();
    this.lock = new ReentrantLock();
  }

  /**
   * Instructs the fetcher thread to commit offset for a given partition asynchronously.
   * This is a non-blocking call and is used to commit offset after processing the records.
   * The request will be executed by Fetcher thread asynchronously.
   *
   * @param partition partition of the consumer
   * @param offset offset to be commited
   * @throws IllegalStateException if the consumer has rebalanced
   */
  void commitAsync(int partition, long offset) throws IllegalStateException {
    try {
      acquireLock();
      cachedCommitMap.put(partition, offset);
      notifyToCommit();
    } finally {
      releaseLock();
    }
  }

  /**
   * Instructs the fetcher thread to commit offset for a given partition synchronously.
   * This is blocking and the initiator thread will be blocked and will be released once
   * the commit has been completed.
   * The request will be executed by Fetcher thread asynchronously.
   * The calling thread is responsible to handle the exceptions occurred during execution.
   *
   * @param partition partition of the consumer
   * @param offset offset to be commited
   * @throws Exception if the commit fails with an exception
   */
  void commitSync(int partition, long offset) throws Exception {
    try {
      acquireLock();
      cachedCommitMap.put(partition, offset);
      if (isShuttingDown) {
        throw new InterruptedException();
      }
      CommitRequest commitRequest = getNextRequest();
      commitRequest.await();
    } catch (TimeoutException te) {
      throw new TimeoutException(
          "The request to commit offset "
          + offset + " failed for " + topic + "-" + partition + " in group " + group);
    } catch (InterruptedException ie) {
      LOGGER.log(
          Level.WARNING,
          "Current thread is interrupted as a part of consumer "
          + "shutdown or rebalance. offset {0} will be commited in group {1} for the partition {2}-{3} "
          + "asynchronously before the consumer is shutdown.",
          new Object[] {offset, group, topic, partition});
    } finally {
      releaseLock();
    }
  }

  private void acquireLock() throws IllegalStateException {
    lock.lock();
    if (invalidated) {
      throw new IllegalStateException(
          "Failed to commit as consumer has rebalanced. It is "
          + "possible that the record processing has taken longer than expected and the consumer "
          + "would have rebalanced to prevent consumer hang. "
          + "Ensure that each record is processed in less than 30 seconds to avoid this scenario.");
    }
  }

  private void releaseLock() {
    lock.unlock();
  }

  /**
   * <p> Method to be called by RecordFetcher to process commit requests after poll.
   * This is the primary method called by RecordFetcher for commit request processing.
   * It can happen if there is a commit in progress. Then its
   * state is checked if it has got timed out. </p>
   *
   * <p> If the request is getting processed fresh, then there must
   * be something in offsetMap to commit. If the offset map is empty, then no offset is
   * set, the request would have got unblocked and returned from commitSync or commitAsync.
   * Hence return without processing </p>
   *
   * <p> It is safe to do a race condition check here for inProgressRequest
   * since this method can only be called by RecordFetcher thread.
   * The first condition can also be achieved by using a flag instead of using
   * inProgressRequest but made to follow single reference design principle.
   */
  void commit() {
    try {
      acquireLock();
      if (isCommitInProgress()) {
        inProgressRequest.checkAndHandleTimeout();
        return;
      }

      if (!cachedCommitMap.isEmpty()) {
        processCommit();
      }
    } finally {
      releaseLock();
    }
  }

  /**
   * Marks the manager as shutting down and interrupts the in-progress and the pending
   * commit requests, so that threads waiting on them are released.
   */
  void shuttingDown() {
    try {
      acquireLock();
      isShuttingDown = true;
      if (isCommitInProgress()) {
        inProgressRequest.interrupt();
      }

      if (!cachedCommitMap.isEmpty() && nextRequest != null) {
        nextRequest.interrupt();
        nextRequest = null;
      }
    } finally {
      releaseLock();
    }
  }

  // Sends the remaining offsets synchronously; any later commit request will be rejected
  void invalidate() {
    try {
      acquireLock();
      sendFinalCommit();
    } catch (IllegalStateException e) {
      LOGGER.log(Level.WARNING, "Commit Manager is already invalidated.", e);
    } finally {
      invalidated = true;
      releaseLock();
    }
  }

  void invalidateOnPartitionLost() {
    // The lock keeps worker threads from changing the map while it is read.
    lock.lock();
    try {
      invalidated = true;
      if (!cachedCommitMap.isEmpty()) {
        Map<TopicPartition, Long> topicPartitionToOffset = constructTopicPartitionToOffset(cachedCommitMap);
        LOGGER.log(
            Level.WARNING,
            "Consumer group: {0} lost ownership of partitions. "
            + "The following offsets could not be committed and will be reprocessed after rebalance: {1}",
            new Object[] {group, topicPartitionToOffset});
      }
    } finally {
      lock.unlock();
    }
  }

  private Map<TopicPartition, Long> constructTopicPartitionToOffset(Map<Integer, Long> partitionToOffset) {
    Map<TopicPartition, Long> topicPartitionToOffset = new HashMap<>();
    partitionToOffset.forEach((partition, offset) -> 
      topicPartitionToOffset.put(new TopicPartition(topic, partition), offset)
    );
    return topicPartitionToOffset;
  }

  private void sendFinalCommit() {
    Map<TopicPartition, OffsetAndMetadata> commitMap = null;
    try {
      acquireLock();
      if (cachedCommitMap.isEmpty()) {
        return;
      }
      commitMap = constructCommitMap();
      CommitRequest commitRequest = getNextRequest();
      commitRequest.setCommitMap(commitMap);
      commitRequest.commitSync();
      nextRequest = null;
    } finally {
      releaseLock();
    }
  }

  // Constructs a map and sends to kafka to commit
  private void processCommit() {
    Map<TopicPartition, OffsetAndMetadata> commitMap = constructCommitMap();
    CommitRequest commitRequest = getNextRequest();
    commitRequest.setCommitMap(commitMap);
    commitRequest.commitAsync();
    inProgressRequest = commitRequest;
    nextRequest = null;
  }

  private Map<TopicPartition, OffsetAndMetadata> constructCommitMap() {
    Map<TopicPartition, OffsetAndMetadata> offsetCommitMap = new HashMap<>();
    cachedCommitMap.forEach(
        (partition, offset) -> offsetCommitMap.put(
            new TopicPartition(topic, partition),
            new OffsetAndMetadata(offset + 1)));
    cachedCommitMap.clear();
    return offsetCommitMap;
  }

  private void notifyToCommit() {
    try {
      acquireLock();
      if (!isCommitInProgress()) {
        consumer.wakeup();
      }
    } finally {
      releaseLock();
    }
  }

  long getPollDuration() {
    try{
      acquireLock();
      if (isCommitInProgress()) {
        long timeoutPeriod = inProgressRequest.getRemainingTime();
        return (timeoutPeriod < RecordFetcher.QUICK_POLL_DURATION)
            ? RecordFetcher.QUICK_POLL_DURATION : timeoutPeriod;
      }

      return RecordFetcher.LONG_POLL_DURATION;
    } finally {
      releaseLock();
    }
  }

  boolean isCommitInProgress() {
    if (inProgressRequest == null) {
      return false;
    }
    return !inProgressRequest.isComplete();
  }

  CommitRequest getNextRequest() {
    if (nextRequest == null) {
      nextRequest = new CommitRequest();
    }

    return nextRequest;
  }

  /**
   * This class is responsible for sending the commit request to Kafka and maintaing
   * the status of the commit. This consists of the following tasks:
   *
   * 1. Wait for the commit to be over
   * 2. Release waiting threads upon timeout or success or shutdown
   * 3. Check for the timeout of the commit.
   * 4. Notify for future commits after processing of the current request.
   *
   * This class has a single monior to manage the condition resides inside CommitManager.
   *
   */
  private final class CommitRequest implements OffsetCommitCallback {

    private volatile boolean isComplete = false;
    private long timeoutMillis;
    private Exception exception = null;
    private Map<TopicPartition, OffsetAndMetadata> commitMap;
    private final Condition condition = lock.newCondition();

    @Override
    public void onComplete(
        Map<TopicPartition, OffsetAndMetadata> commitMetadata, Exception exception) {
      try {
        acquireLock();
        if (isComplete) {
          LOGGER.log(
              Level.FINE,
              "Commit already got interrupted or timed out, so skip processing callback of the commit map {0} in group {1}",
              new String[] {commitMetadata.toString(), group});
          return;
        }
        if (exception != null) {
          handleCommitException(exception);
        }
      } catch (IllegalStateException ise) {
        LOGGER.log(
            Level.WARNING,
            "A commit response is received for {0} after rebalance is completed in the group {1}. Hence, it is ignored.",
            new String[] {commitMetadata.toString(), group});
      } catch (Exception e) {
        LOGGER.log(
            Level.WARNING,
            "Commit response could not be processed due to the following exception.",
            e);
        LOGGER.log(
            Level.WARNING,
            "We are are not propagating the exception while commiting {0} to prevent the fetcher thread from stopping in {1}",
            new String[] {commitMetadata.toString(), group});
      } finally {
        completed();
        notifyForPendingCommits();
        releaseLock();
      }
    }

    private void handleCommitException(Exception exception) {
      if (exception instanceof InterruptException) {
        LOGGER.log(
            Level.FINE,
            "Current thread is interrupted while processing commit. "
            + "Any pending commits will be sent to server before consumer is shutdown/rebalanced.");
        return;
      }

      this.exception = exception;

      if (exception instanceof RetriableCommitFailedException) {
        for (Map.Entry<TopicPartition, OffsetAndMetadata> entry : commitMap.entrySet()) {
          TopicPartition topicPartition = entry.getKey();
          if (!cachedCommitMap.containsKey(topicPartition.partition())) {
            long offset = entry.getValue().offset();
            cachedCommitMap.put(topicPartition.partition(), offset - 1);
            LOGGER.log(
                Level.FINE,
                "Consumer Offset {0} of {1} in the group {2} is added to retry.",
                new Object[] {offset, topicPartition, group});
          }
        }
      } else {
          try {
              for (Map.Entry<TopicPartition, OffsetAndMetadata> entry : commitMap.entrySet()) {
                  TopicPartition topicPartition = entry.getKey();
                  LOGGER.log(
                          Level.WARNING,
                          "Consumer offset commit with offset {0} failed for topic {1}-{2} in group {3} due to {4}",
                          new Object[] {
                                  entry.getValue().offset(), topicPartition.topic(), topicPartition.partition(),
                                  group, exception.toString()});
              }
          } catch (Exception e) {
              LOGGER.log(Level.WARNING,
                      "Failed to process commit exception for the commit map {0}, Exception {1}",
                      new String[]{commitMap.toString(), exception.toString()});
          }
      }
    }

    private void checkAndHandleTimeout() {
      if (System.currentTimeMillis() > timeoutMillis) {
        timeoutCommit();
      }
    }

    private long getRemainingTime() {
      return timeoutMillis - System.currentTimeMillis();
    }

    private void timeoutCommit() {
      exception = new TimeoutException();
      completed();
    }

    private void await() throws Exception {
      if (!isComplete) {
        notifyToCommit();
        // Waits again after a spurious wake-up, until the commit completes.
        while (!isComplete) {
          condition.await();
        }
      }
      if (exception != null) {
        throw exception;
      }
    }

    private void commitAsync() {
      try {
        consumer.commitAsync(commitMap, this);
      } catch (WakeupException we) {
        LOGGER.log(Level.FINE, "Wakeup exception can be safefly ignored once.");
        consumer.commitAsync(commitMap, this);
      }
      timeoutMillis = System.currentTimeMillis() + DEFAULT_COMMIT_TIMEOUT_MS;
    }

    private void commitSync() {
      try {
        consumer.commitSync(commitMap, Duration.ofMillis(DEFAULT_COMMIT_TIMEOUT_MS));
      } catch (WakeupException we) {
        LOGGER.log(Level.FINE, "Wakeup exception can be safely ignored once.");
        commitSync();
      } catch (Exception e) {
        handleCommitException(e);
      } finally {
        completed();
      }
    }

    private void setCommitMap(Map<TopicPartition, OffsetAndMetadata> commitMap) {
      this.commitMap = commitMap;
    }

    private void completed() {
      isComplete = true;
      condition.signalAll();
    }

    private boolean isComplete() {
      return isComplete;
    }

    private void notifyForPendingCommits() {
      // Notify for the next offset map, if there is something to commit here.
      // Offsets may have been cached while this request was in progress;
      // to process them, we notify the fetcher thread.
      if (!cachedCommitMap.isEmpty() && !invalidated) {
        consumer.wakeup();
      }
    }

    private void interrupt() {
      try {
        if (!isComplete) {
          // Set an exception so that waiting threads are unblocked and handle it accordingly.
          exception = new InterruptedException(
              "In progress commit request is interrupted due to rebalance or shutdown. "
              + "The commit will be processed before the Consumer is shutdown/rebalanced");
          completed();
        }
      } catch (Exception e) {
        String message = "Failed to interrupt the commit request in the consumer group " + group;
        LOGGER.log(Level.WARNING, message, e);
      }
    }
  }

}
