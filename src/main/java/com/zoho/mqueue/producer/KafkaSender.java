/*
 * Publishes messages to one Kafka topic through producers borrowed from a shared pool, with every
 * call gated by a circuit breaker and reported through a KafkaCall. Construction reads the hosts,
 * the retry count, the refresh interval and an optional custom partitioner, then fetches the
 * topic's partition count. Later sends use that count to check explicit partitions and to feed the
 * partitioner. The synchronous send waits for the broker's acknowledgement and retries only on
 * timeouts; the asynchronous send returns at once and does its bookkeeping in a callback. A switch
 * to other brokers runs on its own thread: it disables sending, can wait for mirror lag to drain,
 * and rebuilds the sender state.
 */
package com.zoho.mqueue.producer;

import com.zoho.instrument.ParamVO;
import com.zoho.instrument.Stats;
import com.zoho.instrument.TimeSeries;
import com.zoho.instrument.common.CommonCall;
import com.zoho.instrument.common.KafkaCall;
import com.zoho.mqueue.Configurator;
import com.zoho.mqueue.MQueueUtil;
import com.zoho.mqueue.ObjectByteConverter;
import com.zoho.mqueue.Topic;
import com.zoho.mqueue.exception.CallBlockedException;
import com.zoho.mqueue.exception.MetadataFetchException;
import com.zoho.mqueue.exception.PartitionerClassCastException;
import com.zoho.mqueue.exception.ProducerNotReadyException;

import java.lang.reflect.Method;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.errors.NetworkException;
import org.apache.kafka.common.errors.NotLeaderOrFollowerException;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;

/**
 * One instance serves one topic, and its fields are shared by sending threads, the switch thread
 * and asynchronous producer callbacks.
 */
class KafkaSender<K, V> {

	/**
	 * Unless this property is true, a producer whose send timed out goes back to the pool instead
	 * of being invalidated.
	 */
	private static final String INVALIDATE_PRODUCER_ON_TIMEOUT_KEY = "mqueue.producer.invalidate.on.timeout";

	private static final String PRODUCER_ENABLED_PROP = "mqueue.producer.enabled";

	private static final boolean INVALIDATE_PRODUCER_ON_TIMEOUT_DEFAULT = false;

	/**
	 * When this property is true, the partition count comes from Topic rather than from the
	 * producer's own metadata.
	 */
	private static final String ADMIN_METADATA_FETCH_ENABLED = "mqueue.producer.admin.metadata.fetch.enabled";

	private static final boolean DEFAULT_ADMIN_METADATA_FETCH_ENABLED = Boolean.FALSE;

	/**
	 * Filled with the breaker name, the breaker state and the topic, in that order.
	 */
	private static final String CALL_BLOCKED_EXCEPTION_FORMAT = "Producer Circuit %s is %s, does not allow call to %s topic";
	private final MQProducerConfig configManager;
	private final String topic;

	private ProducerPool producerPool = null;
	private static final Logger LOGGER = Logger.getLogger(KafkaSender.class.getName());
	/**
	 * Stays null when no partitioner class is configured, and getPartitionId then returns null.
	 */
	private Object partitionClassObj = null;
	private Class partitionerClass = null;

	/**
	 * Count from the last successful metadata fetch; a switch event sets it to zero until
	 * initSender fetches it again.
	 */
	private int partitions = 1;

	private String[] brokers;
	private String producerHosts = null;
	/**
	 * Stays zero when idempotence is enabled, which gives produceMessage no retries, gives
	 * fetchMetadata a single attempt and makes checkAndBlockProducer fail without waiting.
	 */
	private int retries = 0;
	private int partitionRefreshMs;
	/**
	 * Compared with partitionRefreshMs by doFlush and updatePartitionForAsyncProducer to decide
	 * whether the partition count is due for a refresh.
	 */
	private long lastMetadataRefreshTime;

	/**
	 * Checked by every send before anything else; switch events and setProducerStatus write it
	 * from other threads, hence volatile.
	 */
	private volatile boolean isReady = true;
	/**
	 * Only chooses which message checkAndBlockProducer throws when the producer is not ready.
	 */
	private volatile boolean isSwitchInProgress = false;

	private SwitchEvent switchEvent = null;
	/**
	 * The periodic refresh paths take this with tryLock, so one thread refreshes and the others
	 * carry on with the count they have; fetchMetadata called from initSender does not take it.
	 */
	private Lock metadataUpdatorLock = new ReentrantLock();

	private ProducerRequestCircuit producerCircuit;

	/**
	 * initSender fetches metadata, so a topic whose metadata cannot be fetched in any attempt
	 * fails construction with MetadataFetchException.
	 */
	KafkaSender( String topic ) throws Exception {
		this.topic = topic;
		this.configManager = new MQProducerConfig(topic);
		initSender();
	}

