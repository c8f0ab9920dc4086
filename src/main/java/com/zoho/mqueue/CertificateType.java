/*
 * Names the certificate sources; getType gives the mixed-case text used as configuration defaults.
 */
package com.zoho.mqueue;

public enum CertificateType {
    MQ("MQ"),
    BULLET("Bullet"),
    COMBINED("Combined");

    private final String type;

    private CertificateType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
