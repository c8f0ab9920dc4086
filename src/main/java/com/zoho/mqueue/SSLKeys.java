/*
 * Lists the SSL client settings, each with its client key name and an optional default. getMQKey
 * adds the mqueue. prefix used for configuration lookup. In MQueueConfig.loadConfig, the three
 * certificate and key entries, whose default is null, are copied only when configured. The
 * protocol and store-type entries always get SSL or PEM when nothing is configured.
 */
package com.zoho.mqueue;

public enum SSLKeys implements ClientKeys{
    SECURITY_PROTOCOL_CONFIG("security.protocol", "SSL"),
    SSL_KEYSTORE_TYPE_CONFIG("ssl.keystore.type","PEM"),
    SSL_TRUSTSTORE_TYPE_CONFIG("ssl.truststore.type", "PEM"),
    SSL_KEYSTORE_CERTIFICATE_CHAIN_CONFIG("ssl.keystore.certificate.chain",null),
    SSL_KEYSTORE_KEY_CONFIG("ssl.keystore.key",null),
    SSL_TRUSTSTORE_CERTIFICATES_CONFIG("ssl.truststore.certificates",null);

        private final String key;
        private final String defaultValue;
        private static final String MQ_KEY = "mqueue.";

        SSLKeys(String key, String defaultValue){
            this.key=key;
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
            // For example, ssl.keystore.key is looked up as mqueue.ssl.keystore.key.
            return MQ_KEY + key;
        }
    }
