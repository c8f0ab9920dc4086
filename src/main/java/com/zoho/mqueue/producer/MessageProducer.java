package com.zoho.mqueue.producer;

import com.zoho.conf.Configuration;
import com.zoho.conf.ConfigurationListener;
import com.zoho.mqueue.Configurator;
import com.zoho.mqueue.MQUrlManager;
import com.zoho.mqueue.MQueueUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MessageProducer is a Producer for a {@code Topic}.
 *
 */
public final class MessageProducer<K, V> implements Sender<K, V>, ConfigurationListener
{
    private KafkaSender<K, V> sender;
    private String topic;

    private static final Logger LOGGER = Logger.getLogger(MessageProducer.class.getName());
    private static final String PRODUCER_INITIAL_CACHE_SIZE = "mqueue.producer.initial.cache.size";
    protected static final String PRODUCER_URL_KEY = "mqueue.producer.url";
    private static final String PRODUCER_ENABLED_PROP = "mqueue.producer.enabled";
    // Whether data loss is acceptable when the Producer switches to a different cluster.
    private static final String ALLOW_DATA_LOSS = "mqueue.allow.dataloss";

    // Cache of all the MessageProducer instances against its Topic.
    private static final Map<String, MessageProducer> PRODUCERS = new ConcurrentHashMap<>(Configurator.getInteger(PRODUCER_INITIAL_CACHE_SIZE, 200));

    /**
     * Returns an instance of MessageProducer for the given {@code topic}.
     *
     * @param topic Name of the Topic for which the messages are supposed to be sent
     * @return An instance of MessageProducer
     */
    public static <K, V> MessageProducer<K, V> getInstance(String topic) throws Exception {
        // computeIfAbsent builds at most one producer per topic, even under concurrent calls. If
        // the constructor throws, nothing is cached, so a later call tries again.
        PRODUCERS.computeIfAbsent(topic, k -> new MessageProducer<>(topic));
        return PRODUCERS.get(topic);
    }

    /**
     * Constructor that creates a MessageProducer and registers listeners for changes in its configuration.
     *
     * @param topic Name of the symbolic topic for which a producer should to be initiated
     */
    private MessageProducer(String topic)
    {
        try
        {
            LOGGER.log(Level.INFO, String.format("getInstance(): First time MessageProducer getInstance was invoked for Topic - %s", topic));
            // A second construction for a topic that is already cached is refused, since the
            // private constructor can only be reached outside computeIfAbsent by reflection.
            if (PRODUCERS.containsKey(topic))
            {
                throw new Exception("Object can't be created using reflection");
            }
            this.topic = topic;
            this.sender = new KafkaSender<>(topic);
            // The producer is enabled unless the property says otherwise, because the default
            // passed here is "true".
            sender.setProducerStatus(Boolean.parseBoolean(Configurator.getProperty(PRODUCER_ENABLED_PROP, topic, "true")));
            registerConfigListeners();
        }
        catch (Exception e)
        {
            // Wrapped as unchecked so the constructor can run inside computeIfAbsent.
            throw new RuntimeException(e.getMessage());
        }
    }

    private void registerConfigListeners()
    {
        // Each topic property is watched under the global key and under its topic-suffixed form.
        // For topic "orders", both "mqueue.producer.enabled" and "mqueue.producer.enabled.orders"
        // are registered.
        Set<String> keys = new HashSet<>();
        // Topic specific properties
        List<String> topicProperties = Arrays.asList(PRODUCER_URL_KEY, PRODUCER_ENABLED_PROP);
        topicProperties.forEach(producerProperty -> {
            keys.add(producerProperty);
            keys.add(producerProperty + "." + this.topic);
        });
        // Global properties
        List<String> producerProperties = new ArrayList<>(Arrays.asList(Configurator.SECURE_TRANSITION_ENABLED_KEY, ProducerCircuitManager.PRODUCER_CIRCUIT_ENABLED));
        producerProperties.addAll(ProducerCircuitManager.PRODUCER_CIRCUIT_CONFIGS);
        keys.addAll(producerProperties);
        Configuration.registerKeys(keys, this);
    }