	boolean getProducerStatus() {
		return this.isReady;
	}

	/**
	 * A value set here lasts only until the next switch event finishes and applies its own ready
	 * status.
	 */
	void setProducerStatus( boolean isReady ) {
		this.isReady = isReady;
	}

	/**
	 * Switch events also run this on a live sender, replacing hosts, brokers, pool and circuit;
	 * the circuit is looked up by the host string, so senders with the same hosts get the same
	 * instance.
	 */
	private void initSender() throws Exception {
		this.producerHosts = configManager.getHosts();
		this.brokers = this.producerHosts.split(",");
		this.producerPool = ProducerPoolHandler.getInstance(topic);
		this.producerCircuit = ProducerCircuitManager.getInstance(producerHosts);

		if (!Configurator.idempotenceEnabled()) {
			this.retries = Configurator.getProducerSendRetries();
		}

		this.partitionRefreshMs = Configurator.getPartitionRefreshMs(this.topic);
		String pclassName = Configurator.getPartitionerClass(this.topic);
		if (pclassName != null) {
			// The class must implement Partitioner and have a no-argument constructor, because
			// newInstance is used; otherwise the exception ends construction.
			partitionerClass = Class.forName(pclassName);
			if (!Partitioner.class.isAssignableFrom(partitionerClass)) {
				throw new PartitionerClassCastException("Class:: " + partitionerClass
						+ " must have to implemented an interface - com.zoho.mqueue.producer.Partitioner");
			}
			partitionClassObj = partitionerClass.newInstance();
		}

		LOGGER.log(Level.INFO, "KafkaSender for Topic -{0} going to initialise with MetadatMaxAge: {1}, Retries: {2}",
				new Object[] { this.topic, this.partitionRefreshMs, this.retries });

		// Sets partitions and lastMetadataRefreshTime before the first send can use them.
		fetchMetadata();
	}

	/**
	 * Reads the leader host of the acknowledged partition from the producer's metadata, indexing
	 * the list by partition number, so partition 2 reads the third entry; empty metadata or a
	 * missing leader yields null.
	 */
	private String checkAndGetHost(KafkaProducer<byte[], byte[]> sender, RecordMetadata rm) {
		List<PartitionInfo> partitionInfoList = sender.partitionsFor(this.topic);
		if (partitionInfoList == null || partitionInfoList.isEmpty()) {
			return null;
		} else {
			PartitionInfo partitionInfo = partitionInfoList.get(rm.partition());
			if (partitionInfo == null) {
				return null;
			}
			Node leader = partitionInfo.leader();
			if (leader == null) {
				return null;
			} else {
				return leader.host();
			}
		}
	}

	/**
	 * Blocks until the broker acknowledges and returns the partition and offset. Failures are
	 * counted and rethrown; timeouts and network errors, found directly or as the cause left by
	 * Future.get in produceMessage, are replaced by exceptions with a readable message that carry
	 * the original as cause.
	 */
	ProducerRecord sendToKafka( K key, V message, Integer partition ) throws Exception {
		checkAndBlockProducer();

		ProducerRecord metadata = null;
		KafkaCall kcall = KafkaCall.newInstance(this.brokers);
		// Holds the original failure, so kcallEnd records it even when a wrapped exception is the
		// one thrown.
		Exception ex = null;
		try {
			MQueueUtil.kcallStart(kcall, CommonCall.OperationType.WRITE);
			metadata = produceMessage(key, message, partition, kcall, this.retries);

			Stats.increment(this.topic + "MessageSent", System.currentTimeMillis(), 1);
		} catch (Exception e) {
			ex = e;
			Stats.increment("MessageFailed-" + this.topic, System.currentTimeMillis(), 1);
			if ( e instanceof TimeoutException || e.getCause() instanceof TimeoutException ) {
				TimeoutException customTimeoutException = new TimeoutException("Cannot produce to Topic : " + this.topic
						+ " ; MQ Server is unreachable maybe due to cluster maintenance; please refer "
						+ "https://docs.example/mqueue/ignorable_exceptions.html");
				customTimeoutException.initCause(e);
				throw customTimeoutException;
			}
			if ( e instanceof NetworkException || e.getCause() instanceof NetworkException) {
				NetworkException customNetworkException = new NetworkException("Cannot produce to Topic : " + this.topic
						+ " ; MQ Server is unreachable maybe due to cluster maintenance; please refer "
						+ "https://docs.example/mqueue/ignorable_exceptions.html");
				customNetworkException.initCause(e);
				throw customNetworkException;
			}
			// Only the cause is checked, since this error arrives wrapped in the
			// ExecutionException from the send's future.
			if (e.getCause() instanceof NotLeaderOrFollowerException) {
				NotLeaderOrFollowerException customNotLeaderOrFollowerException = new NotLeaderOrFollowerException(
						"Cannot produce to Topic : " + this.topic
								+ " ;  Partition leader details are outdated, retry sending; please refer "
								+ "https://docs.example/mqueue/ignorable_exceptions.html");
				customNotLeaderOrFollowerException.initCause(e);
				throw customNotLeaderOrFollowerException;
			}
			else if (e instanceof NoSuchElementException) {
				// This call always throws, so control never reaches the return with a null result.
				throwProducerPoolExhausted(e);
			}
			else if (e instanceof CallBlockedException) {
				throw e;
			}
			else
			{
				LOGGER.log(Level.WARNING, "Exception occurred while sending message to Topic {0}, Exception: {1} ", 
						new Object[] { this.topic, e });
				throw e;
			}
		} finally {
			MQueueUtil.kcallEnd(kcall, ex);
		}
		return metadata;

	}

