package com.zoho.mqueue.producer;

import com.zoho.conf.Configuration;
import com.zoho.conf.ConfigurationListener;
import com.zoho.mqueue.Configurator;
import com.zoho.mqueue.MQUrlManager;
import com.zoho.mqueue.MQueueUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides the APIs to send message to the subscribed topic in Kafka
 * 
 * @see Configurator
 * 
 */

public final class MessageProducer<K,V> implements Sender<K,V>, ConfigurationListener
{
    private KafkaSender<K, V> sender;
    private String topic;

    private static final Logger LOGGER = Logger.getLogger(MessageProducer.class.getName());


    private static final String PRODUCER_INITIAL_CACHE_SIZE= "mqueue.producer.initial.cache.size";
    protected static final String PRODUCER_URL_KEY = "mqueue.producer.url";
    private static final String PRODUCER_ENABLED_PROP = "mqueue.producer.enabled";
    private static final String ALLOW_DATA_LOSS = "mqueue.allow.dataloss";

    /**
     * Cache of one MessageProducer per topic name. The initial capacity comes from
     * "mqueue.producer.initial.cache.size" and defaults to 200.
     */
    private static final Map<String, MessageProducer> PRODUCERS = new ConcurrentHashMap<>(Configurator.getInteger(PRODUCER_INITIAL_CACHE_SIZE, 200));


	/**
	 * This method returns MessageProducer object for the topic provided
	 * 
	 * @param topic - Kafka topic name
	 * @return MessageProducer instance for the topic
	 * @throws Exception
	 */
   public static <K,V> MessageProducer<K, V> getInstance(String topic) throws Exception
    {
        // computeIfAbsent builds at most one producer per topic. If the constructor throws,
        // nothing is stored and the exception reaches the caller.
        PRODUCERS.computeIfAbsent(topic , key -> new MessageProducer<K,V>(topic));
        return PRODUCERS.get(topic);
 
    }

    private MessageProducer(String topic)  
    {
        try
        {
            LOGGER.log(Level.INFO,String.format("getInstance(): First time MessageProducer getInstance was invoked for Topic - %s",topic));

            // A second construction for a topic that is already cached is refused, since the
            // private constructor can only be reached outside computeIfAbsent by reflection.
            if(PRODUCERS.containsKey(topic))
            {
                throw new Exception("Object can't be created using reflection");
            }
            this.topic = topic;

            sender = new KafkaSender<>(topic);

            // The topic's enabled flag is read through Configurator, with "true" as the fallback
            // value.
            sender.setProducerStatus(Boolean.parseBoolean(Configurator.getProperty(PRODUCER_ENABLED_PROP,topic,"true")));

            registerConfigListeners();
            
        }
        catch (Exception e)
        {
         // Only the message is kept, so the cause and its stack trace do not reach the caller.
         throw new RuntimeException(e.getMessage());
        }
    }

    private void registerConfigListeners()
    {
        Set<String> keys = new HashSet<>();

        // Each property is registered both globally and with the topic appended, for example
        // "mqueue.producer.url" and "mqueue.producer.url.orders". valueChanged handles both forms.
        List<String> producerProperties = Arrays.asList(PRODUCER_URL_KEY,PRODUCER_ENABLED_PROP,"mqueue.secure.transition.enabled");
        producerProperties.forEach(producerProperty-> {
            keys.add(producerProperty); //to listen to global property
            keys.add(producerProperty+"."+topic); // to listen to topic specific property 
        });
        
        Configuration.registerKeys(keys,this);
    }
    

    /**
     * This method accepts the message to send only
     * @param message - Message to send 
     * @return ProducerRecord instance for the record that is sent
     * @throws Exception if failed to send record
     */ 
    @Override
    public ProducerRecord send(V message) throws Exception
    {
        validateMessage(message);
        // The key and partition are null, so sendToKafka chooses the placement.
        return sender.sendToKafka(null, message, null);
    }

    /**
     * This method accepts the key and the message to send
     * @param key - Record key, for eg userId, transactionId etc
     * @param message - Message to send 
     * @return ProducerRecord instance for the record that is sent 
     * @throws Exception if failed to send record
     */
    @Override
    public ProducerRecord send(K key, V message) throws Exception
    {
        validateMessage(message);

        return sender.sendToKafka(key, message, null);
    }

    /**
     * This method accepts the key, partition and message to send
     * @param key - Record key, for eg userId, transactionId etc
     * @param message - Message to send 
     * @param partition Partition number to write the data 
     * @return ProducerRecord instance for the record that is sent 
     * @throws Exception if failed to send record
     */
    @Override
    public ProducerRecord send(K key, V message, Integer partition) throws Exception
    {
        validateMessage(message);
        return  sender.sendToKafka(key, message, partition);
    }

    /**
     * This method sends the message asynchronously and notifies the given callback
     * @param message - Message to be sent
     * @param callback {@link Callback} instance
     * @throws Exception if failed to send record
     */
     @Override
    public void sendAsync(V message,Callback callback) throws Exception
    {
        validateMessage(message);
        sender.sendToKafka(null, message,callback,null);
    }

