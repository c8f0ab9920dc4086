/*
 * Base for topic consumers: it builds the Kafka settings for one topic and consumer group, tracks
 * the cluster hosts in use, and reacts to configuration reloads by restarting or moving to another
 * cluster. The constructor checks the group name length, loads settings through MQConsumerConfig,
 * runs initConsumer and then registers for reloads. initConsumer runs again on every restart and
 * switch to refresh config, hosts, admin client and partition count. A switch runs on its own
 * thread, guarded by switchLock, which stops the consumer through the subclass's shutdown or
 * shutdownNow and then starts it again.
 */
package com.zoho.mqueue.consumer;

import com.zoho.conf.Configuration;
import com.zoho.conf.ConfigurationListener;
import com.zoho.mq.admin.AdminClient;
import com.zoho.mqueue.Configurator;
import com.zoho.mqueue.MQUrlManager;
import com.zoho.mqueue.MQueueUtil;
import com.zoho.mqueue.Topic;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract class AbstractConsumer implements Receiver,ConfigurationListener {

	private static final Logger LOGGER = Logger.getLogger(AbstractConsumer.class.getName());
	private static final String CONSUMER_URL_PROPERTY = "mqueue.consumer.url";
	private static final String CONSUMER_SWITCH_URL_PROPERTY = "mqueue.consumer.switch.url";
	private static final String ALLOW_DATA_LOSS = "mqueue.allow.dataloss";
	private static final String GROUP_NAME_MAX_LENGTH_KEY="mqueue.consumer.group.name.max.length";
	private static final int DEFAULT_GROUP_NAME_MAX_LENGTH=100;
	protected static final String CONSUMER_ENABLED_PROP = "mqueue.consumer.enabled";

	private final String topic;
	private final String consumerGroup;
	private final MQConsumerConfig configManager;
	private String consumerHosts;
	private String consumerUrl;
	private Map<String , Object> consumerConfig;
	/**
	 * Refreshed from the enabled property by initConsumer, and compared with a reloaded value to
	 * decide whether a restart is needed.
	 */
	private volatile boolean enabled;
	private boolean running;
	private boolean asByteArray;
	/**
	 * Thread of the latest switch; it is replaced and cleared only while switchLock is held.
	 */
	private Thread switchEvent;
	private final Object switchLock = new Object();
	private String[] brokers;
	private MQRebalanceListener rebalanceListener;
	/**
	 * Cleared on the first checkForPendingSwitch pass in reflow mode, so a pending switch URL is
	 * looked for at most once per instance.
	 */
	private boolean doPendingCheck;
	private boolean instrumentationEnabled;
	private boolean autoCommitEnabled;
	private AdminClient adminClient;
	/**
	 * Partition count read by initConsumer; restart sets it to 0 first, so it stays 0 if
	 * reinitialisation fails.
	 */
	protected int partitions;
	private DeduplicationProvider deduplicationProvider;

	AbstractConsumer(String topic , String consumerGroup) throws Exception {
		consumerConfig = new HashMap<>();
		enabled = true;
		running = false;
		asByteArray = false;
		switchEvent = null;
		doPendingCheck = true;
		instrumentationEnabled = false;
		autoCommitEnabled = false;
		deduplicationProvider = null;
		this.topic = Objects.requireNonNull(topic , "Topic cannot be null!");
		this.consumerGroup = Objects.requireNonNull(consumerGroup , "ConsumerGroup cannot be null!");
		validateGroupNameLength();
		this.configManager = new MQConsumerConfig(topic);
		// configManager must exist before initConsumer uses it, and listeners are registered last,
		// so a reload callback only sees consumerHosts and the config already filled in.
		initConsumer();
		registerConfigListeners();
	}

	private void validateGroupNameLength()
	{
		// With the default of 100, a 101-character group name makes the constructor throw
		// IllegalArgumentException.
		final int maxLength = Configuration.getInteger(GROUP_NAME_MAX_LENGTH_KEY,DEFAULT_GROUP_NAME_MAX_LENGTH);
		validateGroupNameLength(consumerGroup,maxLength);
	}
	
	private void validateGroupNameLength(final String groupName,final int maxLength)
	{
		if (groupName.length() > maxLength) 
		{
			final String message = String.format("Consumer group name: %s exceeds the maximum allowed length of: %d characters.", groupName, maxLength);
			throw new IllegalArgumentException(message);
		}
	}

	private void registerConfigListeners() {
		final Set<String> keys = new HashSet<>();
		// Each property is registered both plainly and with the topic appended, so topic "orders"
		// yields keys such as mqueue.consumer.url and mqueue.consumer.url.orders, eight keys in
		// all.
		final List<String> consumerProperties = Arrays.asList(CONSUMER_URL_PROPERTY, CONSUMER_SWITCH_URL_PROPERTY, CONSUMER_ENABLED_PROP, Configurator.SECURE_TRANSITION_ENABLED_KEY);
		consumerProperties.forEach(consumerProperty -> {
			keys.add(consumerProperty);
			keys.add(consumerProperty + "." + topic);
		});
		Configuration.registerKeys(keys, this);
	}

	private void initConsumer() throws Exception
	{
		consumerConfig = configManager.getConfig();
		consumerConfig.put("group.id", consumerGroup);
		// The flag is read as a String from the loaded config; when the key is absent,
		// parseBoolean(null) gives false.
		autoCommitEnabled = Boolean.parseBoolean((String) consumerConfig.get(ConsumerKeys.ENABLE_AUTO_COMMIT_CONFIG.getKey()));
		enabled = Boolean.parseBoolean(Configurator.getProperty(CONSUMER_ENABLED_PROP, topic, "true"));
		instrumentationEnabled = Boolean.parseBoolean(Configurator.getProperty(MQueueUtil.MQCLIENT_CONSUMER_INSTRUMENTATION_ENABLED_KEY, topic, "true"));
		updateHostInfo(configManager.getHosts());
		adminClient = MQueueUtil.getAdminClient(consumerHosts);
		// Fetches the partition count with retries from the hosts just chosen; a failure here
		// propagates, aborting construction, restart or switch.
		partitions = getTopicPartitions();
	}

	private void updateHostInfo(String consumerHosts) throws Exception {
		this.consumerHosts = consumerHosts;
		// Brokers are the comma-separated parts of the host string, so "a,b" gives two entries.
		this.brokers = consumerHosts.split(",");
		this.consumerUrl = configManager.getURL(consumerHosts, MQueueUtil.getKafkaPort(consumerHosts));
	}

	protected void checkForPendingSwitch() throws Exception {
		// Only when reflow is enabled and this is the first check; a configured switch URL that
		// differs from the current hosts starts a switch using the switch URL.
		if (Configurator.reflowEnabled(topic) && doPendingCheck)
		{
			doPendingCheck = false;
			final String switchUrl = Configurator.getProperty(CONSUMER_SWITCH_URL_PROPERTY, topic);
			if (switchUrl != null && !consumerHosts.equals(switchUrl)) {
				LOGGER.log(Level.INFO, "Triggering pending switch");
				switchConsumer(switchUrl, true);
			}
		}
		else
		{
			LOGGER.log(Level.INFO, "No pending switch");
		}
	}

	@Override
	public void valueChanged(String key, String reloadedValue) {
		// Checked in order: a secure-transition change restarts only while the current hosts are
		// not secure; a topic-specific enabled key acts directly; the common enabled key acts only
		// when no topic override exists; any other key is treated as a URL change, handled by
		// reflow or regular mode.
		if(Configurator.SECURE_TRANSITION_ENABLED_KEY.equals(key) && !MQUrlManager.isSecure(consumerHosts))
		{
			restart();
		} else if ((CONSUMER_ENABLED_PROP + "." + topic).equals(key)) {
			handleEnabledValueChange(Boolean.parseBoolean(reloadedValue));
		}
		else if(CONSUMER_ENABLED_PROP.equals(key) && Configuration.getString(CONSUMER_ENABLED_PROP + "." + topic) == null)
		{
			handleEnabledValueChange(Boolean.parseBoolean(reloadedValue));
		}
		else if (Configurator.reflowEnabled(topic)) {
			reflowValueChanged(key, reloadedValue);
		} else {
			oldValueChanged(key, reloadedValue);
		}
	}

	private void handleEnabledValueChange(boolean newValue) {
		final String switchUrl = Configurator.getProperty(CONSUMER_SWITCH_URL_PROPERTY, topic);
		// Restarts only when the value really changes and no switch URL is set; restart's
		// initConsumer then reads the new enabled value.
		if (enabled != newValue && switchUrl == null) {
			restart();
		}
	}

	private void oldValueChanged(String key, String reloadedValue) {
		if (triggerSwitch(CONSUMER_URL_PROPERTY, key)) {
			switchConsumer(reloadedValue, false);
		}
	}

	private void reflowValueChanged(String key, String reloadedValue) {
		if (triggerSwitch(CONSUMER_SWITCH_URL_PROPERTY, key)) {
			switchConsumer(reloadedValue, true);
		}
	}

	private boolean triggerSwitch(String key, String reloadedKey) {
		final String topicKey = key + "." + topic;
		final boolean isTopicKey = topicKey.equals(reloadedKey);
		final boolean isCommonKey = key.equals(reloadedKey);
		final boolean topicKeyExists = Configurator.getString(topicKey) != null;
		// The topic key always triggers, while the common key triggers only without a topic
		// override; for topic "orders", reloading mqueue.consumer.url does nothing while
		// mqueue.consumer.url.orders is set.
		return isTopicKey || (isCommonKey && !topicKeyExists);
	}

	void switchConsumer(String url, boolean isSwitchUrl, boolean consumerEnabled, boolean checkConsumerLag) {
		// Holding switchLock makes interrupting the old thread and recording the new one atomic
		// with respect to other callers and the clearing step inside run.
		synchronized (switchLock) {
			if (switchEvent != null) {
				switchEvent.interrupt();
			}
			switchEvent = new Thread(new SwitchEvent(checkConsumerLag, url, isSwitchUrl));
			switchEvent.start();
		}
	}

	void switchConsumer(String url, boolean isSwitchUrl) {
		final String oldUrl = consumerHosts;
		final String newUrl = url;
		// A new URL with the same IPs as the current hosts starts no switch at all.
		if (MQueueUtil.isSameIPs(oldUrl, newUrl)) {
			LOGGER.log(Level.WARNING, "Consumer switch is not triggered since old URL {0} and new URL {1} are same.", new String[] { oldUrl, newUrl });
			return;
		}
		final boolean consumerEnabled = Boolean.parseBoolean(Configurator.getProperty(CONSUMER_ENABLED_PROP, topic, "true"));
		boolean consumerLagCheck = false;
		// The lag-based graceful shutdown is used only across different clusters, and only when
		// data loss is not allowed; within the same cluster the switch always uses shutdownNow.
		if (!MQueueUtil.isSameCluster(oldUrl, newUrl)) {
			consumerLagCheck = !isDataLossAllowed();
		}
		switchConsumer(newUrl, isSwitchUrl, consumerEnabled, consumerLagCheck);
	}

	class SwitchEvent implements Runnable {

		private final boolean checkConsumerLag;
		private final String url;
		private final boolean isSwitchUrl;

		SwitchEvent(boolean checkConsumerLag, String url, boolean isSwitchUrl) {
			this.checkConsumerLag = checkConsumerLag;
			this.url = url;
			this.isSwitchUrl = isSwitchUrl;
		}

		@Override
		public void run() {
			try {
				LOGGER.log(Level.INFO, "Switch has been triggered for consumer group: {0}, topic: {1}", new Object[] { consumerGroup, topic });
				LOGGER.log(Level.INFO, String.format("Url:: %s ,Consumer Lag Check:: %s", url, checkConsumerLag));
				// Interruption is checked only at these two points, before shutdown and before
				// restart; an interrupt arriving during shutdown may instead surface as the
				// InterruptedException handled below.
				if (interrupted()) {
					return;
				}
				if (checkConsumerLag) {
					LOGGER.log(Level.INFO, "Consumer will switch once lag will become 0, since it is not forced switch");
					shutdown();
				} else {
					shutdownNow();
				}
				if (interrupted()) {
					return;
				}
				// Set before startConsumer so initConsumer reads the switch URL hosts and forces
				// earliest offset reset; the finally block resets it, so later restarts go back to
				// the regular URL.
				configManager.setUseSwitchUrl(isSwitchUrl);
				startConsumer();
				LOGGER.log(Level.INFO, "Consumers switched successfully");
				// Cleared only on success, and only while it is this thread. A failed or
				// interrupted switch keeps its reference until the next switch replaces it.
				synchronized (switchLock) {
					if (switchEvent == Thread.currentThread()) {
						switchEvent = null;
					}
				}
			} catch (InterruptedException ie) {
				LOGGER.log(Level.WARNING, "Switch event for - {0} is interrupted...", getTopicAndConsumer());
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, String.format("Exception occurred while switching consumer of topic: %s, group: %s", topic, consumerGroup), e);
			} finally {
				configManager.setUseSwitchUrl(false);
			}
		}

		private void startConsumer() throws Exception {
			initConsumer();
			// Calls the subclass's start on the enclosing consumer after the config has been
			// rebuilt.
			AbstractConsumer.this.start();
		}

		private boolean interrupted() {
			if (Thread.currentThread().isInterrupted()) {
				LOGGER.log(Level.WARNING, "Switch event for - {0} is interrupted...", getTopicAndConsumer());
				return true;
			}
			return false;
		}
	}

	private int getTopicPartitions() throws Exception {
		Topic topic = new Topic(getTopic(), consumerHosts);
		return topic.getPartitionCount();
	}

	public void restart() {
		LOGGER.log(Level.INFO, String.format("Consumer restart has been called for the Topic : %s", topic));
		try {
			// The exception is logged rather than thrown, so on failure the consumer stays stopped
			// with partitions at 0.
			partitions = 0;
			shutdownNow();
			initConsumer();
			start();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while restarting Consumer", e);
		}
	}

	private boolean isDataLossAllowed() {
		// Looked up per topic, defaulting to "false".
		final String dataLossAllowed = Configurator.getProperty(ALLOW_DATA_LOSS, topic, "false");
		return Boolean.parseBoolean(dataLossAllowed);
	}

	@Override
	public String getTopic() {
		return topic;
	}

	@Override
	public String getConsumerGroup() {
		return consumerGroup;
	}

	@Override
	public boolean isAsByteArray() {
		return asByteArray;
	}

	@Override
	public void setAsByteArray(boolean asByteArray) {
		this.asByteArray = asByteArray;
	}

	@Override
	public int getPartitions() {
		return partitions;
	}

	@Override
	public MQRebalanceListener getRebalanceListener() {
		return rebalanceListener;
	}

	@Override
	public void setRebalanceListener(MQRebalanceListener rebalanceListener) {
		this.rebalanceListener = rebalanceListener;
	}

	protected void running() {
		running = true;
	}

	protected void stopped() {
		running = false;
	}

	protected boolean isRunning() {
		return running;
	}

	protected boolean isEnabled() {
		return enabled;
	}

	String getTopicAndConsumer() {
		// Gives the "topic-group" form used in switch log messages.
		return getTopic() + "-" + consumerGroup;
	}

	Map<String, Object> getConfig() {
		return consumerConfig;
	}

	boolean isInstrumentationEnabled() {
		return instrumentationEnabled;
	}

	String[] getBrokers() {
		return brokers;
	}

	boolean isAutoCommitEnabled() {
		return autoCommitEnabled;
	}

	AdminClient getAdminClient() {
		return adminClient;
	}

	String getConsumerUrl() {
		return consumerUrl;
	}

    @Override
    public void setDeduplicationProvider(DeduplicationProvider deduplicationProvider) {
        this.deduplicationProvider = deduplicationProvider;
    }
	
	DeduplicationProvider getDeduplicationProvider() {
		return deduplicationProvider;
	}
}
