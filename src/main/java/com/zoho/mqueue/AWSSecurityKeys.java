package com.zoho.mqueue;

/**
 * Each constant pairs a client property name with a default. A null default means the property is
 * set only when configured. The lookup key gets a "mqueue." prefix, e.g. "sasl.mechanism" is read
 * from "mqueue.sasl.mechanism".
 */
public enum AWSSecurityKeys implements ClientKeys {

    /**
     * Specifies the security protocol to be used for communication. It may be "SSl" or "PLAINTEXT"
     */
    SECURITY_PROTOCOL_CONFIG("security.protocol","SSL"),

    /**
     * Specifies the SASL mechanism to be used for authentication of clients to brokers. The mechanism should be present in broker's listener
     */
    CLIENT_SASL_MECHANISM("sasl.mechanism",null),

    /**
     * Specifies the JAAS configuration setting for the SASL connections.
     */
    SASL_JAAS_CONFIG("sasl.jaas.config",null),
      /*
    Specifies the fully qualified class name of the SASL client callback handler class.
     */
    SASL_CLIENT_CALLBACK_HANDLER_CLASS("sasl.client.callback.handler.class",null);



    private final String key;
    private final String defaultValue;
    private static final String MQ_KEY = "mqueue.";

    AWSSecurityKeys(final String key,final String defaultValue)
    {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String getMQKey() {
        return MQ_KEY + key;
    }
}