    /**
     * Sends a message synchronously to the Topic. If a key is not given, the message will be posted
     * as a Key-Null Message assuming the Topic is configured for it.
     *
     * The partition for the Message will be chosen by Kafka.
     *
     * If there is a possibility of preserving order of the Message, please use the Key variant of this method.
     *
     * @param message Message to be sent
     * @throws Exception If the Message passed is null
     */
    @Override
    public ProducerRecord send(V message) throws Exception
    {
        validateMessage(message);
        return sender.sendToKafka(null, message, null);
    }

    /**
     * Sends a message synchronously with a key to the Topic.
     * Messages that have the same key will go to same partition of the Topic.
     * Consumer clients consuming on the same Topic will get the Messages in order.
     *
     * Passing a null value for the Key is equivalent to a Key-Null Message.
     *
     * @param message Message to be sent
     * @throws Exception If the Message passed is null
     */
    @Override
    public ProducerRecord send(K key, V message) throws Exception
    {
        validateMessage(message);
        return sender.sendToKafka(key, message, null);
    }

    /**
     * Sends a message synchronously with a key to a partition of the given Topic.
     * Messages with the same key will go to same partition of the Topic unless
     * specified explicitly. Consumer clients consuming on the same Topic will
     * get the Messages in order.
     * 
     * Passing a null value for the Key is equivalent to a Key-Null Message.
     * 
     * @param message Message to be sent
     * @throws Exception If the Message passed is null
     */
    @Override
    public ProducerRecord send(K key, V message, Integer partition) throws Exception
    {
        validateMessage(message);
        return sender.sendToKafka(key, message, partition);
    }

    /**
     * Sends a Message to the Kafka Topic in an asynchronous fashion without Key.
     *
     * @param message Message to be sent
     * @param callback Callback to be triggered (if any) after the message is published
     * @throws Exception If the Message passed is null
     */
    @Override
    public void sendAsync(V message, Callback callback) throws Exception
    {
        validateMessage(message);
        sender.sendToKafka(null, message, callback, null);
    }

    /**
     * Sends a Message to the Kafka Topic in an asynchronous fashion for a given Key.
     *
     * @param message Message to be sent
     * @param callback Callback to be triggered (if any) after the message is published
     * @throws Exception If the Message passed is null
     */
    @Override
    public void sendAsync(K key, V message, Callback callback) throws Exception
    {
        validateMessage(message);
        sender.sendToKafka(key, message, callback, null);
    }

    /**
     * Sends a Message to a Partition of the Kafka Topic for the mentioned Key in an asynchronous mode
     * 
     * @param message Message to be sent
     * @param callback Callback to be triggered (if any) after the message is published
     * @throws Exception If the Message passed is null
     */
    @Override
    public void sendAsync(K key, V message, Integer partition, Callback callback) throws Exception {
        validateMessage(message);
        sender.sendToKafka(key, message, callback, partition);
    }

    private void validateMessage(V message) throws Exception
    {
        String msg = "Message can not be null";
        if (message == null)
        {
            LOGGER.log(Level.SEVERE, msg);
            throw new Exception(msg);
        }
    }

    public String getTopic()
    {
        return topic;
    }

    public int getPartitionCount() {
        // Returns -1 when there is no sender.
        return sender == null ? -1 : sender.getPartitionCount();
    }

    public boolean getStatus()
    {
        return sender.getProducerStatus();
    }

    void setStatus(boolean status)
    {
        sender.setProducerStatus(status);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Cloning is refused so that each topic keeps exactly one cached producer.
        throw new CloneNotSupportedException();
    }