	/**
	 * A null partition always passes; with three partitions, 0 to 2 pass and 3 throws, and while a
	 * switch has set the count to zero every explicit partition throws.
	 */
	private void checkPartitionExistence( String topic, Integer partition) throws UnknownTopicOrPartitionException {
		if ( partition != null && this.partitions <= partition) {
			String exceptionMessage = String.format("Requested partition: %d for the topic: %s not exist in the cluster.", partition, topic);
			throw new UnknownTopicOrPartitionException(exceptionMessage); 
		}
	}

	/**
	 * Each pass takes a circuit permission, borrows a producer, sends and waits for the
	 * acknowledgement. Only an ExecutionException caused by a TimeoutException starts another
	 * pass; with sendMaxRetries 2, retry goes 0 to 1, then 1 to 2, and the third timeout sees 2 >=
	 * 2 and throws, giving three sends at most.
	 */
	private ProducerRecord produceMessage( K key, V message, Integer partition, KafkaCall kcall, int sendMaxRetries )
			throws Exception {
		int retry = 0;
		ProducerRecord metadata = null;
		KafkaProducer<byte[], byte[]> sender = null;
		Long startTimeMs = null;
		Long endTimeMs = null;
		while ( true ) {
			try {
				// A blocked call never obtained a permission, so its catch clause rethrows without
				// releasing one.
				if(!producerCircuit.tryAcquirePermission()) {
					throw new CallBlockedException(String.format(CALL_BLOCKED_EXCEPTION_FORMAT, producerCircuit.getBreakerName(), producerCircuit.getBreakerState(), this.topic));
				}

				sender = this.producerPool.borrowObject();

				checkPartitionExistence(this.topic , partition);
				startTimeMs = System.currentTimeMillis();
				metadata = produceMessageToKafka( sender, key, message, partition, kcall);
				endTimeMs = System.currentTimeMillis();
				producerCircuit.onSuccess(endTimeMs - startTimeMs, TimeUnit.MILLISECONDS);
			}
			catch(CallBlockedException cbe) {
				throw cbe;
			} catch (ExecutionException e) {
				// The failure is reported to the circuit with the time of this pass instead of
				// releasing the permission.
				endTimeMs = System.currentTimeMillis();
				producerCircuit.onError(endTimeMs - startTimeMs, TimeUnit.MILLISECONDS, e);
				boolean isTimeoutException = e.getCause() instanceof org.apache.kafka.common.errors.TimeoutException;
				if ( !isTimeoutException ) {
					throw e;
				}

				final boolean invalidationEnabled = Configurator.getBoolean(INVALIDATE_PRODUCER_ON_TIMEOUT_KEY,
						Boolean.toString(INVALIDATE_PRODUCER_ON_TIMEOUT_DEFAULT));
				if (invalidationEnabled) {
					// An invalidated producer must not also be returned, so clearing the reference
					// keeps the finally block from returning it.
					this.producerPool.invalidateObject(sender);
					sender = null;
				}

				if ( retry++ >= sendMaxRetries ) {
					throw e;
				}
				// The finally block still runs before the next pass, so this producer is flushed
				// and returned before another is borrowed.
				continue;
			} catch (Exception e) {
				// An unknown partition, an exhausted pool or any other failure before the send
				// completes gives the permission back.
				producerCircuit.releasePermission();
				throw e;
			} finally {
				if ( sender != null ) {
					// Runs after every pass, failed or not, and may refresh the partition count
					// before flushing.
					doFlush( sender );
					this.producerPool.returnObject( sender );
					// A later pass that fails before borrowing must not return this producer again.
					sender = null;
				}
			}
			// retry counts the timed-out passes that came before the successful one.
			if ( retry > 0 ) {
				LOGGER.log(Level.FINE, "Message sent after {0} retries to topic {1}", new Object[] { retry, this.topic });
				Stats.increment("SendAfterRetriesCount", System.currentTimeMillis(), 1);
			}
			break;
		}
		return metadata;
	}

