/*
 * Runs one record at a time: it blocks for the next record, calls the single-message listener,
 * optionally inside an instrumentation request that reports consumer lag, and then advances
 * lastProcessedOffset. A buffer of two records keeps at most a small backlog before the partition
 * is paused.
 */
package com.zoho.mqueue.consumer;

import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ParamVO;
import com.zoho.instrument.Request;
import com.zoho.instrument.TimeSeries;
import com.zoho.instrument.common.CommonCall;
import com.zoho.instrument.common.KafkaCall;
import com.zoho.mqueue.MQueueUtil;

import java.util.logging.Logger;

class SingleRecordProcessor<K, V> extends RecordProcessor<K, V> {

	private static final Logger LOGGER = Logger.getLogger(SingleRecordProcessor.class.getName());

	private final MessageListener<K, V> messageListener;

	SingleRecordProcessor(MessageConsumer<K, V> messageConsumer, int partition, long consumerPosition, CommitManager commitManager, PartitionFlowControl flowControl) {
		super(messageConsumer, partition, consumerPosition, commitManager, flowControl);
		this.messageListener = messageConsumer.getSingleMessageListener();
	}
	

	@Override
	void process() throws Exception {
		ConsumerRecord<K, V> record = getNextRecord();

		// Rechecked because the flag can be set while getNextRecord() is blocked on a poll.
		if (interrupted) {
			throw new InterruptedException();
		}
		processRecord(record);
		// Updated only after the listener returns, so a listener exception leaves the offset at
		// the last fully processed record and run() stops.
		lastProcessedOffset = record.getOffset();
	}

	private void processRecord(ConsumerRecord<K, V> record) throws Exception {
		if (!isInstrumentationEnabled()) {
			callListener(record);
			return;
		}

		InstrumentManager.startInstrumentation();
		Request req = null;
		try {
			req = InstrumentManager.getCurrentRequest();
			req.setURL(instrumentationUrl);
			if(MQueueUtil.isNewMIApiEnabled()) {
				req.setUrlGroupName(getConsumerGroup());
			}
			req.setRequestType(MI_REQUEST_TYPE);
			instrumentAndProcess(record);

		} finally {
			if (req != null) {
				req.complete();
			}
			InstrumentManager.finishInstrumentation();
		}
	}

	private void instrumentAndProcess(ConsumerRecord<K, V> record) throws Exception {
		KafkaCall kcall = KafkaCall.newInstance(getBrokers());
		MQueueUtil.kcallStart(kcall, CommonCall.OperationType.READ);
		record.instrument(kcall);

		long consumedTime = System.currentTimeMillis();
		// Lag is wall-clock time since the record's timestamp: consumed at 10500 with timestamp
		// 10000 gives 500 ms, recorded as a maximum per group and per topic.
		long timeDiff = consumedTime - record.getTimestamp();
		TimeSeries.max(new ParamVO(MI_MQ_MODULE_NAME, getConsumerGroup(), "consumer", "lag", consumedTime,timeDiff, ParamVO.Scope.SERVICE));
		TimeSeries.max(new ParamVO(MI_MQ_MODULE_NAME, record.getTopic(),"consumerlag", getConsumerGroup(), consumedTime,timeDiff, ParamVO.Scope.SERVICE));
		// The call is ended before the listener runs, so listener time is not counted in it.
		MQueueUtil.kcallEnd(kcall, null);

		callListener(record);
	}

	private void callListener(ConsumerRecord<K, V> mqRecord) throws Exception {
		if (interrupted) {
			throw new InterruptedException();
		}
		messageListener.processMessage(mqRecord);
	}

	@Override
	int getBufferSize() {
		return 2;
	}
}
