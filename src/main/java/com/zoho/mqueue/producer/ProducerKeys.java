package com.zoho.mqueue.producer;

import com.zoho.mqueue.ClientKeys;

/**
 * Each constant pairs a Kafka producer property with its default, where null means no default is
 * supplied here. getMQKey adds the "mqueue.producer." prefix, giving for example
 * "mqueue.producer.acks".
 */
enum ProducerKeys implements ClientKeys
{

    /**
     * With "all", a send is acknowledged only after all in-sync replicas have the record.
     */
    ACKS_CONFIG("acks","all"),
    
    /**
    * Maximum time in milliseconds after which a refresh of metadata is forced.
    */
    METADATA_MAX_AGE_CONFIG("metadata.max.age.ms","3600000"),

    /**
    * Maximum time in milliseconds a send may block.
    */
    MAX_BLOCK_MS_CONFIG("max.block.ms","9000"),

    MAX_REQUEST_SIZE_CONFIG("max.request.size",null),

    /** To hold the unsent records */
    BUFFER_MEMORY_CONFIG("buffer.memory",null),

    /**
    * Records routed to the same partition are grouped in batches of up to 1024 bytes.
    */
    BATCH_SIZE_CONFIG("batch.size","1024"),

    /** setting to zero minimizes latency */
    LINGER_MS_CONFIG("linger.ms","0"),
   
    MAX_IN_FLIGHT_REQUESTS_PER_CONNECTION("max.in.flight.requests.per.connection",null), //message-ordering
    
    CLIENT_ID_CONFIG("client.id",null),
    
    SEND_BUFFER_CONFIG("send.buffer.bytes",null),
    
    RETRY_BACKOFF_MS_CONFIG("retry.backoff.ms",null),

    RECONNECT_BACKOFF_MS_CONFIG("reconnect.backoff.ms",null), 
    
    /**Setting the waiting time for a request to 12 secs 
     */
    REQUEST_TIMEOUT_MS_CONFIG("request.timeout.ms","12000"),  
    
    CONNECTIONS_MAX_IDLE_MS_CONFIG("connections.max.idle.ms",null), 
    
    /**
     * setting the max time for a message to be flushed to kafka from calling send() 
     */
    DELIVERY_TIMEOUT_MS_CONFIG("delivery.timeout.ms","15000"),

    ENABLE_IDEMPOTENCE_CONFIG("enable.idempotence","false");
    
    private final static String MQ_PRODUCER_KEY = "mqueue.producer.";
    
    private final String key;
    private final String defaultValue;

    ProducerKeys(String key,String defaultValue)
    {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getKey()
    {
        return this.key;
    }

    @Override
    public String getDefaultValue()
    {
        return this.defaultValue;
    }

    @Override
    public String getMQKey() 
    {
        return MQ_PRODUCER_KEY + this.key;
    }

}
