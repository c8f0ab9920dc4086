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

public class MQueueUtil{
    private static final Logger LOGGER = Logger.getLogger(MQueueUtil.class.getName());
    public static final int SOCKET_TIMEOUT_MS = 5000;
    public static final int SEC = 1000;
    public static final String MQCLIENT_CONSUMER_INSTRUMENTATION_ENABLED_KEY = "mqueue.consumer.instrumentation.enabled";
    private static final Integer ZK_MAX_CONNECTIONS_COUNT = 60;
    private static final int DEFAULT_SOCKET_TIMEOUT_IN_MS = 1000;
    private static final String SOCKET_TIMEOUT_IN_MS_KEY = "mqueue.socket.connection.timeout.ms";
    // store host security status when pre check is enabled
    private static final Map<String,Boolean> HOSTS_SECURITY_STATUS = new ConcurrentHashMap<>();
    private static final String SECURE_CLUSTER_PORT_KEY = "mqueue.secure.cluster.port";
    private static final int DEFAULT_SECURE_CLUSTER_PORT = 9092;
    private static final String SERVER_SECURITY_CHECK_KEY = "mqueue.server.security.check";
    private static final String MI_NEW_API_METHOD_NAME = "setUrlGroupName";
    /**
     * Evaluated once at class load.
     */
    private static final boolean NEW_MI_STATS_ENABLED = checkNewMIApiEnabled();


	   /**
	    * Records the ordinal, so reordering OperationType constants changes the recorded operation
	    * codes.
	    */
	   public static void kcallStart(KafkaCall kcall,CommonCall.OperationType type)
	   {
	       kcall.setOperation(type.ordinal());
	       kcall.setStartTime(System.currentTimeMillis());
	       kcall.start();
	   }
	   
	   public static void kcallEnd(KafkaCall kcall,Exception e)
	   {
	       kcall.setEndTime(System.currentTimeMillis());
	       if(e!=null)
	       {
	          kcall.complete(e);
	       }else{
	          kcall.complete();
	       }
	   }
	
	   /**
	    * An interruption ends the sleep early and is logged, not rethrown; the thread's interrupt
	    * flag is set again so that callers can see it.
	    */
	   public static void sleep(long millis)
	   {
	       try{
	          Thread.sleep(millis);
	       }catch(Exception e){
	          LOGGER.fine("Sleep interrupted");
	          if(e instanceof InterruptedException){
	             Thread.currentThread().interrupt();
	          }
          }
	   }
	   


        /**
         * Estimates a wait from how far the value moved in one interval. For example, old 1000,
         * new 800 and interval 1000 give (800/200)*1000 = 4000. Integer division can give 0: old
         * 1000, new 100 gives 100/900 = 0, which becomes 1000. Equal values give twice the
         * interval. A result of 0 or less (the value grew), or above 300000 ms, becomes 1000.
         */
        public static long getWaitingTimeMS(long oldVal,long newVal,long intervalMs)
     	{
     		long waitMs = 0;
     		if(oldVal == 0) 
     		{
     			waitMs = 0;
     		}
     		else if(oldVal == newVal)
     		{
     			waitMs = 2*intervalMs;
     		}
     		else
     		{
     			waitMs = (newVal/(oldVal - newVal))*intervalMs;
     		}
     		waitMs = (waitMs <= 0 || waitMs > 5*60*1000) ? 1000 : waitMs;
     		return waitMs;
     	}

     	/**
     	 * Tokens are trimmed, empty tokens are skipped, and duplicates collapse.
     	 */
     	private static Set<String> getSortedSet(String commaSeparatedValues)
        {
     		StringTokenizer st = new StringTokenizer(commaSeparatedValues,",");
     		Set<String> sortedSet = new TreeSet<>();
     		while(st.hasMoreTokens())
     		{
     			sortedSet.add(st.nextToken().trim());
     		}
     		return sortedSet;
     	}
     	
        /**
         * Order, spaces around entries and duplicates don't matter, e.g. "b, a" equals "a,b,a".
         */
        public static boolean isSameIPs(String oldClusterIPs ,String newClusterIPs )
     	{
     		Set<String> oldCluster = getSortedSet(oldClusterIPs);
     		Set<String> newCluster = getSortedSet(newClusterIPs);
     		return oldCluster.equals(newCluster);
        }

        /**
         * Returns true if atleast one of the ips in oldClusterURL matches with the newClusterURL
         * @param oldClusterUrl
         * @param newClusterUrl
         * @return true if the two cluster urls share at least one ip
         */
        public static boolean isSameCluster(String oldClusterUrl,String newClusterUrl)
        {
           // Copied because Arrays.asList is fixed-size and retainAll would throw. Entries are not
           // trimmed, so "a, b" and "a,b" share only "a".
           List<String> oldIps = new ArrayList<>(Arrays.asList(oldClusterUrl.split(",")));
           List<String> newIps = Arrays.asList(newClusterUrl.split(","));
           oldIps.retainAll(newIps);
           return !oldIps.isEmpty(); // Return true if atleast one of the ips in oldClusterURL matches with the newClusterURL
        }
        
        
        public static AdminClient getAdminClient(String url)
        {
           ClusterConnector connector = new ClusterConnector(url, getKafkaPort(url), Configurator.ZK_PORT);
           return AdminClient.getInstance(connector);
        }
        
