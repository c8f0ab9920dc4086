/*
 * Makes a copy of a config map for printing and replaces the values of the three SSL certificate
 * and key entries with asterisks.
 */
package com.zoho.mqueue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PrintableConfig {
    private static final Set<String> DEFAULT_SENSITIVE_KEYS = new HashSet<>();
    private Map<String, Object> printConfig;
    private static final String REDACTED_VALUE = "****";

    static {
        DEFAULT_SENSITIVE_KEYS.add(SSLKeys.SSL_TRUSTSTORE_CERTIFICATES_CONFIG.getKey());
        DEFAULT_SENSITIVE_KEYS.add(SSLKeys.SSL_KEYSTORE_KEY_CONFIG.getKey());
        DEFAULT_SENSITIVE_KEYS.add(SSLKeys.SSL_KEYSTORE_CERTIFICATE_CHAIN_CONFIG.getKey());
    }

    public PrintableConfig(Map<String,Object> printConfig) {
        // Copying means the masking in get changes only this instance, never the caller's map.
        this.printConfig = new HashMap<>(printConfig);
    }

    public Map<String,Object> get() {
        for(String key : DEFAULT_SENSITIVE_KEYS) {
            // Only keys already present are masked, so the printed map gains no entries.
            if(printConfig.containsKey(key)) {
                printConfig.put(key, REDACTED_VALUE);
            }
        }
        return printConfig;
    }
}
