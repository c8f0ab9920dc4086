/*
 * Keeps one Kafka Admin per cluster, cached by the comma-separated IP string of its
 * ClusterConnector, and hands out a TopicOps and a ConsumerOps that share that Admin. getInstance
 * builds an instance on the first request for a key. The constructor creates the Admin from
 * bootstrap servers and timeouts, and adds security settings when MQUrlManager.isSecure or
 * Configurator.secureTransitionEnabled returns true. shutdown closes the Admin and drops the cache
 * entry, so the next getInstance for those IPs builds a new one.
 */
package com.zoho.mq.admin;

import com.zoho.mqueue.CachedCert;
import com.zoho.mqueue.Configurator;
import com.zoho.mqueue.MQUrlManager;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.admin.Admin;

public class AdminClient {
	/**
	 * Keyed by getCommaSeparatedIps(). A ConcurrentHashMap lets concurrent getInstance calls for
	 * one key build at most one AdminClient.
	 */
	private static final Map<String, AdminClient> CLUSTER_ADMIN_INSTANCES;
	private static final long ADMIN_CLIENT_SHUTDOWN_AWAIT_MS;
	/**
	 * Prefix for the settings read in loadAWSSecurityProps, so "security.protocol" is looked up as
	 * "mqueue.security.protocol".
	 */
	private static final String MQ_KEY;
	
	static {
		CLUSTER_ADMIN_INSTANCES = new ConcurrentHashMap<>();
		ADMIN_CLIENT_SHUTDOWN_AWAIT_MS = 2000;
		MQ_KEY = "mqueue.";
	}
	
	private final ClusterConnector clusterConnector;
	private final Admin adminClient;
	private final TopicOps topicOps;
	private final ConsumerOps consumerOps;
	
	/**
	 * clusterConnector must be set before createAdminClient runs, because that method reads the
	 * connector's URL and IPs.
	 */
	private AdminClient(ClusterConnector clusterConnector) {
		this.clusterConnector = clusterConnector;
		this.adminClient = createAdminClient();
		this.topicOps = new TopicOps(this.adminClient);
		this.consumerOps = new ConsumerOps(this.adminClient);
	}
	
	public static AdminClient getInstance(ClusterConnector clusterConnector) {
	    Objects.requireNonNull(clusterConnector, "ClusterConnector cannot be null!");
		String ips = clusterConnector.getCommaSeparatedIps();
		return CLUSTER_ADMIN_INSTANCES.computeIfAbsent(ips, key -> new AdminClient(clusterConnector));
	}
	
	private Admin createAdminClient() {
		Properties props = new Properties();
		props.put("bootstrap.servers", clusterConnector.getKafkaUrl()); //No I18N
	    props.put("request.timeout.ms", 5*1000); //No I18N
	    // This caps whole API calls, retries included, at 10 s, so the blocking get() calls in
	    // TopicOps and ConsumerOps end within that bound.
	    props.put("default.api.timeout.ms", 10*1000); //No I18N
	    
	    if(MQUrlManager.isSecure(clusterConnector.getCommaSeparatedIps()) || Configurator.secureTransitionEnabled()) {
    		loadClientCertProps(props);
    	}

	    return Admin.create(props);
	}
	
	public TopicOps getTopicOps() {
		return topicOps;
	}
	
	public ConsumerOps getConsumerOps() {
		return consumerOps;
	}
	
	public ClusterConnector getClusterConnector() {
		return clusterConnector;
	}
	
	public void shutdown() {
		// Waits at most 2000 ms for pending requests, then removes this entry from the cache.
		adminClient.close(Duration.ofMillis(ADMIN_CLIENT_SHUTDOWN_AWAIT_MS));
		CLUSTER_ADMIN_INSTANCES.remove(clusterConnector.getCommaSeparatedIps());
	}
	
	private void loadClientCertProps(Properties props) {
    	if(Configurator.isAwsDeployment()) {
    		loadAWSSecurityProps(props);
    	} else {
    		loadZCPSecurityProps(props);
    	}
	}
	
	private void loadAWSSecurityProps(Properties props) {
		// Defaults to "SSL". The three SASL settings are added only when the value is exactly
		// "SASL_SSL", since equals is case-sensitive.
		String securityProtocolConfig = Configurator.getString(MQ_KEY + "security.protocol", "SSL"); //No I18N
		props.put("security.protocol", securityProtocolConfig); //No I18N
		if(securityProtocolConfig.equals("SASL_SSL")) { //No I18N
			props.put("sasl.mechanism", Configurator.getString(MQ_KEY + "sasl.mechanism")); //No I18N	
			props.put("sasl.jaas.config", Configurator.getString(MQ_KEY + "sasl.jaas.config")); //No I18N
			props.put("sasl.client.callback.handler.class", Configurator.getString(MQ_KEY + "sasl.client.callback.handler.class"));
		}
	}
	
	private void loadZCPSecurityProps(Properties props) {
		// The PEM certificate chain, key and CA are passed inline as strings, not as file paths.
		CachedCert cert = CachedCert.getInstance();
		props.put("security.protocol","SSL");//No I18N
		props.put("ssl.keystore.type","PEM");//No I18N
		props.put("ssl.truststore.type","PEM");//No I18N
		props.put("ssl.keystore.certificate.chain",cert.getServerCert());//No I18N
		props.put("ssl.keystore.key",cert.getPrivateKey());//No I18N
		props.put("ssl.truststore.certificates",cert.getCa());//No I18N
	}
}
