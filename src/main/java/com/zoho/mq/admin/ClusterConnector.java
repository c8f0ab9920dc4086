package com.zoho.mq.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class ClusterConnector {
	private final int kafkaPort;
	private final int zkPort;
	
	private List<String> ips;
	private String kafkaUrl = null;
	private String zkUrl = null;
	private String commaSeparatedIps = null;

	/**
	 * @param ips ip addresses(in any order)
	 * */
	public ClusterConnector(List<String> ips, int kafkaPort, int zkPort) {
		this.kafkaPort = kafkaPort;
		this.zkPort = zkPort;
		// Copied so sorting never touches the caller's list.
		this.ips = new ArrayList<>(ips);
		sortIps();
		loadVariables();
	}
	
	/**
	 * @param ips Comma separated ip addresses(in any order)
	 * */
	public ClusterConnector(String ips, int kafkaPort, int zkPort) {
		// Entries are trimmed, so "a, b" gives "a" and "b".
		this(Arrays.stream(ips.split(",")).map(String::trim).collect(Collectors.toList()), kafkaPort, zkPort); //No I18N
	}
	
	private void sortIps() {
		//sort using hostname
		if(!isIpFormat(ips)) {
			Collections.sort(ips);
			return;
		}

		//sort using ip address when ips are available
		ips = ips.stream().distinct().collect(Collectors.toList());
		Collections.sort(ips, new Comparator<String>() {
			@Override
			public int compare(String ip1, String ip2) {
				int[] ip1Oct = Arrays.stream(ip1.split("\\.")).mapToInt(Integer::parseInt).toArray(); //No I18N
				int[] ip2Oct = Arrays.stream(ip2.split("\\.")).mapToInt(Integer::parseInt).toArray(); //No I18N
					
				int result;
				for(int i=0; i<ip1Oct.length; i++) {
					result = Integer.compare(ip1Oct[i], ip2Oct[i]);
					if(result != 0) {
						return result;
					}
				}
				return 0;
			}
		});
		ips = Collections.unmodifiableList(ips);
	}
	
	private void loadVariables() {
		zkUrl = ips.stream().map(ip -> ip+":"+zkPort).collect(Collectors.joining(",")); //No I18N
		kafkaUrl = ips.stream().map(ip -> ip+":"+kafkaPort).collect(Collectors.joining(",")); //No I18N
		commaSeparatedIps = String.join(",", ips); //No I18N
	}
	
	public String getKafkaUrl() {
		return kafkaUrl;
	}
	
      
	public String getZkUrl() {
		return zkUrl;
	}

	public List<String> getIps() {
		return ips;
	}

	public String getCommaSeparatedIps() {
		return commaSeparatedIps;
	}
	
	public int getKafkaPort() {
		return kafkaPort;
	}

	public int getZkPort() {
		return zkPort;
	}

	private boolean isIpFormat(List<String> ips) {
		// Throws IndexOutOfBoundsException on an empty list.
		return ips.get(0).matches("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$"); //No I18N
	}
}
