package com.zoho.mqueue;

import com.zoho.instrument.Request;
import com.zoho.instrument.common.CommonCall;
import com.zoho.instrument.common.KafkaCall;
import com.zoho.mq.admin.AdminClient;
import com.zoho.mq.admin.ClusterConnector;

import java.io.EOFException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class MQueueUtil {
	private static final Logger LOGGER = Logger.getLogger(MQueueUtil.class.getName());
	
	public static final int SOCKET_TIMEOUT_MS = 5 * 1000;
	public static final int SEC = 1 * 1000;

    public static final String MQCLIENT_CONSUMER_INSTRUMENTATION_ENABLED_KEY = "mqueue.consumer.instrumentation.enabled";

	private static final Integer ZK_MAX_CONNECTIONS_COUNT = 60;
	private static final int DEFAULT_SOCKET_TIMEOUT_IN_MS = 1000;
	private static final String SOCKET_TIMEOUT_IN_MS_KEY = "mqueue.socket.connection.timeout.ms";

	private static final Map<String, Boolean> HOSTS_SECURITY_STATUS = new ConcurrentHashMap<>();
	private static final String SECURE_CLUSTER_PORT_KEY = "mqueue.secure.cluster.port";
	private static final int DEFAULT_SECURE_CLUSTER_PORT = 9092;
	private static final String SERVER_SECURITY_CHECK_KEY = "mqueue.server.security.check";

	private static final String MI_NEW_API_METHOD_NAME = "setUrlGroupName";
	private static final boolean NEW_MI_STATS_ENABLED = checkNewMIApiEnabled();

	public static void kcallStart(KafkaCall kcall, CommonCall.OperationType type) {
		kcall.setOperation(type.ordinal());
		kcall.setStartTime(System.currentTimeMillis());
		kcall.start();
	}
	
	public static void kcallEnd(KafkaCall kcall, Exception e) {
		kcall.setEndTime(System.currentTimeMillis());
		if(e!=null) {
			kcall.complete(e);
		}else {
			kcall.complete();
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
			LOGGER.fine("Sleep interrupted");
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}
	}
	
	/**
	 * Example: oldVal 100, newVal 80, interval 1000 gives (80/20)*1000 = 4000 ms. With integer
	 * division, 100 and 30 give 0, which becomes 1000.
	 */
	public static long getWaitingTimeMS(long oldVal, long newVal, long intervalMs) {

		long waitMs = 0;
		if( oldVal == 0) {
			waitMs = 0;
		}
		else if(oldVal == newVal) {
			waitMs = intervalMs * 2;
		}
		else {
			waitMs = (newVal / (oldVal - newVal)) * intervalMs;
		}
		
		// Zero or less (the value grew), and anything above five minutes, falls back to one second.
		waitMs = waitMs <= 0 || waitMs > 5 * 60 * 1000  ? 1000 : waitMs; // 1 sec is default wait if cant send
		return waitMs;
	}
	
	private static Set<String> getSortedSet(String commaSeparatedValues) {
		StringTokenizer st = new StringTokenizer(commaSeparatedValues, ",");
	    Set<String> sortedSet = new TreeSet<>();
	    while (st.hasMoreTokens()) {
	      sortedSet.add(st.nextToken().trim());
	    }
	    return sortedSet;		
	}

	/**
	 * Order, spaces around entries and duplicates are ignored, so "b, a" equals "a,b".
	 */
	public static boolean isSameIPs(String oldClusterIPs,  String newClusterIPs) {
		Set<String> oldCluster = getSortedSet(oldClusterIPs);
		Set<String> newCluster = getSortedSet(newClusterIPs);
		return oldCluster.equals(newCluster);
  }


/**
 * Checks if both clusters are same or not by checking if any host is common
 * @param oldClusterUrl Old cluster URL with comma separated hostname with port number
 * @param newClusterUrl New cluster URL with comma separated hostname with port number
 * @return true if both clusters share at least one host
 */
public static boolean isSameCluster(String oldClusterUrl, String newClusterUrl) {
		
		// A copy is made because retainAll cannot change the fixed-size list that Arrays.asList
		// returns.
		List<String> oldIps = new ArrayList<String>(Arrays.asList(oldClusterUrl.split(",")));
		List<String> newIps = Arrays.asList(newClusterUrl.split(","));
		
		oldIps.retainAll(newIps);
		return !oldIps.isEmpty();
}

	public static AdminClient getAdminClient(String url) {

		ClusterConnector connector = new ClusterConnector(url, getKafkaPort(url), Configurator.ZK_PORT);
		return AdminClient.getInstance(connector);
	}

	/**
	 * Hosts outside the configured secure clusters use the transition port while secure transition
	 * is enabled.
	 */
	public static int getKafkaPort(String hosts) {

		if(!MQUrlManager.isSecure(hosts) && Configurator.secureTransitionEnabled()){
			return Configurator.getSecureTransitionPort();
		}
		return Configurator.KAFKA_PORT;
	}

	public static int getZkPort(){
		return Configurator.ZK_PORT;
	}

	/**
	 * Validates the availability of Instrument's new API setUrlGroupName.
	 * This method tries to get the declared method with method name {@code MI_NEW_API_METHOD_NAME}. If an exception occurs
	 * New MI API is not enabled, else it will be enabled.
	 *
	 * @return true if the new API is enabled. Otherwise false is returned.
	 */
	private static boolean checkNewMIApiEnabled() {
		// This probes for the method by reflection, so older instrument libraries just turn the
		// feature off. The result is fixed once at class load.
		boolean isEnabled = true;
		try {
			Request.class.getDeclaredMethod(MI_NEW_API_METHOD_NAME, String.class);
			LOGGER.log(Level.INFO, "New MI API is enabled. Additional Consumer stats will be instrumented.");
			return isEnabled;
		} catch (NoSuchMethodException nse) {
			LOGGER.log(Level.INFO, "New MI API is not enabled. Use saslite version M21_734 or higher to enable improved Consumer stats.");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to check if new MI API is available. Additional Consumer stats will not be instrumented."); // No I18N
		}
		return !isEnabled;
	}

	/**
	 * Results are cached per exact hosts string. Only outcomes decided by a handshake failure are
	 * stored.
	 */
	private static boolean isServerSecure(String hosts, int port) {
		if(HOSTS_SECURITY_STATUS.containsKey(hosts)){
			return HOSTS_SECURITY_STATUS.get(hosts);
		}

		List<String> ips = Arrays.asList(hosts.split(","));
		SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		SSLSocket socket =  null;

		for(String ip : ips) {
			InetSocketAddress serverAddress = new InetSocketAddress(ip, port);
			try {
				socket = (SSLSocket) factory.createSocket(); // Creating separate socket for each attempt as socket also needs to be closed in case of exception.
				socket.connect(serverAddress, Configurator.getInteger(SOCKET_TIMEOUT_IN_MS_KEY, DEFAULT_SOCKET_TIMEOUT_IN_MS));
				socket.startHandshake();
				return true;
			}catch(SSLHandshakeException sslEx){
				// An EOF during the handshake means the peer closed the connection instead of
				// answering TLS, so the server is treated as plaintext. Any other handshake
				// failure means TLS was spoken.
				if(sslEx.getCause() instanceof EOFException){
					HOSTS_SECURITY_STATUS.put(hosts, Boolean.FALSE);
					return false;
				}
				HOSTS_SECURITY_STATUS.put(hosts, Boolean.TRUE);
				return true;
			}catch(Exception e){
				LOGGER.log(Level.WARNING, "Failed to connect with MQServer while checking the server's security status. Error message: ", e);
			}finally {
				if(socket != null) {
					try {
						socket.close();
					}catch(Exception e){
						LOGGER.log(Level.FINE, "Error occurred while closing the socket.", e);
					}
				}
			}
		}
		throw new RuntimeException("MQServers are unreachable. Please contact Zorro team.");
	}

	/**
	 * This is on by default. It throws when the server speaks TLS, because this path has no client
	 * certificates.
	 */
	public static void securityPreCheck(String hosts){
		boolean securityCheckRequired = Configurator.getBoolean(SERVER_SECURITY_CHECK_KEY, Boolean.TRUE.toString());

		if(securityCheckRequired) {
			boolean isServerSecure = isServerSecure(hosts, Configurator.getInteger(SECURE_CLUSTER_PORT_KEY, DEFAULT_SECURE_CLUSTER_PORT));

			if (isServerSecure) {
				throw new RuntimeException("Failed to connect with MQServer due to missing secure properties in MQClient. An insecure MQClient must not connect to a secure MQServer.");
			}
		}
	}

	public static boolean isNewMIApiEnabled(){
		return NEW_MI_STATS_ENABLED;
	}

}