    /**
     * Uses the secure transition port (default 9093) only when MQUrlManager.isSecure(hosts) is
     * false and transition is enabled. Otherwise it uses KAFKA_PORT.
     */
    public static int getKafkaPort(String hosts) {
		return !MQUrlManager.isSecure(hosts) && Configurator.secureTransitionEnabled() ?
				Configurator.getSecureTransitionPort() :
				Configurator.KAFKA_PORT;
	}
	    
    public static int getZkPort() {
		return Configurator.ZK_PORT;
	}
	    
    /**
     * Looks up setUrlGroupName(String) by reflection so this class still loads against a Request
     * that lacks it.
     */
    private static boolean checkNewMIApiEnabled() {
        try {
            Request.class.getDeclaredMethod(
                MI_NEW_API_METHOD_NAME,
                String.class
            );
            LOGGER.log(Level.INFO, "New MI API is enabled. Additional Consumer stats will be instrumented.");
            return true;
        } catch (NoSuchMethodException nse) {
            LOGGER.log(Level.INFO, "New MI API is not enabled. Use saslite version M21_734 or higher to enable improved Consumer stats.");
            return false;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to check if new MI API is available. Additional Consumer stats will not be instrumented.");
            return false;
        }
    }

    /**
     * <p>
     * Check whether the provided hosts are enabled with security.
     * </p>
     * @param hosts host url to check.
     * @param port port.
     * @return host security status
     *
     * @throws RuntimeException if unable to check the server's security status.
     */
    private static boolean isServerSecure(String hosts,int port){
        // Keyed by the whole hosts string, so a reordered list is a separate entry. A completed
        // handshake returns true without caching, so those hosts are probed again next time.
        if(HOSTS_SECURITY_STATUS.containsKey(hosts)){
            return HOSTS_SECURITY_STATUS.get(hosts);
        }
        List<String> ips = Arrays.asList(hosts.split(","));
        SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
        SSLSocket  socket = null;
        // Hosts are tried in order, and the first one that answers decides. Connection errors move
        // on to the next host. If none answers, a RuntimeException is thrown. The timeout is read
        // again on each attempt.
        for (String ip : ips) {
            InetSocketAddress serverAddress = new InetSocketAddress(ip,port);
            try {
                socket = (SSLSocket) factory.createSocket();
                socket.connect(serverAddress,Configurator.getInteger(SOCKET_TIMEOUT_IN_MS_KEY,DEFAULT_SOCKET_TIMEOUT_IN_MS));
                socket.startHandshake();
                return true;
            } catch (SSLHandshakeException sslEx){
                // A handshake ending in EOFException means the server closed the connection
                // without TLS, so the host counts as insecure. Any other handshake failure, such
                // as a certificate not in the default truststore, still means the server speaks
                // TLS, so it counts as secure.
                if(sslEx.getCause() instanceof EOFException){
                    HOSTS_SECURITY_STATUS.put(hosts,Boolean.FALSE);
                    return false;
                }
                HOSTS_SECURITY_STATUS.put(hosts,Boolean.TRUE);
                return true;
            }catch (Exception e){
                LOGGER.log(Level.WARNING,"Failed to connect with MQServer while checking the server's security status. Error message: ",e);
            }finally {
                // The socket variable is reused across attempts, so each one is closed here before
                // the next host.
                if(socket != null){
                    try{
                        socket.close();
                    }catch (Exception ex){
                        LOGGER.log(Level.FINE,"Error occurred while closing the socket.",ex);
                    }
                }
            }
        }
        throw new RuntimeException("MQServers are unreachable. Please contact Zorro team.");
    }

    /**
     * <p>
     * Performs a security pre-check to ensure that the MQClient's security settings are appropriate for connecting
     * to the specified Kafka servers.
     * </p>
     *
     * @param hosts The comma-separated list of Kafka host addresses to perform the security pre-check against.
     *
     * @throws RuntimeException if the client and server have mismatched security configurations (e.g., insecure client
     *                          trying to connect to secure    servers)
     */
    public static void securityPreCheck(String hosts){
        // On unless the key is set to false, and always skipped for AWS. A secure server makes
        // this throw, as the message states. Unreachable servers also throw, from isServerSecure.
        boolean securityCheckRequired = Configurator.getBoolean(SERVER_SECURITY_CHECK_KEY,Boolean.TRUE.toString());
        if(!Configurator.isAwsDeployment() && securityCheckRequired){
            if(isServerSecure(hosts,Configurator.getInteger(SECURE_CLUSTER_PORT_KEY,DEFAULT_SECURE_CLUSTER_PORT))){
                throw new RuntimeException("Failed to connect with MQServer due to missing secure properties in MQClient. An insecure MQClient must not connect to a secure MQServer.");
            }
        }
    }
    
    public static boolean isNewMIApiEnabled(){
        return NEW_MI_STATS_ENABLED;
    }
}
