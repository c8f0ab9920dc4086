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
}