	/**
	 * Blocks on the send's future, so broker failures surface as ExecutionException for
	 * produceMessage. The returned ProducerRecord is built from the acknowledgement's hashCode,
	 * partition, offset and topic, and the KafkaCall gets the acknowledged partition and, when
	 * known, the leader host.
	 */
	private ProducerRecord produceMessageToKafka( KafkaProducer<byte[], byte[]> sender, K key, V message,
			Integer partition, KafkaCall kcall ) throws Exception {
		ProducerRecord metadata;

		LOGGER.log(Level.FINE, "Idle Pool Object:: {0}, Active Pool Object:: {1}",
				new Object[] { this.producerPool.getNumIdle(), this.producerPool.getNumActive() });

		org.apache.kafka.clients.producer.ProducerRecord<byte[], byte[]> producerRecord = getProducerRecord( key,
				message, partition, kcall);
		RecordMetadata rm = sender.send( producerRecord ).get();
		metadata = new ProducerRecord( rm.hashCode(), rm.partition(), rm.offset(), rm.topic() );

		kcall.setPartition(rm.partition());
		kcall.setOffset(rm.offset());

		String host = checkAndGetHost(sender, rm);

		if (host == null || host.isEmpty()) {
			LOGGER.log(Level.FINE, "This request for topic {0} to partition {1} cannot be instrumented as metadata fetch returned null", new Object[] { rm.topic(), rm.partition() });
		} else {
			kcall.setDestination(new String[] { host });
		}
		return metadata;
	}

	/**
	 * Returns once the record is handed to the producer; completion is handled by the callback
	 * from getCallBack, and the producer goes back to the pool in finally without waiting for that
	 * completion.
	 */
	void sendToKafka( K key, V message, Callback callback, Integer partition ) throws Exception {
		checkAndBlockProducer();

		KafkaProducer<byte[], byte[]> sender = null;
		KafkaCall kcall = KafkaCall.newInstance(this.brokers);
		Long startTimeMs = null;
		Exception ex = null;
		try {
			MQueueUtil.kcallStart(kcall, CommonCall.OperationType.WRITE);
			// The permission taken here is released in the catch block only when something fails
			// before the send; after the send, the callback reports the result to the circuit.
			if(!producerCircuit.tryAcquirePermission())
			{
				throw new CallBlockedException(String.format(CALL_BLOCKED_EXCEPTION_FORMAT, 
							producerCircuit.getBreakerName(),
							producerCircuit.getBreakerState(),
							this.topic)
						);
			}
			org.apache.kafka.clients.producer.ProducerRecord<byte[], byte[]> producerRecord = getProducerRecord( key,
					message, partition, kcall );
			sender = this.producerPool.borrowObject();

			// The destination recorded is the leader of the first listed partition, which need not
			// be the partition the record goes to.
			List<PartitionInfo> partitionInfoList = sender.partitionsFor(this.topic);
			if (!partitionInfoList.isEmpty() && partitionInfoList.get(0).leader() != null) {
				kcall.setDestination( new String[]{partitionInfoList.get(0).leader().host()} );
			}
			// Checking after the borrow means an unknown partition still returns the producer
			// through the finally block.
			checkPartitionExistence(this.topic,partition);
			startTimeMs = System.currentTimeMillis();
			sender.send( producerRecord, getCallBack(kcall ,callback, startTimeMs) );
		} catch(CallBlockedException cbe) {
			ex = cbe;
			throw cbe;
		} catch ( Exception e ) {
			ex = e;
			producerCircuit.releasePermission();
			if( e instanceof UnknownTopicOrPartitionException) {
				// An unknown partition may mean the count is outdated, so the count is refreshed
				// if the interval has passed, and the exception is still counted and rethrown.
				updatePartitionForAsyncProducer();
			} else if (e instanceof NoSuchElementException) {
				throwProducerPoolExhausted(e);
			}
			Stats.increment(this.topic + "SendFailedRequest", System.currentTimeMillis(), 1);
			LOGGER.log(Level.SEVERE, "Exception occurred while sending message to Topic {0}, Exception: {1}",
					new Object[] { this.topic, e  });
			throw e;
		} finally {
			MQueueUtil.kcallEnd(kcall, ex);
			if (sender != null) {
     			this.producerPool.returnObject(sender);
			}
		}
	}

