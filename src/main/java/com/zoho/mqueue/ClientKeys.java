package com.zoho.mqueue;

/**
 * Pairs a client property key with the configuration key it is read from, plus an optional
 * default.
 */
public interface ClientKeys {

    /**
     *
     * @return the key with the client reference.
     */
    String getKey();

    /**
     *
     * @return  the key with "mqueue." as the prefix
     *
     */
    String getMQKey();

    /**
     *
     * @return the default value
     */
    String getDefaultValue();
    
}
