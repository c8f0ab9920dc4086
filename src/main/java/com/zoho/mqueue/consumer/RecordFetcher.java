/*
 * Runs one Kafka consumer loop that subscribes to a single topic and hands each fetched record to
 * a per-partition processor running in a fixed thread pool. Between polls the loop refreshes lag
 * estimates, commits offsets and resumes paused partitions. processPartitionAssignment builds the
 * processors, commit manager and flow control. removeRecordProcessors and processPartitionLost
 * tear them down and set those fields back to null, so the loop returns to long polling until the
 * next assignment. shutdown sets a drain flag, and the loop exits once every assigned partition is
 * processed up to its log end; shutdownNow sets terminated and wakes the blocked poll, and run
 * then leaves the group and closes the consumer.
 */
package com.zoho.mqueue.consumer;

import com.zoho.conf.Configuration;
import com.zoho.mqueue.Configurator;
import com.zoho.mqueue.NamedThreadFactory;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.kafka.clients.consumer.CloseOptions;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.RetriableException;
import org.apache.kafka.common.errors.WakeupException;

class RecordFetcher<K,V> implements Runnable
{
    private static final Logger LOGGER = Logger.getLogger(RecordFetcher.class.getName());
    /**
     * Each poll returns at most one record, so the drain, commit and resume steps run after every
     * single record.
     */
    private static final int MAX_POLL_RECORDS = 1;
    private static final String POLL_RETRY_BACKOFF_CONFIG = "mqueue.consumer.poll.retry.backoff.ms";
    private static final String CONSUMER_DEDUPLICATION_ENABLE_KEY = "mqueue.consumer.deduplication.enable";
    private static final String OFFSET_FETCH_TIMEOUT_CONFIG = "mqueue.consumer.offset.fetch.timeout.ms";
    private static final String LAG_REFRESH_END_OFFSET_FETCH_TIMEOUT_CONFIG = "mqueue.consumer.lag.refresh.end.offset.fetch.timeout.ms";
    private static final String LAG_CACHE_REFRESH_CONFIG = "mqueue.consumer.lag.cache.refresh.interval.minutes";
    private static final long EXECUTOR_SHUTDOWN_MAX_AWAIT_TIME_MS = 30000;
    /**
     * Read as an int and widened to long; the thread sleeps this long after a retriable poll error
     * or a SyncGroup error, 10000 ms by default.
     */
    private static final long POLL_RETRY_BACKOFF_MS = Configuration.getInteger(POLL_RETRY_BACKOFF_CONFIG, 10000);
    private static final long OFFSET_FETCH_TIMEOUT_MS = Configuration.getLong(OFFSET_FETCH_TIMEOUT_CONFIG, 2000);
    private static final long LAG_REFRESH_END_OFFSET_FETCH_TIMEOUT_MS = Configuration.getLong(LAG_REFRESH_END_OFFSET_FETCH_TIMEOUT_CONFIG, 2000);
    /**
     * A log end offset equal to this means the partition has never held a record, so isDrained
     * treats it as drained without consulting a processor.
     */
    private static final long PARTITION_START_OFFSET = 0;
    private static final int MIN_LAG_CACHE_REFRESH_INTERVAL_MINUTES = 1;
    /**
     * Computed once at class load. It must stay declared after LOGGER, because
     * getLagCacheRefreshMillis may log while it runs.
     */
    private static final long LAG_CACHE_REFRESH_MS = getLagCacheRefreshMillis();
    static final long QUICK_POLL_DURATION = Configuration.getLong("mqueue.consumer.short.poll.ms", 10L);
    /**
     * Used only while no partitions are assigned, when the fetcher has nothing else to do between
     * polls.
     */
    static final long LONG_POLL_DURATION = Configuration.getLong("mqueue.consumer.long.poll.ms", 10000L);
    /**
     * Keyed by partition number alone, which works because the consumer subscribes to exactly one
     * topic.
     */
    private final Map<Integer, RecordProcessor<K, V>> recordProcessors = new HashMap<>();
    /**
     * Partitions already confirmed drained, so later verifyDrain calls skip their end-offset
     * lookup; cleared whenever processors are torn down.
     */
    private final Set<TopicPartition> drainedPartitions = new HashSet<>();
    private final MessageConsumer<K, V> messageConsumer;
    private final NamedThreadFactory recordProcessorThreadFactory;
    /**
     * Both flags are volatile because shutdown and shutdownNow set them from other threads while
     * the fetcher loop reads them.
     */
    private volatile boolean terminated = false;
    private volatile boolean drain = false;
    private KafkaConsumer<byte[], byte[]> consumer;
    /**
     * Null until an assignment creates processors and again after teardown; the loop and
     * pollForRecords branch on this null.
     */
    private CommitManager commitManager;
    private PartitionFlowControl flowControl;
    private ExecutorService recordProcessorsExecutor;
    private KafkaRebalanceListener kafkaRebalanceListener;
    /**
     * Starts at 0, so the first loop iteration always passes the refresh-interval check.
     */
    private long lastLagCacheRefreshedTime;


