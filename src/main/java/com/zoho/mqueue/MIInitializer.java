/*
 * Starts instrumentation for a domain from instrument-configuration.xml in the user's home
 * directory. It also forwards metric values to Stats, stamped with the current time, either as a
 * metered value or as an increment.
 */
package com.zoho.mqueue;

import com.zoho.instrument.InstrumentInitiator;
import com.zoho.instrument.Stats;

import java.util.logging.Level;
import java.util.logging.Logger;

class MIInitializer {
	
	private static final Logger LOGGER = Logger.getLogger(MIInitializer.class.getName());
	
	static void initialize(String domain){
		
		try {
			
			LOGGER.log(Level.INFO, String.format("Location:: %s", System.getProperty("user.home"))); 
			String fileName = System.getProperty("user.home") + "/instrument-configuration.xml";
			LOGGER.log(Level.INFO, String.format("Initializing from file %s", fileName)); 
			// The port set as a system property here matches the port passed to
			// InstrumentInitiator.initialize below.
			System.setProperty("com.zoho.instrument.client.port", "8080");
			LOGGER.log(Level.INFO, String.format("MI Domain - %s", domain));
			InstrumentInitiator.initialize(domain, "8080", fileName , true);
			LOGGER.log(Level.INFO, "MI initialized....");
			
		}catch(Exception e) {
			// The failure is logged without its exception and then swallowed, so the Configurator
			// static block that calls this still completes.
			LOGGER.log(Level.SEVERE, "Error occured while initializing MI");
		}
	}
	
	static void sendForAvg(String param, long value) {
		Stats.meter(Stats.Scope.GLOBAL, param, System.currentTimeMillis(), value);
	}

	static void sendForTotal(String param, long value) {
		Stats.increment(param, System.currentTimeMillis(), value);
	}
}
