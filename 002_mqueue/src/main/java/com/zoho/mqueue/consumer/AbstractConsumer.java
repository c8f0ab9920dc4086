/*
 * Base for the consumers of one topic and group. The constructor loads the consumer configuration,
 * resolves the hosts, admin client and partition count, and then registers for configuration
 * changes. valueChanged sends each change to a restart, an enable toggle or a switch to new hosts.
 * A switch runs on its own thread: it shuts the consumer down, reloads the configuration and calls
 * start again. Subclasses supply start, shutdown and shutdownNow. switchLock guards the single
 * switchEvent handle, so a new switch interrupts the one in progress.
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

abstract class AbstractConsumer implements Receiver, ConfigurationListener {
	
	private static final Logger LOGGER = Logger.getLogger(AbstractConsumer.class.getName());
	
	private static final String CONSUMER_URL_PROPERTY = "mqueue.consumer.url";
	private static final String CONSUMER_SWITCH_URL_PROPERTY = "mqueue.consumer.switch.url";
	private static final String ALLOW_DATA_LOSS = "mqueue.allow.dataloss";
	protected static final String CONSUMER_ENABLED_PROP = "mqueue.consumer.enabled";
	private final String topic;
	private final String consumerGroup;
	private final MQConsumerConfig configManager;
	private String consumerHosts;
	private String consumerUrl;
	private Map<String, Object> consumerConfig = new HashMap<String, Object>();

	private volatile boolean enabled = true;
	private boolean running = false;
	private boolean asByteArray = false;
	private Thread switchEvent = null;
	private final Object switchLock = new Object();

	private String[] brokers;

	private MQRebalanceListener rebalanceListener;

	/**
	 * Cleared by the first checkForPendingSwitch call made with reflow on, so the pending switch
	 * is looked at once per instance.
	 */
	private boolean doPendingCheck = true;

	private boolean instrumentationEnabled = false;

	private boolean autoCommitEnabled = false;

	private AdminClient adminClient;

	/**
	 * restart sets this to zero before the shutdown, and initConsumer refills it from topic
	 * metadata.
	 */
	protected int partitions;
	
	private DeduplicationProvider deduplicationProvider = null;
	
	/**
	 * initConsumer must finish, so that hosts and partitions are known, before listeners are
	 * registered and valueChanged can fire. A null topic or group fails fast with
	 * NullPointerException.
	 */
	AbstractConsumer(String topic, String consumerGroup) throws Exception{
		this.topic = Objects.requireNonNull(topic, "Topic cannot be null!");
		this.consumerGroup = Objects.requireNonNull(consumerGroup, "ConsumerGroup cannot be null!" );
		this.configManager = new MQConsumerConfig(topic);
		initConsumer();
		registerConfigListeners();
	}
	
	private void registerConfigListeners() {
		Set<String> keys = new HashSet<>();
		// Registers eight keys: each of the four properties as a shared key and again with the
		// topic as suffix, e.g. mqueue.consumer.url and mqueue.consumer.url.orders for topic
		// orders.
		List<String> consumerProperties = Arrays.asList(CONSUMER_URL_PROPERTY, CONSUMER_SWITCH_URL_PROPERTY, CONSUMER_ENABLED_PROP, "mqueue.secure.transition.enabled");
		consumerProperties.forEach(consumerProperty -> {
			keys.add(consumerProperty);
			keys.add(consumerProperty +"."+ topic);
		});
		Configuration.registerKeys(keys, this);
	}

	@SuppressWarnings("unchecked")
	private void initConsumer() throws Exception {
		// The map is replaced on every call, so entries put into the old map are dropped; group.id
		// is then set over whatever the configuration holds.
		consumerConfig = configManager.getConfig();
		consumerConfig.put("group.id", consumerGroup);
		// A missing value parses as false, because Boolean.parseBoolean returns false for null.
		autoCommitEnabled = Boolean.parseBoolean((String) consumerConfig.get(ConsumerKeys.ENABLE_AUTO_COMMIT_CONFIG.getKey()));
		enabled = Boolean.parseBoolean(Configurator.getProperty(CONSUMER_ENABLED_PROP, topic, "true"));
		instrumentationEnabled = Boolean.parseBoolean(Configurator.getProperty("mqueue.consumer.instrumentation.enabled", topic, "true"));
		updateHostInfo(configManager.getHosts());
		adminClient = MQueueUtil.getAdminClient(consumerHosts);
		partitions = getTopicPartitions();
	}
	
	/**
	 * consumerHosts is a comma-separated list: brokers keeps each entry, and consumerUrl is built
	 * from the hosts plus the port MQueueUtil derives from them.
	 */
	private void updateHostInfo(String consumerHosts) throws Exception{
		this.consumerHosts = consumerHosts;
		brokers = consumerHosts.split(",");
		consumerUrl = configManager.getURL(consumerHosts, MQueueUtil.getKafkaPort(consumerHosts));
	}

	/**
	 * With reflow on, the first call clears doPendingCheck and switches if a switch URL is set and
	 * differs, as a string, from the current hosts. Every later call, and any call with reflow
	 * off, only logs.
	 */
	protected void checkForPendingSwitch() throws Exception {
		if (Configurator.reflowEnabled(topic) && doPendingCheck) {
			doPendingCheck = false;
			String switchUrl = Configurator.getProperty(CONSUMER_SWITCH_URL_PROPERTY, topic);
			if (switchUrl != null && !consumerHosts.equals(switchUrl)) {
				LOGGER.log(Level.INFO, "Triggering pending switch");
				switchConsumer(switchUrl, true);
			}
		} else {
			LOGGER.log(Level.INFO, "No pending switch");
		}
	}
	
	/**
	 * The checks run in a fixed order and the first match returns. A secure-transition change
	 * restarts only while the current hosts are not secure. The per-topic enabled key always
	 * applies, and the shared one applies only when no per-topic value exists. Anything else goes
	 * to reflow or the older URL handling.
	 */
	@Override
	public void valueChanged(String key, String reloadedValue) {
		
		if("mqueue.secure.transition.enabled".equals(key) && !MQUrlManager.isSecure(consumerHosts)) {
			restart(); // No need to trigger switch.
			return;
		}

		if ((CONSUMER_ENABLED_PROP + "." + topic).equals(key)) {
			handleEnabledValueChange(Boolean.parseBoolean(reloadedValue));
			return;
		}

		if (CONSUMER_ENABLED_PROP.equals(key) && Configuration.getString(CONSUMER_ENABLED_PROP + "." + topic) == null) {
			handleEnabledValueChange(Boolean.parseBoolean(reloadedValue));
			return;
		}

		if (Configurator.reflowEnabled(topic)) { // reflow enabled
			reflowValueChanged(key, reloadedValue);
		} else { // old value
			oldValueChanged(key, reloadedValue);
		}
	}

	private void handleEnabledValueChange(boolean newValue) {
		String switchUrl = Configurator.getProperty(CONSUMER_SWITCH_URL_PROPERTY, topic);
		// Restart only when the state changes and no switch URL is configured
		if (enabled != newValue && switchUrl == null) {
			// The new value takes effect because initConsumer rereads the enabled flag from
			// configuration.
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

	/**
	 * A topic-specific key always triggers; the shared key triggers only when no topic-specific
	 * value is set. For topic orders, a change to mqueue.consumer.url while
	 * mqueue.consumer.url.orders exists returns false.
	 */
	private boolean triggerSwitch(String key, String reloadedKey) {
		String topicKey = key + "." + topic;
		boolean isTopicKey = topicKey.equals(reloadedKey);
		boolean isCommonKey = key.equals(reloadedKey);
		boolean topicKeyExists = Configurator.getString(topicKey) != null;
		return isTopicKey || (isCommonKey && !topicKeyExists);
	}

	/**
	 * Holding switchLock, interrupts any earlier switch thread and replaces the handle, so the
	 * latest request wins.
	 */
	void switchConsumer(String url, boolean isSwitchUrl, boolean consumerEnabled, boolean checkConsumerLag) {
		synchronized (switchLock) {
			if (switchEvent != null) {
				switchEvent.interrupt();
			}
			switchEvent = new Thread(new SwitchEvent(checkConsumerLag, url, isSwitchUrl));
			switchEvent.start();
		}
	}

	/**
	 * Does nothing when both URLs name the same IPs. A lag check is set only across clusters and
	 * only when data loss is not allowed. For example, a move to another cluster with
	 * mqueue.allow.dataloss unset gives true, and SwitchEvent then uses shutdown rather than
	 * shutdownNow.
	 */
	void switchConsumer(String url, boolean isSwitchUrl) {
		String oldUrl = consumerHosts;
		String newUrl = url;
		if(MQueueUtil.isSameIPs(oldUrl, newUrl)) {
			LOGGER.log(Level.WARNING,
					"Consumer switch is not triggered since old URL {0} and new URL {1} are same.",
					new String[] { oldUrl, newUrl });
			return;
		}
		boolean consumerEnabled = Boolean.parseBoolean(Configurator.getProperty(CONSUMER_ENABLED_PROP, topic, "true"));
		boolean consumerLagCheck = false;
		if (!MQueueUtil.isSameCluster(oldUrl, newUrl)) {
			consumerLagCheck = !isDataLossAllowed();
		}
		switchConsumer(newUrl, isSwitchUrl, consumerEnabled, consumerLagCheck);
	}
	
	/**
	 * Checks for interruption before shutting down and again before restarting, so a newer switch
	 * can cancel this one between steps.
	 */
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
				LOGGER.log(Level.INFO, "Switch has been triggered for consumer group: {0}, topic: {1}", new Object[] {consumerGroup, topic});
				LOGGER.log(Level.INFO, String.format("Url:: %s ,Consumer Lag Check:: %s", url, checkConsumerLag));
				
				if(interrupted()) {
					return;
				}
				if (checkConsumerLag) {
					LOGGER.log(Level.INFO, "Consumer will switch once lag will become 0, since it is not forced switch");
					shutdown();
				} else {
					shutdownNow();
				}
				
				if(interrupted()) {
					return;
				}
				
				// Set before startConsumer so that the reload in initConsumer is made with this
				// choice; the finally block clears it whether the switch succeeds, fails or is
				// interrupted.
				configManager.setUseSwitchUrl(isSwitchUrl);
				startConsumer();
				LOGGER.log(Level.INFO, "Consumers switched successfully");
				// Clears the handle only if it still points to this thread, so a newer switch that
				// replaced it keeps its own.
				synchronized (switchLock) {
					if (switchEvent == Thread.currentThread()) {
						switchEvent = null;
					}
				}
			}catch(InterruptedException ie) {
				LOGGER.log(Level.WARNING, "Switch event for - {0} is interrupted...", getTopicAndConsumer());
			}
			catch (Exception e) {
				LOGGER.log(Level.WARNING,
						String.format("Exception occurred while switching consumer of topic: %s, group: %s", topic, consumerGroup), e);
			} finally {
				configManager.setUseSwitchUrl(false);
			}
		}
		
		private void startConsumer() throws Exception {
			initConsumer();
			start();
		}
		
		/**
		 * isInterrupted leaves the flag set, so later blocking calls on this thread still see it.
		 */
		private boolean interrupted() {
			if(Thread.currentThread().isInterrupted()) {
				LOGGER.log(Level.WARNING,  "Switch event for - {0} is interrupted...", getTopicAndConsumer());
				return true;
			}
			return false;
		}
	}

	/**
	 * Describes the topic on the current hosts, so the count reflects the cluster that
	 * updateHostInfo just resolved.
	 */
	private int getTopicPartitions() throws Exception {
		Topic topic = new Topic(getTopic(), consumerHosts);
		return topic.getPartitionCount();
	}

	/**
	 * Stops at once with no lag check, repeats the constructor's initialization and starts again;
	 * any failure is logged at SEVERE and is not thrown.
	 */
	public void restart() {
		LOGGER.log(Level.INFO,
				String.format("Consumer restart has been called for the Topic : %s",
						topic));
		try {
			partitions = 0;
			shutdownNow();
			initConsumer();
			start();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while restarting Consumer", e);
		}
	}

	private boolean isDataLossAllowed() {
		String dataLossAllowed = Configurator.getProperty(ALLOW_DATA_LOSS, topic, "false");
		return Boolean.parseBoolean(dataLossAllowed);
	}

	public String getTopic(){
		return topic;
	}
	
	public String getConsumerGroup(){
		return consumerGroup;
	}

	public boolean isAsByteArray() {
		return asByteArray;
	}

	public void setAsByteArray(boolean asByteArray) {
		this.asByteArray = asByteArray;
	}

	public int getPartitions() {
		return partitions;
	}

	public MQRebalanceListener getRebalanceListener() {
		return rebalanceListener;
	}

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
	
	/**
	 * Used in log messages, e.g. orders-billing for topic orders and group billing.
	 */
	String getTopicAndConsumer() {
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
	
	public void setDeduplicationProvider(DeduplicationProvider deduplicationProvider) {
		this.deduplicationProvider = deduplicationProvider;
	}
	
	DeduplicationProvider getDeduplicationProvider() {
		return deduplicationProvider;
	}
}