	/**
	 * The wrapper reports the send to the circuit, timed from just before the send, and then hands
	 * the caller a ProducerRecord, or null when no metadata came back, together with the
	 * exception. SentRequest is counted for failed sends as well.
	 */
	private org.apache.kafka.clients.producer.Callback getCallBack( KafkaCall kcall, Callback callback, long startTimeMs) {
		return new org.apache.kafka.clients.producer.Callback() {
			public void onCompletion( RecordMetadata rm, Exception e ) {

				ProducerRecord resp = null;
				Long endTimeMs = System.currentTimeMillis();
				if(e == null) {
					producerCircuit.onSuccess(endTimeMs - startTimeMs, TimeUnit.MILLISECONDS);
				}
				else {
					producerCircuit.onError(endTimeMs - startTimeMs, TimeUnit.MILLISECONDS, e);
				}
				if ( rm != null ) {
					resp = new ProducerRecord( rm.hashCode(), rm.partition(), rm.offset(), rm.topic() );
					// May run fetchMetadata, which borrows another producer from the pool, when
					// the refresh interval has passed.
					updatePartitionForAsyncProducer();
					kcall.setPartition(rm.partition());
					kcall.setOffset(rm.offset());
					// Keeps the highest offset seen per partition under a key of topic, the
					// characters $#, and the partition number, such as orders$#2.
					TimeSeries.max(new ParamVO("MQueue", KafkaSender.this.topic + "$#" + rm.partition(), "Producer", "Stats",
							System.currentTimeMillis(), rm.offset(), ParamVO.Scope.SERVICE));
				}
				Stats.increment(KafkaSender.this.topic + "SentRequest", System.currentTimeMillis(), 1);
				if ( callback != null ) {
					callback.onCompletion( resp, e );
				}
			}
		};
	}

	/**
	 * Without key or partition, the record names only the topic. Otherwise it carries the
	 * partition, either given or from the partitioner, and the key bytes. Topic, partition, key
	 * size, value size and a size total are copied to the KafkaCall.
	 */
	private org.apache.kafka.clients.producer.ProducerRecord<byte[], byte[]> getProducerRecord(K key, V message,
			Integer partition, KafkaCall kcall) throws Exception {
		byte[] serializedKey = null;
		byte[] serializedMessage = ObjectByteConverter.toByteArray( message );
		Integer partitionId = partition;
		org.apache.kafka.clients.producer.ProducerRecord<byte[], byte[]> record;
		if ( key == null && partitionId == null ) {
			record = new org.apache.kafka.clients.producer.ProducerRecord( this.topic, serializedMessage );
		} else {
			if ( key != null ) {
				serializedKey = ObjectByteConverter.toByteArray( key );
				if ( partitionId == null ) {
					// The partitioner is consulted only when the caller gave no partition; a null
					// result leaves the choice to the Kafka producer, which partitions by the key.
					partitionId = getPartitionId( key );
				}
			}
			record = new org.apache.kafka.clients.producer.ProducerRecord( this.topic, partitionId, serializedKey,
					serializedMessage );
		}

		kcall.setTopic(this.topic);
		// partitionId can still be null here, when neither the caller nor a partitioner supplied
		// one.
		kcall.setPartition(partitionId);

		int keySize = (serializedKey == null ? 0 : serializedKey.length);
		kcall.setKeySize(keySize);
		int valueSize = (serializedMessage == null ? 0 : serializedMessage.length);
		kcall.setValueSize(valueSize);
		// A fixed 12 is added to both sizes, so a 4-byte key and a 100-byte value give 116, and a
		// null key counts as 0.
		int size = 12 + keySize + valueSize;
		kcall.setTx(size);
		kcall.setMessageSize(size);

		return record;
	}

	/**
	 * Always throws, keeping the pool's own exception as the cause.
	 */
	private void throwProducerPoolExhausted(Exception e) {
		NoSuchElementException ex = new NoSuchElementException(
				"All producer instances are busy. Consider increasing the pool wait time (mqueue.producer.pool.wait.ms).");
		ex.initCause(e);
		throw ex;
	}

	/**
	 * Looks up partition(Object, int) by reflection on each call and passes the current partition
	 * count, which is zero during a switch; getDeclaredMethod finds only a method declared on the
	 * class itself, not one it inherits.
	 */
	private Integer getPartitionId( K key ) throws Exception {
		if ( this.partitionClassObj == null ) {
			LOGGER.log(Level.FINE, "Partitioner class is not set so default partioning will be done");
			return null;
		}
		LOGGER.log(Level.FINE, String.format("Applying partitioning for the key:: %s", key));

		Method method = this.partitionerClass.getDeclaredMethod( "partition", Object.class, int.class );
		return (Integer) method.invoke( this.partitionClassObj, key, this.partitions );
	}