    /**
     *
     * @param key   Key of the property that has changed
     * @param reloadedValue   New Value of the property
     */
    public void valueChanged(String key, String reloadedValue)
    {
        // Each branch returns, so a key triggers at most one action. Circuit keys are checked
        // first, then the circuit switch, secure transition, the enabled flag and finally the URL.
        LOGGER.log(Level.INFO, "Producer for Topic {0} detected value change for {1} : {2}", new Object[]{topic, key, reloadedValue});
        if (ProducerCircuitManager.PRODUCER_CIRCUIT_CONFIGS.contains(key)) {
            sender.updateCircuitConfigs(key, reloadedValue);
            return;
        }

        if (ProducerCircuitManager.PRODUCER_CIRCUIT_ENABLED.equals(key)) {
            boolean newValue = Boolean.parseBoolean(reloadedValue);
            // Enabling is refused when the circuit library could not be loaded. Disabling is
            // always passed through.
            if (!ProducerCircuitManager.isFeatureEnabled() && newValue) {
                LOGGER.log(Level.WARNING, "Dependency library not found, Producer Circuit cannot be enabled. Error: {0}", ProducerCircuitManager.getNoClassFoundExceptionMsg());
                return;
            }
            sender.updateCircuitState(newValue);
            return;
        }

        // If the hosts are already secure, this key matches nothing below and is ignored.
        if (Configurator.SECURE_TRANSITION_ENABLED_KEY.equals(key) && !MQUrlManager.isSecure(sender.getProducerHosts())) {
            sender.reinitialize();
            return;
        }
        // A topic-specific value always wins. A change to the global value applies only while no
        // topic-specific value is set.
        if ((PRODUCER_ENABLED_PROP + "." + topic).equals(key)) {
            sender.setProducerStatus(Boolean.parseBoolean(reloadedValue));
            return;
        } else if (PRODUCER_ENABLED_PROP.equals(key) && Configuration.getString(PRODUCER_ENABLED_PROP + "." + topic) == null) {
            sender.setProducerStatus(Boolean.parseBoolean(reloadedValue));
            return;
        }
        // contains() lets both the global and the topic-suffixed URL key through.
        if (!key.contains(PRODUCER_URL_KEY)) {
            return;
        }
        // The change does not carry the enabled state, so it is read again here.
        boolean producerEnabled = Boolean.parseBoolean(Configurator.getProperty(PRODUCER_ENABLED_PROP, this.topic, "true"));
        boolean checkMirrorLag = checkMirrorLag(reloadedValue);
        LOGGER.log(Level.INFO, "Producer for Topic {0}, Producer enabled?  {1}, check Mirror lag? {2}", new Object[]{topic, producerEnabled, checkMirrorLag});

        try {
            // Same precedence as the enabled flag: a global URL change is ignored while a topic
            // URL is set.
            if ((PRODUCER_URL_KEY + "." + topic).equals(key)) {
                sender.checkAndSwitchProducer(reloadedValue, producerEnabled, checkMirrorLag);
            } else if (PRODUCER_URL_KEY.equals(key) && Configurator.getString(PRODUCER_URL_KEY + "." + topic) == null) {
                sender.checkAndSwitchProducer(reloadedValue, producerEnabled, checkMirrorLag);
            }
        } catch (Exception e) {
            // Switch failures are logged and not rethrown, so the configuration listener never
            // sees them.
            LOGGER.log(Level.INFO, String.format("Failed to switch Producers for Topic : %s", topic), e);
        }
    }

    /**
     * Returns true only when reflow is off, the new URL points at a different cluster, and data
     * loss is not allowed. Data loss defaults to allowed, so the default result is false.
     */
    private boolean checkMirrorLag(String newUrl)
    {
        String oldUrl = Configurator.getHosts(sender.getProducerHosts());
        // The mirror lag is checked only when reflow is disabled and the Producer
        // moves to a different cluster, unless data loss is allowed.
        if (!Configurator.reflowEnabled(topic) && !MQueueUtil.isSameCluster(oldUrl, newUrl))
        {
            return !Configurator.getBoolean(ALLOW_DATA_LOSS, "true");
        }
        return false;
    }
}