    RecordFetcher(MessageConsumer<K,V> messageConsumer) throws Exception
    {
        this.messageConsumer = messageConsumer;
        // The consumer is created and subscribed before the thread factory exists, so a failure in
        // initConsumer leaves no factory behind.
        initConsumer();
        this.recordProcessorThreadFactory = new NamedThreadFactory("MQRecordProcessor"+"_"+messageConsumer.getTopicAndConsumer());
    }
        
    private void initConsumer() throws Exception
    {
        LOGGER.log(Level.INFO, "Initializing consumer fetcher for topic {0} in group {1}", new Object[]{messageConsumer.getTopic(), messageConsumer.getConsumerGroup()});        
        this.consumer = new KafkaConsumer<>(getConsumerProps());
        List<String> topic = Arrays.asList(messageConsumer.getTopic());
        // The listener receives this fetcher and the application's own rebalance listener;
        // verifyDrain asks it whether a rebalance is in progress.
        this.kafkaRebalanceListener = new KafkaRebalanceListener(this.messageConsumer.getConsumerGroup(), this, this.messageConsumer.getRebalanceListener());
        this.consumer.subscribe(topic, kafkaRebalanceListener);
    }

    private Map<String, Object> getConsumerProps()
    {
        //Add static configs like max poll records
        Map<String, Object> config = messageConsumer.getConfig();
        // Overrides max.poll.records in the map returned by getConfig, so any value configured
        // there is replaced with 1.
        config.put("max.poll.records", MAX_POLL_RECORDS);        
        return config;
    }
    
    @Override
    public void run()
    {
        // WakeupException and InterruptedException end the thread quietly, and other exceptions
        // are logged. A Throwable is rethrown after the finally block has closed the consumer.
        try
        {
            pollIndefinitely();
        }
        catch (WakeupException we)
        {
            LOGGER.log(Level.WARNING, "Fetcher thread of {0} is interrupted as a part of shutdown.", messageConsumer.getTopicAndConsumer());
            return;
        }
        catch (InterruptedException ie)
        {
            LOGGER.log(Level.WARNING, "Fetcher thread of {0} is interrupted.", messageConsumer.getTopicAndConsumer());
            return;
        }
        catch (Exception e)
        {
            String message = "Fetcher thread  of " + messageConsumer.getTopicAndConsumer() + " is stopped.";
            LOGGER.log(Level.SEVERE, message, e);
        }
        catch (Throwable t)
        {
            String message = "Fetcher thread of " + messageConsumer.getTopicAndConsumer() + " is stopped due to JVM level error.";
            LOGGER.log(Level.SEVERE, message, t);
            throw t;
        }
        finally
        {
            if(consumer !=null)
            {                
                // Leaves the group before closing. The close is bounded to 10 s, and runs even
                // when unsubscribe throws.
                try
                {
                    consumer.unsubscribe();
                }
                finally
                {
                    consumer.close(CloseOptions.timeout(Duration.ofSeconds(10l)));
                }
            }
        }
    }