	/**
	 * Makes up to retries plus one attempts, each with its own kcallStart and kcallEnd. ex is
	 * reset at the start of each attempt, so only the last failure is reported; with retries 2 and
	 * every attempt failing, i ends at 3 and the message says 3.
	 */
	void fetchMetadata() throws Exception {
		KafkaProducer<byte[], byte[]> sender = null;
		KafkaCall kcall = KafkaCall.newInstance(this.brokers);
		Exception ex = null;
		int i = 0;
		LOGGER.log(Level.INFO, "Fetching partition details for the topic {0}", this.topic );
		for (; i <= this.retries; i++) {
			try {
				ex = null;
				MQueueUtil.kcallStart(kcall, CommonCall.OperationType.FETCH);
				sender = this.producerPool.borrowObject();
				updateTopicPartition(sender);
				break;
			} catch (Exception e) {
				LOGGER.log(Level.INFO, String.format("Exception occurred while fetching metadata, attempt : %d", i), e);
				ex = e;
				Stats.increment(this.topic + "MetadataRefreshFailed", System.currentTimeMillis(), 1);
			} finally {
				MQueueUtil.kcallEnd(kcall, ex);
				if (sender != null) {
					this.producerPool.returnObject(sender);
					// Clearing the reference keeps a later attempt that fails inside borrowObject
					// from returning this producer a second time.
					sender = null;
				}
			}
		}
		if (ex != null) {
			throw new MetadataFetchException("Failed to refresh meta-data for Topic: - " + this.topic + ", after "
					+ i + " retries. Exception : " + ex);
		}
	}

	int getPartitionCount() {
		return this.partitions;
	}

	/**
	 * Returns at once when ready. Otherwise polls once a second up to retries times, so retries 3
	 * waits at most three seconds, and returns early if the producer becomes ready. With retries 0
	 * it throws immediately.
	 */
	private void checkAndBlockProducer() throws ProducerNotReadyException {
		int tries = 0;
		if ( this.isReady ) {
			return;
		}
		while ( ( !this.isReady ) && tries < this.retries ) {
			MQueueUtil.sleep( MQueueUtil.SEC );
			tries++;
		}
		// The loop can end with tries below retries only because the producer became ready, so
		// this throws only when every wait passed without readiness.
		if ( tries == this.retries && !this.isReady ) {
			if(this.isSwitchInProgress) {
				throw new ProducerNotReadyException(String.format("Message production failed for topic : %s because the producer is currently switching to another cluster.", this.topic));
			} else {
				throw new ProducerNotReadyException(
						String.format("Producer for topic: %s is currently disabled. Kindly refer %s to understand the %s property and"
								+ " update the value accordingly.", this.topic, "https://docs.example/mqueue/mqclient-setup.html", PRODUCER_ENABLED_PROP));
			}
		}
	}

	/**
	 * Starts the switch on a new thread and returns at once; nothing happens when
	 * MQueueUtil.isSameIPs reports the old and new hosts as the same. readyStatus is the ready
	 * state applied when the switch ends, and checkMirrorLag decides whether to wait for the new
	 * cluster to catch up first.
	 */
	void checkAndSwitchProducer( String brokerHosts, boolean readyStatus, boolean checkMirrorLag ) throws Exception {
		if (MQueueUtil.isSameIPs(this.producerHosts, brokerHosts)) {
			LOGGER.log(Level.WARNING, "Producer switch is not triggered since old URL {0} and new URL {1} are same.",
					new String[] { this.producerHosts, brokerHosts });
			return;
		}

		// The older event sees this flag only after its wait and lag check, and then exits without
		// running initSender.
		if ( switchEvent != null ) {
			// Cancel the existing switch event if it is still in progress
			switchEvent.interrupt();
		}

		switchEvent = new SwitchEvent( brokerHosts, readyStatus, checkMirrorLag );
		Thread eventThread = new Thread( switchEvent, this.topic + "ProducerSwitch" );
		eventThread.start();
	}

	/**
	 * If another thread holds the lock, returns without refreshing rather than waiting for it.
	 */
	private void lockAndUpdateTopicPartition(KafkaProducer<byte[], byte[]> producerObj) throws Exception {
		if (this.metadataUpdatorLock.tryLock()) {
			try {
				updateTopicPartition(producerObj);
			} finally {
				this.metadataUpdatorLock.unlock();
			}
		}
	}