    /**
     * This method sends the key and message asynchronously and notifies the given callback
     * @param key - Record key, for eg userId, transactionId etc
     * @param message - Message to be sent
     * @param callback {@link Callback} instance
     * @throws Exception if failed to send record
     */
     @Override
    public void sendAsync(K key, V message,Callback callback) throws Exception
    {
        validateMessage(message);
        sender.sendToKafka(key, message,callback,null);
    }

    /**
     * This method sends the key and message asynchronously into a particular partition
     * and notifies the given callback
     * @param key - Record key, for eg userId, transactionId etc
     * @param message - Message to be sent
     * @param partition Partition number to write the data 
     * @param callback {@link Callback} instance
     * @throws Exception if failed to send record
     */
    @Override
    public void sendAsync(K key, V message,Integer partition,Callback callback) throws Exception
    {
        validateMessage(message);
        sender.sendToKafka(key, message,callback,partition);
    }


    /**
     * Every send path calls this first, so a null message never reaches the sender.
     */
    private void validateMessage(V message) throws Exception
    {
        String msg = "Message can not be null";
        if(message == null)
        {
            LOGGER.log(Level.SEVERE, msg);
            throw new Exception(msg);
        }
    }

    /**
     * This  returns the name of the topic
     * @return topic
     */
    public String getTopic()
    {
        return topic;
    }

    public int getPartitionCount()
    {
        // Returns -1 when there is no sender.
        return sender == null ? -1 : sender.getPartitionCount();
    }

    public boolean getStatus()
    {
        return sender.getProducerStatus();
    }

    void setStatus(boolean status)
    {
        this.sender.setProducerStatus(status);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Cloning is refused so the cached instance stays the only one for its topic.
        throw new CloneNotSupportedException();
    }

    @Override
    public void valueChanged(String key, String reloadedValue) {
        
        LOGGER.log(Level.INFO, "Producer for Topic {0} detected value change for {1} : {2}",new Object[]{topic,key,reloadedValue});

        // reinitialize the sender when its hosts are not secure yet
        if("mqueue.secure.transition.enabled".equals(key))
        {
            // The sender is rebuilt only while its current hosts are not yet secure. The method
            // returns either way, so this key never reaches the URL handling below.
            if(!MQUrlManager.isSecure(sender.getProducerHosts())) 
                sender.reinitialize();

            return;
        }
        
        //to disable/enable this topic
        if((PRODUCER_ENABLED_PROP + "." +topic).equals(key))
        {
            // A topic-specific enabled flag always wins over the global one.
            sender.setProducerStatus(Boolean.parseBoolean(reloadedValue));
            return;
        }

        //to disable/enable all the topics without a topic specific setting
        if(PRODUCER_ENABLED_PROP.equals(key) && (Configuration.getString(PRODUCER_ENABLED_PROP +"." +topic) == null) )
        {
            // The global flag applies only to topics that have no topic-specific enabled value.
            sender.setProducerStatus(Boolean.parseBoolean(reloadedValue));
            return;
        }

        // contains, not equals, lets both the global URL key and the topic-suffixed URL key
        // through. Every other key stops here.
        if(!key.contains(PRODUCER_URL_KEY)) 
            return;
        
        // The enabled state is read again here rather than taken from the sender.
        boolean producerEnabled = Boolean.parseBoolean(Configurator.getProperty(PRODUCER_ENABLED_PROP,topic,"true"));

        boolean checkMirrorLag = checkMirrorLag(reloadedValue);
       
        LOGGER.log(Level.INFO, "Producer for Topic {0}, Producer enabled?  {1}, check Mirror lag? {2}",
        new Object[]{ topic,producerEnabled,checkMirrorLag});
        
        try 
        {
            // A topic-specific URL always switches this sender. The global URL switches it only
            // when the topic has no URL of its own.
            if((PRODUCER_URL_KEY + "." +topic).equals(key)) 
            {
                sender.checkAndSwitchProducer(reloadedValue, producerEnabled, checkMirrorLag);
            }
            else if(PRODUCER_URL_KEY.equals(key) && (Configurator.getString(PRODUCER_URL_KEY +"." +topic) == null) ) 
            {
                sender.checkAndSwitchProducer(reloadedValue, producerEnabled, checkMirrorLag);
            }
        
        } catch (Exception e) 
        {
            // Switch failures are logged and not rethrown, so the configuration callback always
            // completes.
            LOGGER.log(Level.INFO,String.format("Failed to switch Producers for Topic : %s",topic), e);
        }
        
    }

    

    /**
     * To check the reflow settings and data loss policy while switching producer connections to a remote cluster.
     * @return true if currentTopic don't have reflow, the new URL is in a different cluster and data loss is not allowed.
     *         else false , which means, don't check whether the mirror lag is caught before switching producer URLs.
     */
    private boolean checkMirrorLag(String newUrl)
    {
        // The current hosts are compared with the incoming URL to tell whether the cluster
        // changes.
        String oldUrl = Configurator.getHosts(sender.getProducerHosts());

        // There is no lag check when reflow is enabled or the cluster stays the same. Otherwise
        // the lag is checked only when data loss is disallowed, and since "mqueue.allow.dataloss"
        // defaults to "true" the default result is false.
        if(!(Configurator.reflowEnabled(topic)) && !(MQueueUtil.isSameCluster(oldUrl, newUrl)))
            return !Configurator.getBoolean(ALLOW_DATA_LOSS,"true");
        
        return false;
        
    }

}