    private void pollIndefinitely() throws InterruptedException
    {        
        // Each iteration polls, queues records or checks the drain, then refreshes lag, commits
        // and resumes partitions, in that order.
        while (!terminated)
        {            
            try
            {
                ConsumerRecords<byte[], byte[]> records = pollForRecords();                
                if (records == null || records.isEmpty())
                {                              
                    // The drain condition is checked only after an empty poll, so shutdown waits
                    // until nothing more is being fetched before it compares offsets.
                    if ( drain && verifyDrain())
                    {
                        LOGGER.log(Level.INFO, "All the records are drained for the partition(s) {0}", consumer.assignment());
                        // Processors are stopped and their commit manager shut down before
                        // returning, so run's finally block closes the consumer only after that
                        // teardown.
                        removeRecordProcessors();
                        return;
                    }
                }
                else
                {
                    queueRecords(records);
                }
                refreshLagCache();                
                if(commitManager != null)
                {
                    // Skipped until an assignment exists, and skipped again after teardown nulls
                    // the commit manager.
                    commitOffsets();
                }
                if(flowControl != null)
                {
                    flowControl.processResume();
                }
            }
            catch (WakeupException we)
            {
                // A wakeup raised outside pollForRecords, for example from processResume, ends the
                // loop only after shutdownNow; otherwise the loop keeps going.
                if (terminated)
                {
                    throw we;
                }
                LOGGER.log(Level.FINE, "Ignoring wake up since the fetcher thread is not terminated.");
            }
        }
    }

    /**
     * Returns null when the poll fails with a swallowed wakeup, a retriable error or a SyncGroup
     * error; the caller treats null the same as an empty batch.
     */
    private ConsumerRecords<byte[], byte[]> pollForRecords() throws InterruptedException
    {       
        ConsumerRecords<byte[], byte[]> records = null;
        try
        {
            // Once processors exist, the commit manager decides how long each poll may block.
            records = (commitManager == null) ? pollTillPartitionAssignment() : consumer.poll(Duration.ofMillis(commitManager.getPollDuration()));
        }
        catch(WakeupException we)
        {
            if(terminated)
            {
                throw we;
            }
            LOGGER.log(Level.FINE, "Ignoring wake up since the fetcher thread is not terminated.");
        }
        catch (RetriableException re)
        {
            String message = "Failed to poll for records. Retrying after " + POLL_RETRY_BACKOFF_MS + "ms";
            LOGGER.log(Level.WARNING, message, re);
            // Sleeps on the fetcher thread itself, so no commits or resumes happen during the
            // back-off.
            Thread.sleep(POLL_RETRY_BACKOFF_MS);
        }
        catch (KafkaException ke)
        {
            //Only SyncGroup errors are retried; any other Kafka error is rethrown
            String message = ke.getMessage();
            // The SyncGroup case is recognised only by matching text in the exception message; any
            // other KafkaException propagates to run and stops the thread.
            if(message != null && message.contains("Unexpected error from SyncGroup"))
            {
                LOGGER.log(Level.WARNING, "Kafka Exception while polling for records. Retrying after {0}ms", POLL_RETRY_BACKOFF_MS);
                Thread.sleep(POLL_RETRY_BACKOFF_MS);
            }
            else
            {
                throw ke;
            }
        }
        return records;
    }

    /**
     * commitManager is set only by createRecordProcessors, so this loop keeps polling until an
     * assignment has built the processors. It then returns the records from that final poll.
     */
    private ConsumerRecords<byte[], byte[]> pollTillPartitionAssignment() throws InterruptedException
    {
        ConsumerRecords<byte[], byte[]> records = null;
        while(commitManager == null)
        {    
            //Use long poll duration since the RecordFetcher thread has nothing to process until it gets partition assignment.       
            records = consumer.poll(Duration.ofMillis(LONG_POLL_DURATION));
            if(drain)
            {
                // Breaking on drain returns the last poll result, possibly null, so
                // pollIndefinitely can run its drain check even though nothing was assigned.
                break;
            }
            if(terminated)
            {
                // Converts termination into InterruptedException, which run catches and logs as an
                // interruption.
                throw new InterruptedException();
            }
        }
        return records;
    }
    
    private void queueRecords(ConsumerRecords<byte[], byte[]> records)
    {
        for(ConsumerRecord<byte[], byte[]> record : records)
        {
            // Looks up the processor by the record's partition number and queues the record there.
            // The processor's lag is then updated from the consumer's current view of that
            // partition.
            RecordProcessor<K, V> recordProcessor = recordProcessors.get(record.partition());
            recordProcessor.queue(record);
            OptionalLong approximateLag = consumer.currentLag(recordProcessor.getTopicPartition());
            recordProcessor.setApproximateLag(approximateLag);
        }
    }
        