	/**
	 * Needs a circuit permission; the timing includes the permission check. partitions and
	 * lastMetadataRefreshTime change only on success, a failure is reported to the circuit and
	 * rethrown, and a blocked call is rethrown without being reported.
	 */
	private void updateTopicPartition(KafkaProducer<byte[], byte[]> producerObj) throws Exception {
		Long startTimeMs = null;
		Long endTimeMs = null;
		try {
			startTimeMs = System.currentTimeMillis();
			if(!producerCircuit.tryAcquirePermission()) {
				throw new CallBlockedException(String.format(CALL_BLOCKED_EXCEPTION_FORMAT, this.producerCircuit.getBreakerName(), 
							this.producerCircuit.getBreakerState(), this.topic
						));
			}
			if (Configurator.getBoolean(ADMIN_METADATA_FETCH_ENABLED, Boolean.toString(DEFAULT_ADMIN_METADATA_FETCH_ENABLED))) {
				this.partitions = new Topic(this.topic, this.producerHosts).getPartitionCountWithoutRetry();
			} else {
				List<PartitionInfo> info = producerObj.partitionsFor(this.topic);
				// The count is the number of PartitionInfo entries the producer reports for the
				// topic.
				this.partitions = info.size();
			}
			endTimeMs = System.currentTimeMillis();
			producerCircuit.onSuccess(endTimeMs - startTimeMs, TimeUnit.MILLISECONDS);
			this.lastMetadataRefreshTime = System.currentTimeMillis();
			LOGGER.log(Level.INFO, "Topic - {0} has {1} partition(s).", new Object[] { this.topic, this.partitions });
		}
		catch(CallBlockedException cbe) {
			throw cbe;
		}
		catch(Exception e) {
			endTimeMs = System.currentTimeMillis();
			producerCircuit.onError(endTimeMs - startTimeMs, TimeUnit.MILLISECONDS, e);
			throw e;
		}
	}

	/**
	 * Swallows any failure and logs only its message, so a failed refresh or flush never changes
	 * the outcome of the send that triggered it.
	 */
	void doFlush( KafkaProducer<byte[], byte[]> producerObj ) {
		try {
			// With an interval of 60000 and the last refresh at time T, a call at T+59999 skips
			// the refresh and one at T+60000 performs it.
			if (System.currentTimeMillis() - this.lastMetadataRefreshTime >= partitionRefreshMs) {
				lockAndUpdateTopicPartition(producerObj);
			}

			producerObj.flush();
		} catch ( Exception e ) {
			LOGGER.log(Level.WARNING, "Producer flush failed",  e.getMessage() );
		}

	}

