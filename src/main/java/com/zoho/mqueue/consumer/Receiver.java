package com.zoho.mqueue.consumer;

/**
 * Lifecycle contract for a consumer: start once, then stop with either shutdown variant.
 */
interface Receiver {

  /**
   * Stops consuming, waiting longer for threads to finish than shutdownNow.
   */
  void shutdown() throws Exception;

  /**
   * Shuts down the current consumer without waiting as long as {@link Receiver#shutdown()}.
   */
  void shutdownNow() throws Exception;

  /**
   * @deprecated No user define threads. MQueue internally takes care of threads
   */
  @Deprecated
  void start(int threads) throws Exception;

  /**
   * Starts consuming message from broker
   *
   * @throws Exception If an error occurs while starting the consumer or message processing
   */
  void start() throws Exception;

  String getTopic();

  String getConsumerGroup();

  boolean isAsByteArray();

  /**
   * Set before start: true hands the listener the raw key and value bytes.
   */
  void setAsByteArray(boolean asByteArray);

  int getPartitions();

  MQRebalanceListener getRebalanceListener();

  /**
   * Set before start: told of partitions revoked and assigned.
   */
  void setRebalanceListener(MQRebalanceListener rebalanceListener);

  void setDeduplicationProvider(DeduplicationProvider deduplicationProvider);
}
