package com.zoho.mqueue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton that reads the CA, certificate and private key files from the .bullet folder under the
 * user's home directory. The files are read once, when the class is first used.
 */
public final class BulletCertManager {
    private static final Logger LOGGER = Logger.getLogger(BulletCertManager.class.getName());
    private static final String USER_HOME_DIR = System.getProperty("user.home");
    private static final String BULLET_CA_CERT_PATH = USER_HOME_DIR + "/.bullet/ca.crt";
    private static final String BULLET_CERT_PATH = USER_HOME_DIR + "/.bullet/bullet.crt";
    private static final String BULLET_PRIVATE_KEY_PATH = USER_HOME_DIR + "/.bullet/bullet.pem";
    private String ca;
    private String certificate;
    private String privateKey;
    /**
     * This must stay below the path constants. Those are computed at class load, and the
     * constructor would read them as null if this were initialised first.
     */
    private static final BulletCertManager BC_MANAGER = new BulletCertManager();

    /**
     * A missing or unreadable file is only logged. Files read before the failure keep their
     * content; the CA is read first and the key last, and the rest stay null. Any getter may
     * therefore return null.
     */
    private BulletCertManager() {
        try {
            loadCertificate();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while fetching bullet certificates ", e);
        }
    }

    private void loadCertificate() throws Exception {
        ca = getContent(BULLET_CA_CERT_PATH);
        certificate = getContent(BULLET_CERT_PATH);
        privateKey = getContent(BULLET_PRIVATE_KEY_PATH);
        LOGGER.log(Level.INFO, "Bullet Certificates have been loaded successfully");
    }

    /**
     * <p>
     * Read & get all content of given file path
     * </p>
     * @param filePath path of the certificate
     * @return content of the certificate
     */
    private String getContent(String filePath) throws Exception {
        Path path = Path.of(filePath);
        if (!Files.exists(path)) {
            throw new IllegalStateException("Certificate file was not found at: " + filePath);
        }
        return Files.readString(path);
    }

    /**
     * <p>
     * Gets the CA certificate content in a single line.
     * </p>
     * @return the CA certificate content as a single line string
     */
    public String getSingleLineCA() {
        return convertToSingleLine(ca);
    }

    /**
     * <p>
     * Gets the Bullet certificate content in a single line.
     * </p>
     * @return the Bullet certificate content as a single line string
     */
    public String getSingleLineCertificate() {
        return convertToSingleLine(certificate);
    }

    /**
     * <p>
     * Gets the Bullet private key content in a single line.
     * </p>
     * @return the Bullet private key content as a single line string
     */
    public String getSingleLinePrivateKey() {
        return convertToSingleLine(privateKey);
    }

    /**
     * <p>
     * Gets the CA (Certificate Authority) certificate.
     * </p>
     * @return the CA certificate as a string
     */
    public String getCA() {
        return ca;
    }

    /**
     * <p>
     * Gets the Bullet certificate.
     * </p>
     * @return the Bullet certificate as a string
     */
    public String getCertificate() {
        return certificate;
    }

    /**
     * <p>
     * Gets the private key.
     * </p>
     * @return the private key as a string
     */
    public String getPrivateKey() {
        return privateKey;
    }

    /**
     * Trims, then replaces each CRLF, LF or CR with the two characters backslash and n, e.g.
     * "A\r\nB" becomes A\nB on one line. CRLF is matched first so it yields one escape, not two.
     * Null content throws NullPointerException.
     */
    private String convertToSingleLine(String content) {
        return content.trim().replaceAll("\\r\\n|\\n|\\r", "\\\\n");
    }

    /**
     * <p>
     * Gets the current instance of the BulletCertManager.
     * </p>
     * @return BulletCertManager instance
     */
    public static BulletCertManager getInstance() {
        return BC_MANAGER;
    }
}
