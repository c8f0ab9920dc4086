/*
 * Delivers records to a BatchMessageListener in batches. process gathers a batch once the first
 * record arrives, bounded by a size and a wait time read per topic. It may wrap the listener call
 * in instrumentation, and then advances lastProcessedOffset to the batch's last record.
 */
package com.zoho.mqueue.consumer;

import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ParamVO;
import com.zoho.instrument.Request;
import com.zoho.instrument.TimeSeries;
import com.zoho.instrument.common.CommonCall;
import com.zoho.instrument.common.KafkaCall;
import com.zoho.mqueue.Configurator;
import com.zoho.mqueue.MQueueUtil;

import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

public class BatchRecordProcessor<K, V> extends RecordProcessor<K, V> {

	private static final Logger LOGGER = Logger.getLogger(BatchRecordProcessor.class.getName());

	private static final String BATCH_MESSAGE_SIZE_KEY = "mqueue.consumer.batch.size";
	private static final String BATCH_WAIT_MS_KEY = "mqueue.consumer.batch.wait.ms";

	private final BatchMessageListener<K, V> batchMessageListener;

	private final long batchWaitMs;

	// No initializer: getBufferSize sets it while the superclass is constructed, and an
	// initializer would run afterwards and reset it.
	private int maxBatchSize;

	BatchRecordProcessor(MessageConsumer<K, V> messageConsumer, int partition, long consumerPosition, CommitManager commitManager, PartitionFlowControl flowControl) {
		super(messageConsumer, partition, consumerPosition, commitManager, flowControl);
		batchMessageListener = messageConsumer.getBatchMessageListener();
		// The wait is in milliseconds, defaults to 10000 and must parse as an int.
		batchWaitMs = Integer.parseInt(Configurator.getProperty(BATCH_WAIT_MS_KEY, messageConsumer.getTopic(), "10000"));
	}

	@Override
	void process() throws Exception {
		BatchedRecords<K, V> records = getRecords();
		if(records.isEmpty()) {
			return;
		}
		if(interrupted) {
			throw new InterruptedException();
		}
		processRecords(records);
		// The offset advances only after the listener returns. If the listener throws, or is
		// skipped because of an interruption, lastProcessedOffset keeps its earlier value.
		lastProcessedOffset = records.getLastRecord().getOffset();
	}

	/**
	 * The deadline starts after the first record arrives. A batch then closes when it holds
	 * maxBatchSize records, the wait passes, the processor is interrupted or a poll times out.
	 * With the defaults, up to 10 records are collected within 10 seconds of the first.
	 */
	private BatchedRecords<K, V> getRecords() throws Exception {
		BatchedRecords<K, V> records = new BatchedRecords<>();
		records.add(getNextRecord());

		long timeoutMillis = System.currentTimeMillis() + batchWaitMs;
		while(!interrupted && System.currentTimeMillis() < timeoutMillis) {
			// Checked before each further record, so a batch size of 1 holds the first record alone.
			if(records.size() == maxBatchSize) {
				break;
			}
			// Each poll waits only for the time left, e.g. 6500 ms when 3500 ms of a 10000 ms wait
			// have passed.
			long pollWaitMs = timeoutMillis - System.currentTimeMillis();
			try {
				ConsumerRecord<K, V> record = getNextRecord(pollWaitMs);
				records.add(record);
			} catch(TimeoutException toe) {
				break;
			}
		}
		
	return records;
}
	
	/**
	 * The finally block completes the request and ends instrumentation even when the listener
	 * throws or the thread is interrupted.
	 */
	private void processRecords(BatchedRecords<K, V> records) throws InterruptedException {
		if(!isInstrumentationEnabled()) {
			callListener(records);
			return;
		}
		InstrumentManager.startInstrumentation();
		Request req = null;
		try {
			 req = InstrumentManager.getCurrentRequest();
			 req.setURL(instrumentationUrl);
			 req.setRequestType(MI_REQUEST_TYPE);
			 instrumentAndProcess(records);
		}finally {
			if(req != null) {
				req.complete();
			}
			InstrumentManager.finishInstrumentation();
		}
		
	}
	
	void instrumentAndProcess(BatchedRecords<K, V> records) throws InterruptedException {
		KafkaCall kcall = KafkaCall.newInstance(getBrokers());
		MQueueUtil.kcallStart(kcall, CommonCall.OperationType.READ);
		ConsumerRecord<K, V> record = records.getLastRecord();
		record.instrument(kcall);
		long consumedTime = System.currentTimeMillis();
		// Lag is measured once per batch, from the last record's timestamp to now, and recorded as
		// a maximum under both the group and the topic.
		long timeDiff = consumedTime - record.getTimestamp();
		TimeSeries.max(new ParamVO(MI_MQ_MODULE_NAME, getConsumerGroup(), "consumer", "lag", consumedTime, timeDiff, ParamVO.Scope.SERVICE));
		TimeSeries.max(new ParamVO(MI_MQ_MODULE_NAME, record.getTopic(), "consumerlag", getConsumerGroup(), consumedTime, timeDiff, ParamVO.Scope.SERVICE));
		MQueueUtil.kcallEnd(kcall, null);
		callListener(records);
	}

	private void callListener(BatchedRecords<K, V> records) throws InterruptedException {
		// Checked right before the listener, so an interruption during polling or instrumentation
		// skips delivery.
		if(interrupted) {
			throw new InterruptedException();
		}
		batchMessageListener.processMessage(records);
	}

	@Override
	int getBufferSize() {
		// Read on first use with a default of 10 and then cached; the same value is the buffer
		// size and the batch limit.
		if(maxBatchSize == 0) {
			maxBatchSize = Integer.parseInt(Configurator.getProperty(BATCH_MESSAGE_SIZE_KEY,getTopic(), "10"));
		}
		return maxBatchSize;
	}
}
