package com.zoho.mqueue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/*
 * Purpose: This class prepares a copy of the MQClient configuration for printing.
 * It ensures that sensitive information is masked before logging,
 * while keeping the remaining configuration details.
 *
 */
public class PrintableConfig {
    private static final Set<String> DEFAULT_SENSITIVE_KEYS = new HashSet<>();
    private Map<String, Object> printConfig;
    private static final String REDACTED_VALUE = "****";

    static {
        DEFAULT_SENSITIVE_KEYS.add("ssl.keystore.certificate.chain");
        DEFAULT_SENSITIVE_KEYS.add("ssl.keystore.key");
        DEFAULT_SENSITIVE_KEYS.add("ssl.truststore.certificates");
    }

    public PrintableConfig(Map<String, Object> printConfig) {
        // Shallow copy. Masking leaves the caller's map untouched, but other values are the same
        // objects.
        this.printConfig = new HashMap<>(printConfig);
    }

    /**
     * <p>
     * Returns a map of the provided config in printable format.
     * </p>
     * @return printable formatted config.
     */
    public Map<String, Object> get() {
        // Only keys already present are masked; absent ones are not added. These names must match
        // the keys loadSecurityConfig puts. get() returns the internal copy, so changes to it
        // persist across calls.
        for(String key : DEFAULT_SENSITIVE_KEYS){
            if(printConfig.containsKey(key)) {
                printConfig.put(key, REDACTED_VALUE);
            }
        }

        return printConfig;
    }
}