	/**
	 * Same interval test as doFlush, but refreshes through fetchMetadata, which borrows its own
	 * producer and retries; failures are only logged.
	 */
	private void updatePartitionForAsyncProducer() {
		if (System.currentTimeMillis() - lastMetadataRefreshTime >= partitionRefreshMs) {
			if(this.metadataUpdatorLock.tryLock()) {
				try {
					fetchMetadata();
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, String.format("Failed to update topic partition count for Topic - %s", this.topic));
				} finally {
					this.metadataUpdatorLock.unlock();
				}
			}
		}
	}

	/**
	 * Reruns initSender against the current hosts on a new thread and sets the producer ready at
	 * the end, with no lag check and no same-host check; a previous switch event is flagged to
	 * stop.
	 */
	void reinitialize() {
		LOGGER.log(Level.INFO, String.format("Producer re-initialization has been called for the Topic - %s", this.topic));
		try {
			if (switchEvent != null) {
				switchEvent.interrupt();
			}
			switchEvent = new SwitchEvent(this.producerHosts, true, false);
			Thread eventThread = new Thread( switchEvent, this.topic + "Re-initailizeProducer" );
			eventThread.start();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occured while re-initializing Producer", ex);
		}
	}

	/**
	 * Runs once on its own thread; the interrupted flag is volatile because the thread starting a
	 * newer event sets it.
	 */
	class SwitchEvent implements Runnable {
		String newHosts;
		boolean readyStatus;
		boolean checkMirrorLag;
		volatile boolean interrupted = false;

		SwitchEvent( String newHosts, boolean readyStatus, boolean checkMirrorLag ) {
			this.newHosts = newHosts;
			this.readyStatus = readyStatus;
			this.checkMirrorLag = checkMirrorLag;
		}

		/**
		 * While it runs, sends wait in checkAndBlockProducer because isReady is false. An
		 * interrupted event returns before restoring the flags, leaving that to the newer event.
		 * Any exception from the lag check or initSender is logged, and readyStatus is still
		 * applied.
		 */
		public void run() {
			try {
				LOGGER.log(Level.INFO, "Switch triggered for Producer of Topic {0}", new Object[] { KafkaSender.this.topic });
				LOGGER.log(Level.INFO, "Status? {0}, old brokers: {1}, new brokers: {2}, check Mirror lag? {3}", new Object[] { KafkaSender.this.isReady, KafkaSender.this.producerHosts, this.newHosts, this.checkMirrorLag });

				// Zero partitions makes checkPartitionExistence reject every explicit partition
				// until initSender fetches the count again. The lag check uses the count from
				// before.
				int partitionCount = KafkaSender.this.partitions;
				KafkaSender.this.partitions = 0;
				LOGGER.log(Level.INFO, "Switched-off Producer of Topic {0}", new Object[] { KafkaSender.this.topic });
				KafkaSender.this.isReady = false;
				KafkaSender.this.isSwitchInProgress = true;
				// A one-second pause after disabling the producer, before the lag check or the
				// rebuild starts.
				MQueueUtil.sleep( MQueueUtil.SEC );
				if ( this.checkMirrorLag ) {
					checkForMirrorLag(this.newHosts, partitionCount);
				}
				if ( this.interrupted ) {
					LOGGER.log(Level.INFO, String.format("Switch event has been interrupted so exiting for Topic - %s", KafkaSender.this.topic ));
					return;
				}
				// initSender reads the hosts from configManager, so newHosts serves here only for
				// the lag check and the log lines.
				initSender();
			} catch ( Exception e ) {
				LOGGER.log(Level.SEVERE, "Exception occurred while switching producer of Topic: {0}, Exception: {1}", new Object[] { KafkaSender.this.topic, e });
			}

			LOGGER.log(Level.INFO, "Setting Producer ready status of Topic {0} to {1}", new Object[] { KafkaSender.this.topic, this.readyStatus });
			// Applied whether initSender succeeded or threw, so a failed rebuild can still leave
			// the producer marked ready.
			KafkaSender.this.isReady = this.readyStatus;
			KafkaSender.this.isSwitchInProgress = false;
			LOGGER.log(Level.INFO, "Switching completed for Producer of Topic: {0}", new Object[] { KafkaSender.this.topic });
		}

		/**
		 * Sums, over the old partition count, the old cluster's log size minus the new one's for
		 * each partition; old sizes 120 and 80 against new 100 and 80 give a lag of 20, so it
		 * waits and checks again. A total of zero, which includes a count of zero partitions, ends
		 * the loop. Exceptions are logged and the check runs again, so only zero lag or an
		 * interrupt stops it.
		 */
		void checkForMirrorLag(String newHosts, int partitionCount) {
			LOGGER.log(Level.INFO, "Checking Mirror lag for Topic {0}, between old brokers: {1} and new brokers: {2}", new Object[] { KafkaSender.this.topic, KafkaSender.this.producerHosts, newHosts });
			boolean mirrorLag = true;
			long sleepMs = 0;
			long oldLag = 0;
			while ( mirrorLag && ( !this.interrupted ) ) {
				long totalLag = 0L;
				try {
					for ( int i = 0; i < partitionCount; i++ ) {
						Topic oldTopic = new Topic(KafkaSender.this.topic, KafkaSender.this.producerHosts);
						Topic newTopic = new Topic(KafkaSender.this.topic, newHosts);
						long sourceOffset = oldTopic.fetchLogSize(i);
						long destOffset = newTopic.fetchLogSize(i);
						totalLag += sourceOffset - destOffset;
					}
					if ( totalLag != 0 ) {
						// The wait is computed by MQueueUtil.getWaitingTimeMS from the previous
						// lag, the current lag and the previous wait.
						sleepMs = MQueueUtil.getWaitingTimeMS(oldLag, totalLag, sleepMs);
						LOGGER.log(Level.INFO, "Mirror lag for Topic - {0}, is: {1}, waiting for {2} Sec.", new Object[] { KafkaSender.this.topic, totalLag, sleepMs / MQueueUtil.SEC });
						MQueueUtil.sleep( sleepMs );
						oldLag = totalLag;
					}
					else {
						mirrorLag = false;
					}
				} catch ( Exception e ) {
					LOGGER.log(Level.WARNING, String.format("Exception occurred while checking mirror lag of Topic %s :: %s", KafkaSender.this.topic, e.getMessage()));
				}
			}
		}

		// To cancel the current running thread
		void interrupt() {
			// Only sets the flag, which run and checkForMirrorLag poll; the thread itself is not
			// interrupted.
			this.interrupted = true;
		}
	}

	public String getProducerHosts() {
		return this.producerHosts;
	}

	void updateCircuitState(boolean reloadedValue) {
		// Delegates to ProducerCircuitManager with this sender's circuit instance.
		ProducerCircuitManager.updateCircuitState(this.producerCircuit, reloadedValue);
	}
	
	void updateCircuitConfigs(String key, String reloadedValue) {
		ProducerCircuitManager.updateCircuitConfigs(this.producerCircuit, key, reloadedValue);
		// Re-reads the instance by breaker name, so this sender uses whatever circuit the manager
		// holds under that name after the update.
		this.producerCircuit = ProducerCircuitManager.getInstance(this.producerCircuit.getBreakerName());
	}
	
}
