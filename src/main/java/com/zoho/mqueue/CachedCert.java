package com.zoho.mqueue;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton holding the CA, server certificate and private key that loadSecurityConfig hands to
 * the client. It is built on first use and refreshed by reload().
 */
public final class CachedCert {

    private static final Logger LOGGER = Logger.getLogger(CachedCert.class.getName());
    private String ca;
    private String privateKey;
    private String serverCert;
    private static final String X509_CERTIFICATE_TYPE = "X.509";
    private static final String MQ_PREFIX = "mqueue.";
    /**
     * Once true it is never reset. After one failed or expired Bullet check, every later load,
     * including reloads, uses the MQ server certificate.
     */
    private static boolean isForceLoadMQCert = Boolean.FALSE;
    /**
     * This must stay below LOGGER and isForceLoadMQCert. The constructor may set the flag, and an
     * initializer running after it would put it back to false.
     */
    private static final CachedCert CC_MANAGER = new CachedCert();

    /**
     * Unlike reload, errors from loadCA or loadServerCert are not caught here. An unknown type
     * name fails class initialisation.
     */
    private CachedCert() {
        validateBulletCerts();
        loadCerts();
    }

    /**
     * Synchronized so two reloads don't interleave. A failure partway leaves the fields already
     * assigned by this reload in place.
     */
    public synchronized void reload() {
        try {
            validateBulletCerts();
            loadCerts();
            LOGGER.log(Level.INFO, "Certificates reloaded successfully!");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while reloading certificates: ", e);
        }
    }

    /**
     * Never throws. Any failure, including null Bullet content, is logged and forces the MQ server
     * certificate. An expired CA only logs a warning and does not change which CA is loaded.
     */
    private void validateBulletCerts() {
        try {
            // Get instance of Bullet Certificate Manager.
            BulletCertManager bulletCert = BulletCertManager.getInstance();

            // Initialize Certificate Factory with X509 Cert type
            CertificateFactory cf = CertificateFactory.getInstance(X509_CERTIFICATE_TYPE);

            // Generate an X509 certificate from the provided certificate string
            X509Certificate caCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bulletCert.getCA().getBytes()));
            X509Certificate serverCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bulletCert.getCertificate().getBytes()));

            //Current date
            Date currentDate = new Date();

            if (caCert.getNotAfter().before(currentDate)) {
                LOGGER.log(Level.WARNING, "Bullet CA certificate has expired. Expiration date: {0}.", caCert.getNotAfter());
            }

            if (serverCert.getNotAfter().before(currentDate)) {
                isForceLoadMQCert = Boolean.TRUE;
                LOGGER.log(Level.WARNING, "Bullet server certificate has expired. Expiration date: {0}. Loading the MQ server certificate.", serverCert.getNotAfter());
            }
        } catch (Exception e) {
            isForceLoadMQCert = Boolean.TRUE;
            LOGGER.log(Level.WARNING, "Exception occurred while validating the Bullet certificates.");
        }
    }

    private void loadCerts() {
        loadCA();
        loadServerCert();
    }

    /*
     * Loads the CA certificate based on the CA configuration type.
     * The combined type joins the MQ and Bullet CA.
     *
     * This method retrieves the configuration value, determines the certificate type,
     * and sets the CA accordingly.
     *
     * @throws IllegalArgumentException if the certificate configuration type is not found.
     */
    private void loadCA() {
        String caValue = Configurator.getCAConfig();
        // Uppercasing makes the match case-insensitive, e.g. "Combined" becomes COMBINED. An
        // unknown name throws IllegalArgumentException from valueOf, so the default branch is not
        // reached by the current constants.
        CertificateType caType = CertificateType.valueOf(caValue.toUpperCase(Locale.ROOT));

        switch (caType) {
            case MQ:
                ca = Configurator.getString(MQ_PREFIX + "ssl.truststore.certificates");
                break;

            case BULLET:
                ca = BulletCertManager.getInstance().getCA();
                break;

            case COMBINED:
                // The MQ truststore PEM comes first, then the platform line separator, then the
                // Bullet CA. A null part appears as the text "null" in the result.
                ca = Configurator.getString(MQ_PREFIX + "ssl.truststore.certificates") + System.lineSeparator() + BulletCertManager.getInstance().getCA();
                break;

            default:
                throw new IllegalArgumentException("Invalid certificate config: " + caValue);
        }
    }

    /*
     * Loads the server certificate based on the server certificate configuration type.
     *
     * This method retrieves the configuration value, determines the certificate type,
     * and sets the server certificate and private key accordingly.
     *
     * @throws IllegalArgumentException if the certificate configuration type is not found.
     */
    private void loadServerCert() {
        String serverCertValue = Configurator.getCertConfig();
        CertificateType serverCertType = CertificateType.valueOf(serverCertValue.toUpperCase(Locale.ROOT));

        // If isForceLoadMQCert is true, force load the MQ certificate.
        if (isForceLoadMQCert) {
            serverCertType = CertificateType.MQ;
        }

        switch (serverCertType) {
            case MQ:
                privateKey = Configurator.getString(MQ_PREFIX + "ssl.keystore.key");
                serverCert = Configurator.getString(MQ_PREFIX + "ssl.keystore.certificate.chain");
                break;

            case BULLET:
                BulletCertManager bullet = BulletCertManager.getInstance();
                privateKey = bullet.getPrivateKey();
                serverCert = bullet.getCertificate();
                break;

            // COMBINED has no server-certificate case, so a "Combined" setting throws here unless
            // the force flag has switched the type to MQ.
            default:
                throw new IllegalArgumentException("Invalid certificate config: " + serverCertValue);
        }
    }

    public String getCa() {
        return ca;
    }

    public void setCa(String ca) {
        this.ca = ca;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getServerCert() {
        return serverCert;
    }

    public void setServerCert(String serverCert) {
        this.serverCert = serverCert;
    }

    public static CachedCert getInstance() {
        return CC_MANAGER;
    }
}
