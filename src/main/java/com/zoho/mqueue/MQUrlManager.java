package com.zoho.mqueue;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for managing MQUrls.
 */
public class MQUrlManager {

    private static final Logger LOGGER = Logger.getLogger(MQUrlManager.class.getName());

    private static final String SECURE_CLUSTERS_PROPERTY = "mqueue.secure.cluster";
    private static final String CLUSTER_URLS_PROPERTY = "mqueue.cluster.url.%s";

    /**
     * Checks whether any of the given hosts belongs to a secure cluster. The hosts are compared with the
     * URLs configured for each of the secure cluster names present in the configuration properties.
     *
     * @param hosts Comma separated hosts to be checked.
     * @return True if any of the given hosts is in a secure cluster, otherwise false.
     */
    public static boolean isSecure(String hosts) {

        String secureClusters = Configurator.getString(SECURE_CLUSTERS_PROPERTY);
        if (secureClusters == null || secureClusters.isEmpty()) {
            return false;
        }

        List<String> ips = Arrays.asList(hosts.split(","));
        for (String secureCluster : secureClusters.split(",")) {
            String clusterUrl = Configurator.getString(String.format(CLUSTER_URLS_PROPERTY, secureCluster));
            // A cluster listed as secure without a URL is skipped, so it can never make a host
            // secure.
            if(clusterUrl == null) {
                LOGGER.log(Level.WARNING, "Cluster URL is not present for {0} ", secureCluster);
                continue;
            }

            for (String secureIp : clusterUrl.split(",")) {
                if (ips.contains(secureIp)) {
                    return true;
                }
            }
        }

        return false;
    }
}