    private void commitOffsets()
    {
        // A failed commit is only logged, so the loop keeps running and calls commit again on its
        // next iteration.
        try
        {
            commitManager.commit();
        }
        catch(Exception e)
        {
            String message = "Exception occured while commiting offsets for the group "+messageConsumer.getConsumerGroup();
            LOGGER.log(Level.WARNING, message, e);
        }
    }

    private boolean verifyDrain()
    {
        // During a rebalance the assignment is changing, so comparing offsets could give a false
        // result; the check waits for a later empty poll.
        if(kafkaRebalanceListener.isRebalanceInProgress())
        {
            LOGGER.log(Level.INFO, "Rebalance is in progress. So, Consumer drain check is skipped.");
            return false;
        }
        // Starts true and turns false if any checked partition still lags or the lookup fails. If
        // every assigned partition is already in drainedPartitions, nothing is fetched and the
        // method returns true.
        boolean drained = true;
        Set<TopicPartition> topicPartitions = new HashSet<>(consumer.assignment());
        try
        {
            // Only partitions not yet confirmed drained are queried, which keeps the end-offset
            // request small as partitions finish.
            topicPartitions.removeAll(drainedPartitions);
            Map<TopicPartition, Long> endOffsets = consumer.endOffsets(topicPartitions, Duration.ofMillis(OFFSET_FETCH_TIMEOUT_MS));
            for(Map.Entry<TopicPartition, Long> entry : endOffsets.entrySet())
            {
                TopicPartition topicPartition = entry.getKey();
                if(isDrained(topicPartition, endOffsets.get(topicPartition)))
                {
                    drainedPartitions.add(topicPartition);
                }
                else
                {
                    drained = false;
                }
            }
        }
        catch (WakeupException we)
        {
            LOGGER.log(Level.FINE, "Ignoring the wake up exception while verifying consumer lag", we);
            // A wakeup or any other failure counts as not drained, so the check is repeated on the
            // next empty poll.
            drained = false;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING, "Consumer drain cannot be verified", e);
            drained = false;
        }
        return drained;
    }

    /**
     * The log end offset is the offset the next written record will get, so a partition is drained
     * when the last processed offset plus one equals it. For example, last processed 41 and log
     * end 42 gives 42 == 42, drained; last processed 39 gives 40, not drained.
     */
    private boolean isDrained(TopicPartition topicPartition, long logEndOffset)
    {
        if(logEndOffset == PARTITION_START_OFFSET)
        {
            return true;
        }        
        RecordProcessor recordProcessor = recordProcessors.get(topicPartition.partition());
        long nextOffset = recordProcessor.getLastProcessedOffset() + 1;        
        return (nextOffset == logEndOffset);
    }
    
    /**
     * Shutdown the MQConsumer by polling all the events and then terminate the thread once all the events are drained
     */
    synchronized void shutdown()
    {
        drain = true;
        LOGGER.log(Level.INFO, "{0} consumer fetcher thread will shutdown after draining all the messages...", messageConsumer.getTopicAndConsumer());
    }

    /** 
     * Shutdown the MQConsumer immediately
     */
    synchronized void shutdownNow()
    {
        // terminated must be set before wakeup, because the WakeupException handlers rethrow only
        // when they already see terminated as true.
        terminated = true;
        consumer.wakeup();
        LOGGER.log(Level.INFO, "Consumer fetcher thread {0} is interrupted. Further messages will not be processed.", messageConsumer.getTopicAndConsumer());
    }

    /**
     * RecordProcessor threads are instantiated only after the MQConsumer
     * receive the partition assignment.
     */
    synchronized void processPartitionAssignment()
    {        
        Set<TopicPartition> assignment = consumer.assignment();
        if (assignment.isEmpty())
        {
            LOGGER.log(Level.INFO, "No partitions are assigned for the consumer {0}", messageConsumer.getTopicAndConsumer());
            return;
        }
        createRecordProcessors(assignment);
        // The default "false" is parsed with Boolean.valueOf, so any value other than "true"
        // (case-insensitive) leaves deduplication off.
        String deduplicationEnabled = Configurator.getProperty(CONSUMER_DEDUPLICATION_ENABLE_KEY, messageConsumer.getTopic(), "false");
        if(Boolean.valueOf(deduplicationEnabled) && messageConsumer.getDeduplicationProvider() != null)
        {
            deduplicate();
        }
    }
    
    /**
     * Moves the consumer forward to the application's stored offset when that offset lies within
     * the partition's available range and is ahead of the broker-committed position. For example,
     * with begin 100, end 500, app offset 300 and position 250, it seeks to 300 and skips 250 to
     * 299. With an app offset of 200 it does not seek, and with -1 the partition is skipped.
     */
    private void deduplicate()
    {
        Set<TopicPartition> assignment = consumer.assignment();
        DeduplicationProvider ddp = messageConsumer.getDeduplicationProvider();
        //Fetch consumer offset info from MQServer
        Map<TopicPartition, Long> logEndOffsets = consumer.endOffsets(assignment, Duration.ofMillis(OFFSET_FETCH_TIMEOUT_MS));
        Map<TopicPartition, Long> logBeginOffsets = consumer.beginningOffsets(assignment, Duration.ofMillis(OFFSET_FETCH_TIMEOUT_MS));
        for (TopicPartition topicPartition : assignment)
        {
            long appOffset = ddp.getStartOffset(messageConsumer.getConsumerGroup(), messageConsumer.getTopic(), topicPartition.partition());
            //Check if the offset is within the available range
            if (appOffset == -1 || appOffset < logBeginOffsets.get(topicPartition) || appOffset > logEndOffsets.get(topicPartition))
            {
                LOGGER.log(Level.FINE, "Skip deduplication for the provided App Offset {0} for {1}-{2}", new Object[]
                {
                    appOffset, messageConsumer.getTopicAndConsumer(), topicPartition.partition()
                });
                continue;
            }                       
            long consumerPosition = consumer.position(topicPartition, Duration.ofMillis(OFFSET_FETCH_TIMEOUT_MS));
            if (appOffset > consumerPosition)
            {
                consumer.seek(topicPartition, appOffset);
                LOGGER.log(Level.WARNING, "The consumer offset from MQServer - {0} will be overrided with {1} for {2}-{3}", new Object[]
                {
                    consumerPosition, appOffset, messageConsumer.getTopicAndConsumer(), topicPartition.partition()
                });
            }
        }
    }

    /**
     * Creates one pool thread per assigned partition, plus a new commit manager and flow control
     * shared by all of this assignment's processors. Each processor is submitted to the pool as
     * soon as it is built.
     */
    private void createRecordProcessors(Set<TopicPartition> assignment)
    {
        LOGGER.log(Level.INFO, "Creating RecordProcessor threads for {0}", messageConsumer.getTopicAndConsumer());
        // Called before the pool is created, so the prefix logged and used for the new threads is
        // the one after the increment.
        recordProcessorThreadFactory.incrementThreadPoolCount();
        LOGGER.log(Level.INFO, "Creating Record Processor threads with prefix {0}", recordProcessorThreadFactory.getThreadNamePrefix());
        this.recordProcessorsExecutor = Executors.newFixedThreadPool(assignment.size(), recordProcessorThreadFactory);
        this.commitManager = new CommitManager(messageConsumer.getTopic(), consumer);
        this.flowControl = new PartitionFlowControl(consumer);
        for(TopicPartition topicPartition : assignment)
        {
            RecordProcessor<K, V> recordProcessor = null;
            // If the position cannot be fetched within the timeout, the processor starts from
            // offset 0 and the failure is only logged.
            long consumerPosition = PARTITION_START_OFFSET;
            try
            {
                consumerPosition = consumer.position(topicPartition, Duration.ofMillis(OFFSET_FETCH_TIMEOUT_MS));
            }
            catch(Exception e)
            {
                String message = "Failed to fetch Consumer position for the partition "+topicPartition.toString()+" in group "+messageConsumer.getConsumerGroup();
                LOGGER.log(Level.WARNING, message, e);
            }
            if(messageConsumer.useBatchRecordProcessor())
            {
                recordProcessor = new BatchRecordProcessor<>(messageConsumer, topicPartition.partition(), consumerPosition, commitManager, flowControl);
            }
            else
            {
                recordProcessor = new SingleRecordProcessor<>(messageConsumer, topicPartition.partition(), consumerPosition, commitManager, flowControl);
            }            
            recordProcessors.put(topicPartition.partition(), recordProcessor);
            recordProcessorsExecutor.submit(recordProcessor);
        }
    }
    
    /**
     * Stops processors in stages: it interrupts them, shuts the commit manager down and waits up
     * to 15000 ms for a graceful exit, then forces shutdown with another 15000 ms wait.
     * clearResources always runs afterwards, and its nulling of commitManager sends the loop back
     * to waiting for an assignment.
     */
    synchronized void removeRecordProcessors()
    {
        if (recordProcessors.isEmpty())
        {
            LOGGER.log(Level.INFO, "No RecordProcessor is live to stop for {0}", messageConsumer.getTopicAndConsumer());
            return;
        }
        LOGGER.log(Level.INFO, "Stopping RecordProcessor threads with prefix {0}", recordProcessorThreadFactory.getThreadNamePrefix());     
        try
        {
            interruptRecordProcessors(); 
            commitManager.shuttingDown(); 
            recordProcessorsExecutor.shutdown(); 
            // Half of the 30000 ms budget goes to the graceful wait, and the other half to the
            // forced wait in forceShutdownProcessors.
            if (recordProcessorsExecutor.awaitTermination(EXECUTOR_SHUTDOWN_MAX_AWAIT_TIME_MS / 2, TimeUnit.MILLISECONDS))
            {
                LOGGER.log(Level.INFO, "RecordProcessors of {0} are shutdown gracefully.", messageConsumer.getTopicAndConsumer());                
            }
            else
            {
                LOGGER.log(Level.WARNING, "Failed to shutdown RecordProcessors of {0} gracefully. Attempting force shutdown.", messageConsumer.getTopicAndConsumer());
                forceShutdownProcessors();
            }
        }
        catch (InterruptedException e)
        {
            String message = "Failed to shutdown executor of the consumer " + messageConsumer.getTopicAndConsumer();
            LOGGER.log(Level.WARNING, message, e);
        }
        finally
        {
            clearResources();            
        }
    }
    
    /**
     * Called when in rebalance listener the partition lost.
     */
    synchronized void processPartitionLost() throws InterruptedException
    {
        if (recordProcessors.isEmpty())
        {
            LOGGER.log(Level.INFO, "No RecordProcessor is live to stop for {0}", messageConsumer.getTopicAndConsumer());
            return;
        }
        LOGGER.log(Level.INFO, "Stopping RecordProcessor threads with prefix {0}", recordProcessorThreadFactory.getThreadNamePrefix());
        try
        {
            interruptRecordProcessors();
            commitManager.shuttingDown();
            forceShutdownProcessors();
        }
        catch (InterruptedException e)
        {
            String message = "Failed to shutdown executor of the consumer " + messageConsumer.getTopicAndConsumer();
            LOGGER.log(Level.WARNING, message, e);
        }
        finally
        {
            clearResourceOnPartitionLost();
        }
    }

    private void clearResourceOnPartitionLost()
    {
        // Empties the same state as clearResources; the two differ only in which commit manager
        // invalidation they call.
        recordProcessors.clear();
        drainedPartitions.clear();
        if(flowControl != null)
        {
            flowControl.invalidate();
            flowControl = null;
        }
        if(commitManager != null)
        {
            commitManager.invalidateOnPartitionLost();
            commitManager = null;
        }
    }

    /**
     * shutdownNow interrupts running pool threads and drops queued tasks, then waits up to 15000
     * ms. Threads still running after that are left behind, and only a warning is logged.
     */
    private void forceShutdownProcessors() throws InterruptedException
    {
        recordProcessorsExecutor.shutdownNow();
        if (recordProcessorsExecutor.awaitTermination(EXECUTOR_SHUTDOWN_MAX_AWAIT_TIME_MS / 2, TimeUnit.MILLISECONDS))
        {
            LOGGER.log(Level.INFO, "RecordProcessors of {0} are shutdown forcefully.", messageConsumer.getTopicAndConsumer());
        }
        else
        {
            LOGGER.log(Level.WARNING, "Failed to shutdown all the RecordProcessors of {0} as the application logic is taking more than {1}ms to process a record. Ignoring the long processing record to prevent consumer hang. This may lead to duplicate delivery of the long processing record. Optimise the consumer logic so that each record is processed within few seconds.", new Object[]
            {
                messageConsumer.getTopicAndConsumer(), EXECUTOR_SHUTDOWN_MAX_AWAIT_TIME_MS
            });
        }
    }
    
    /**
     * Signals each processor object directly; callers invoke this before shutting the commit
     * manager and executor down.
     */
    synchronized void interruptRecordProcessors()
    {
        for(Map.Entry<Integer, RecordProcessor<K, V>> recordProcessor : recordProcessors.entrySet())
        {
            recordProcessor.getValue().interrupt();
        }
    }

    /**
     * Clears the per-assignment maps and invalidates the flow control and commit manager before
     * nulling them. Nulling them is what makes pollIndefinitely skip commits and resumes until the
     * next assignment.
     */
    private void clearResources()
    {
        recordProcessors.clear();
        drainedPartitions.clear();
        if(flowControl != null)
        {
            flowControl.invalidate();
            flowControl = null;
        }
        if(commitManager != null)
        {
            commitManager.invalidate();
            commitManager = null;
        }
    }

    /**
     * Clamps the configured minutes to at least 1 and converts to milliseconds. For example, 0
     * becomes 1, which gives 60000 ms, while 5 gives 300000 ms.
     */
    private static long getLagCacheRefreshMillis()
    {
        int configuredMinutes = Configuration.getInteger(LAG_CACHE_REFRESH_CONFIG, MIN_LAG_CACHE_REFRESH_INTERVAL_MINUTES);
        if (configuredMinutes < MIN_LAG_CACHE_REFRESH_INTERVAL_MINUTES)
        {
            LOGGER.log(Level.INFO, "Lag cache refresh interval configured as {0} minutes, which is below the minimum allowed. Using default minimum of {1} minutes.", new Object[]
            {
                configuredMinutes, MIN_LAG_CACHE_REFRESH_INTERVAL_MINUTES
            });
            configuredMinutes = MIN_LAG_CACHE_REFRESH_INTERVAL_MINUTES;
        }
        return TimeUnit.MINUTES.toMillis(configuredMinutes);
    }

    private void refreshLagCache()
    {
        try
        {
            // Refreshes only after the interval has fully passed. With the 60000 ms default and a
            // last refresh at time T, the first iteration after T + 60000 refreshes again.
            if(System.currentTimeMillis() - lastLagCacheRefreshedTime > LAG_CACHE_REFRESH_MS)
            {
                Set<TopicPartition> lagCacheRefreshPartitions = getLagCacheRefreshPartitions();
                refreshConsumerEndOffsets(lagCacheRefreshPartitions);
                updateApproximateLags(lagCacheRefreshPartitions);
                lastLagCacheRefreshedTime = System.currentTimeMillis();
            }
        }
        catch (Exception e)
        {
            // The timestamp is also advanced on failure, so a failing refresh is retried one
            // interval later instead of on every loop iteration.
            lastLagCacheRefreshedTime = System.currentTimeMillis();
            String message = "Exception occurred while refreshing the lag cache for " + messageConsumer.getTopicAndConsumer();
            LOGGER.log(Level.FINE, message, e);
        }
    }
    
    /**
     * Get the partitions of the RecordProcessors that report a lag refresh is required.
     */
    private Set<TopicPartition> getLagCacheRefreshPartitions()
    {
        Set<TopicPartition> topicPartitions = new HashSet<>();
        // Each processor decides for itself whether its lag needs refreshing; the resulting set
        // can be empty.
        for(RecordProcessor<K, V> recordProcessor : recordProcessors.values())
        {
            if(recordProcessor.isLagRefreshRequired())
            {
                topicPartitions.add(recordProcessor.getTopicPartition());
            }
        }
        return topicPartitions;
    }

    private void refreshConsumerEndOffsets(Set<TopicPartition> topicPartitions)
    {
        // An empty set skips the broker call entirely. The returned offsets are not kept;
        // updateApproximateLags reads consumer.currentLag right after this call.
        if(!topicPartitions.isEmpty())
        {
            consumer.endOffsets(topicPartitions, Duration.ofMillis(LAG_REFRESH_END_OFFSET_FETCH_TIMEOUT_MS));
        }
    }

    private void updateApproximateLags(Set<TopicPartition> topicPartitions)
    {
        for(TopicPartition tp : topicPartitions)
        {
            RecordProcessor<K, V> recordProcessor = recordProcessors.get(tp.partition());
            // currentLag returns an empty OptionalLong when the consumer has no lag value for the
            // partition, and that empty value is passed on to the processor unchanged.
            recordProcessor.setApproximateLag(consumer.currentLag(tp));
        }
    }        
}
