/*
 * Keeps one resilience4j circuit breaker per producer cluster URL in a shared static registry and
 * hands producers a ProducerRequestCircuit wrapping it. The static initializer builds the
 * registry; if the library classes are missing or setup throws, featureEnabled stays false,
 * getInstance falls back to the no-argument circuit, and both update methods return at once.
 * getInstance creates or reuses a breaker under INSTANCE_LOCK. Reloaded properties arrive through
 * updateCircuitState, which enables or disables a breaker, and updateCircuitConfigs, which
 * rebuilds a registry entry. Every threshold is read from Configurator at the moment a config is
 * built.
 */
package com.zoho.mqueue.producer;

import com.zoho.mqueue.Configurator;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.kafka.common.errors.NetworkException;
import org.apache.kafka.common.errors.NotLeaderOrFollowerException;
import org.apache.kafka.common.errors.TimeoutException;

class ProducerCircuitManager {
    private static final Logger LOGGER = Logger.getLogger(ProducerCircuitManager.class.getName());
    /**
     * constructConfigInfo fills these placeholders in order: window type, window size, minimum
     * calls, failure threshold, open wait, half-open permits.
     */
    private static final String CIRCUIT_CONFIG_FORMAT = "slidingWindowType: %s, slidingWindowSize: %s secs, minimumNoOfCalls: %s, failureRateThreshold: %s, waitDurationInOpen: %s ms, permittedNoOfCallsInHalfOpen: %s";

    /**
     * With the time-based window set in getCircuitConfig, this count is in seconds, so by default
     * the failure rate covers calls from the last 10 seconds.
     */
    final private static String PRODUCER_CIRCUIT_SLIDING_WINDOW_SECS = "mqueue.producer.circuit.sliding.window.secs";
    final private static int DEFAULT_PRODUCER_CIRCUIT_SLIDING_WINDOW_SECS = 10;
    final private static String PRODUCER_CIRCUIT_FAILURE_RATE_THRESHOLD = "mqueue.producer.circuit.failure.rate.threshold";
    /**
     * A percentage; with defaults, 10 calls in the window with 5 of them timing out give 50%,
     * which reaches the threshold and opens the circuit.
     */
    final private static int DEFAULT_PRODUCER_CIRCUIT_FAILURE_RATE_THRESHOLD = 50;
    final private static String PRODUCER_CIRCUIT_MIN_CALLS = "mqueue.producer.circuit.min.calls";
    /**
     * Below this many calls in the window no failure rate is computed, so by default 9 failures
     * out of 9 calls leave the circuit closed.
     */
    final private static int DEFAULT_PRODUCER_CIRCUIT_MIN_CALLS = 10;
    final private static String PRODUCER_CIRCUIT_OPEN_WAIT_DURATION_MS = "mqueue.producer.circuit.open.wait.duration.ms";
    /**
     * How long an open circuit rejects calls before moving to half-open, 30 seconds by default.
     */
    final private static int DEFAULT_PRODUCER_CIRCUIT_OPEN_WAIT_DURATION_MS = 30000;
    final private static String PRODUCER_CIRCUIT_HALFOPEN_PERMIT_CALLS = "mqueue.producer.circuit.halfopen.permit.calls";
    /**
     * Trial calls let through while half-open; their failure rate decides whether the circuit
     * closes again or reopens.
     */
    final private static int DEFAULT_PRODUCER_CIRCUIT_HALFOPEN_PERMIT_CALLS = 10;
    final static String PRODUCER_CIRCUIT_ENABLED = "mqueue.producer.circuit.enabled";
    /**
     * With this default, getInstance disables circuits unless the enabled property is set to true.
     */
    private static final boolean DEFAULT_PRODUCER_CIRCUIT_ENABLED = Boolean.FALSE;

    /**
     * The keys isConfigUpdateRequired understands; MessageProducer also uses this list to register
     * for reloads and route them to updateCircuitConfigs.
     */
    final static List<String> PRODUCER_CIRCUIT_CONFIGS = Arrays.asList(PRODUCER_CIRCUIT_SLIDING_WINDOW_SECS, PRODUCER_CIRCUIT_FAILURE_RATE_THRESHOLD, 
        PRODUCER_CIRCUIT_MIN_CALLS, PRODUCER_CIRCUIT_OPEN_WAIT_DURATION_MS, PRODUCER_CIRCUIT_HALFOPEN_PERMIT_CALLS);

    /**
     * Guards the find-then-create step in getInstance; the update methods lock on the individual
     * breaker instead.
     */
    private static final Object INSTANCE_LOCK = new Object();

    /**
     * Set once by initializeRegistry and left null when setup fails, which is why each use sits
     * behind a featureEnabled check.
     */
    private static CircuitBreakerRegistry registry;
    private static boolean featureEnabled;
    /**
     * Holds the text of whichever error stopped initialization; MessageProducer reports it when
     * enabling the circuit is refused.
     */
    private static String noClassFoundExceptionMsg;

    static {
        initializeRegistry();
    }

    private static void initializeRegistry() {
        try {
            // Building the config and registry are the first uses of resilience4j classes, so a
            // missing library surfaces here as NoClassDefFoundError.
            registry = CircuitBreakerRegistry.of(getCircuitConfig());
            featureEnabled = Boolean.TRUE;
        } catch (NoClassDefFoundError ncdfe) {
            featureEnabled = Boolean.FALSE;
            noClassFoundExceptionMsg = ncdfe.toString();
            if (isProducerCircuitEnabled()) LOGGER.log(Level.WARNING, "Dependency library not found, disabled Producer Circuit functionality to prevent breakages. Error: {0}", noClassFoundExceptionMsg);
        } catch (Exception e) {
            featureEnabled = Boolean.FALSE;
            noClassFoundExceptionMsg = e.toString();
            LOGGER.log(Level.WARNING, "Exception occurred while initializing circuit registry, disabled Producer Circuit functionality. Exception: {0}", noClassFoundExceptionMsg);
        }
    }

    
    /**
     * Check producer hosts and create if not present in registry, else return existing
     * @param clusterUrl    Hosts to get
     * @return The circuit for the given cluster
     */
    static ProducerRequestCircuit getInstance(String clusterUrl) {
        // Without the registry the caller still receives a ProducerRequestCircuit, built with its
        // no-argument constructor.
        if (!featureEnabled) return new ProducerRequestCircuit();
        
        CircuitBreaker circuitBreaker;
        // Only one thread will be allowed to access the registry to create the circuit preventing conflict between threads
        synchronized (INSTANCE_LOCK) {
            // Find and create run under one lock, so two producers on the same cluster cannot both
            // see the entry missing and both attach event listeners.
            if (registry.find(clusterUrl).isEmpty()) {
                circuitBreaker = registry.circuitBreaker(clusterUrl, getCircuitConfig());
                registerCircuitEvents(circuitBreaker);
                LOGGER.log(Level.INFO, "Initialized Producer Circuit for cluster: {0}. Initial configs:[ {1} ]", new Object[]{clusterUrl, constructConfigInfo(circuitBreaker.getCircuitBreakerConfig())});
            } else {
                // The breaker is shared by every producer pointing at this cluster URL, so its
                // state and counts are shared too.
                circuitBreaker = registry.circuitBreaker(clusterUrl);
            }

            // Disable the circuit if circuit feature is not enabled
            if (!isProducerCircuitEnabled() && circuitBreaker.getState() != CircuitBreaker.State.DISABLED) {
                // A reused breaker is also disabled here once the property is off; re-enabling
                // happens only through updateCircuitState.
                circuitBreaker.transitionToDisabledState();
                LOGGER.log(Level.INFO, "Producer Circuit is disabled, changed state to {0} for circuit {1}", new Object[]{circuitBreaker.getState(), circuitBreaker.getName()});
            }
        }
        
        // Each call returns a new wrapper, but wrappers for the same URL hold the breaker taken
        // from the registry.
        return new ProducerRequestCircuit(circuitBreaker);
    }

    /**
     * Reads all five settings afresh on each call, so an entry rebuilt after a reload picks up
     * every current value, not just the changed key.
     */
    private static CircuitBreakerConfig getCircuitConfig() {
        int slidingWindowSecs = Configurator.getInteger(PRODUCER_CIRCUIT_SLIDING_WINDOW_SECS, DEFAULT_PRODUCER_CIRCUIT_SLIDING_WINDOW_SECS);
        int failureRateThreshold = Configurator.getInteger(PRODUCER_CIRCUIT_FAILURE_RATE_THRESHOLD, DEFAULT_PRODUCER_CIRCUIT_FAILURE_RATE_THRESHOLD);
        int minimumNoOfCalls = Configurator.getInteger(PRODUCER_CIRCUIT_MIN_CALLS, DEFAULT_PRODUCER_CIRCUIT_MIN_CALLS);
        int waitDurationInOpenMs = Configurator.getInteger(PRODUCER_CIRCUIT_OPEN_WAIT_DURATION_MS, DEFAULT_PRODUCER_CIRCUIT_OPEN_WAIT_DURATION_MS);
        int permittedNoOfCallsInHalfOpen = Configurator.getInteger(PRODUCER_CIRCUIT_HALFOPEN_PERMIT_CALLS, DEFAULT_PRODUCER_CIRCUIT_HALFOPEN_PERMIT_CALLS);
        CircuitBreakerConfig.Builder builder = CircuitBreakerConfig.custom();
        builder.slidingWindowType(CircuitBreakerConfig.SlidingWindowType.TIME_BASED);
        builder.slidingWindowSize(slidingWindowSecs);
        builder.failureRateThreshold(failureRateThreshold);
        builder.minimumNumberOfCalls(minimumNoOfCalls);
        builder.waitDurationInOpenState(Duration.of(waitDurationInOpenMs, ChronoUnit.MILLIS));
        builder.permittedNumberOfCallsInHalfOpenState(permittedNoOfCallsInHalfOpen);
       
        // Only Kafka timeouts and network errors count as failures; once a record list is set,
        // resilience4j counts other exceptions as successes unless they are ignored.
        builder.recordExceptions(TimeoutException.class, NetworkException.class);
        // A leadership change error counts as neither success nor failure, so it does not move the
        // failure rate.
        builder.ignoreExceptions(NotLeaderOrFollowerException.class);
        return builder.build();    
    }

    /**
     * The listeners only log, and they attach to one breaker instance, so this is called right
     * after each breaker is created.
     */
    private static void registerCircuitEvents(CircuitBreaker circuitBreaker) {
        CircuitBreaker.EventPublisher publisher = circuitBreaker.getEventPublisher();
        publisher.onStateTransition(event -> {
            CircuitBreaker.StateTransition transition = event.getStateTransition();
            LOGGER.log(Level.INFO, "Producer Circuit {0} changed state from {1} to {2}", new Object[]{event.getCircuitBreakerName(), transition.getFromState(), transition.getToState()});
        });
        // The threshold is read from the breaker's own config, so after a rebuild the logged value
        // matches the new circuit.
        publisher.onFailureRateExceeded(event -> LOGGER.log(Level.INFO, "Producer Circuit {0} failure rate:{1} exceeded failure threshold:{2}", new Object[]{event.getCircuitBreakerName(), event.getFailureRate(), circuitBreaker.getCircuitBreakerConfig().getFailureRateThreshold()}));
        publisher.onReset(event -> LOGGER.log(Level.INFO, "Producer Circuit {0} has been reset", new Object[]{event.getCircuitBreakerName()}));
    }

    private static String constructConfigInfo(CircuitBreakerConfig config) {
        // The open wait is stored as an interval function; applying it to attempt 1 yields the
        // fixed duration, 30000 ms with defaults.
        return String.format(CIRCUIT_CONFIG_FORMAT, config.getSlidingWindowType(), config.getSlidingWindowSize(), config.getMinimumNumberOfCalls(),
                config.getFailureRateThreshold(), config.getWaitIntervalFunctionInOpenState().apply(1), config.getPermittedNumberOfCallsInHalfOpenState());
    }

    /**
     * Indicates whether the circuit registry could be initialized
     * @return true if the circuit feature is available
     */
    static boolean isFeatureEnabled() {
        return featureEnabled;
    }

    static void updateCircuitState(ProducerRequestCircuit producerCircuit, boolean reloadedValue) {
        // Without the registry there is no breaker to change, so a toggle does nothing.
        if (!featureEnabled) return;

        CircuitBreaker circuitBreaker = producerCircuit.getCircuitBreaker();
        // Locking on the breaker serializes toggles and config rebuilds for the same circuit,
        // while getInstance locks on INSTANCE_LOCK instead.
        synchronized (circuitBreaker) {
            if (reloadedValue) {
                enableCircuit(circuitBreaker);
            } else {
                disableCircuit(circuitBreaker);
            }
        }
    }

    static void enableCircuit(CircuitBreaker circuitBreaker) {
        // Only a disabled breaker is touched, so enabling a closed or open circuit keeps its state
        // and counts.
        if (circuitBreaker.getState() != CircuitBreaker.State.DISABLED) return;

        // Reset drops whatever counts were held before; the explicit transition then leaves the
        // breaker closed.
        circuitBreaker.reset();
        circuitBreaker.transitionToClosedState();
        LOGGER.log(Level.INFO, "Successfully enabled Producer Circuit for cluster: {0}", circuitBreaker.getName());
    }

    static void disableCircuit(CircuitBreaker circuitBreaker) {
        // Disabling an already disabled breaker does nothing.
        if (circuitBreaker.getState() == CircuitBreaker.State.DISABLED) return;

        // Reset the state and counters before disabling.
        circuitBreaker.reset();
        circuitBreaker.transitionToDisabledState();
        LOGGER.log(Level.INFO, "Successfully disabled Producer Circuit for cluster: {0}", circuitBreaker.getName());
    }

    /**
     * Update the configurations of existing circuit in the registry as per the reloaded value.
     * 
     * @param producerRequestCircuit    circuit of the producer instance 
     * @param key   key of the changed property
     * @param reloadedValue New value of the property
     */
    static void updateCircuitConfigs(ProducerRequestCircuit producerRequestCircuit, String key, String reloadedValue) {
        if (!featureEnabled) return;

        CircuitBreaker currentCircuit = producerRequestCircuit.getCircuitBreaker();
        synchronized (currentCircuit) {
            String clusterUrl = producerRequestCircuit.getBreakerName();
            // The stored config comes from the registry entry for this URL, so after an earlier
            // rebuild the comparison uses the newest settings.
            CircuitBreakerConfig circuitRegistryConfig = registry.circuitBreaker(clusterUrl).getCircuitBreakerConfig();
            // A reload that repeats the current value, or is not a valid number, leaves the
            // breaker untouched.
            if (isConfigUpdateRequired(circuitRegistryConfig, key, reloadedValue)) {
                // Replace the registry entry with a circuit built from the current configs
                registry.remove(clusterUrl);
                // The new breaker starts with fresh listeners and empty counts, and later
                // getInstance calls for this URL receive it.
                CircuitBreaker updatedCircuit = registry.circuitBreaker(clusterUrl, getCircuitConfig());
                registerCircuitEvents(updatedCircuit);
                LOGGER.log(Level.INFO, "Updated config for circuit {0}. Key: {1}, New Value: {2}", new Object[]{producerRequestCircuit.getBreakerName(), key, reloadedValue});
            }
        }
    }

    /**
     * Compares only the changed key against the stored config; a stored window of 10 and a reload
     * of "10" return false, while "20" returns true.
     */
    private static boolean isConfigUpdateRequired(CircuitBreakerConfig config, String key, String reloadedValue) {
        try {
            switch(key) {
                case PRODUCER_CIRCUIT_SLIDING_WINDOW_SECS:
                    return config.getSlidingWindowSize() != Integer.parseInt(reloadedValue);
                case PRODUCER_CIRCUIT_FAILURE_RATE_THRESHOLD:
                    // Parsed as a float to match how the threshold is stored, so "50.0" equals a
                    // stored 50 and causes no rebuild.
                    return Float.compare(config.getFailureRateThreshold(), Float.parseFloat(reloadedValue)) != 0;
                case PRODUCER_CIRCUIT_MIN_CALLS:
                    return config.getMinimumNumberOfCalls() != Integer.parseInt(reloadedValue);
                case PRODUCER_CIRCUIT_OPEN_WAIT_DURATION_MS:
                    // Uses the same attempt-1 lookup as constructConfigInfo, so "30000" matches
                    // the default and "15000" does not.
                    long currentWaitMs = config.getWaitIntervalFunctionInOpenState().apply(1);
                    return currentWaitMs != Long.parseLong(reloadedValue);
                case PRODUCER_CIRCUIT_HALFOPEN_PERMIT_CALLS:
                    return config.getPermittedNumberOfCallsInHalfOpenState() != Integer.parseInt(reloadedValue);
                // Keys outside the five never trigger a rebuild.
                default:
                    LOGGER.log(Level.WARNING, "Unknown circuit config key: {0}", key);
                    return Boolean.FALSE;
            }
        } catch (NumberFormatException e) {
            // A malformed number such as "abc" is logged and treated as no change, so the breaker
            // keeps its old settings.
            LOGGER.log(Level.WARNING, "Invalid numeric value for {0}: {1}", new Object[]{key, reloadedValue});
            return Boolean.FALSE;
        }
    }

    static boolean isProducerCircuitEnabled() {
        // Read on every call rather than cached, so getInstance and initializeRegistry see the
        // current property value.
        return Configurator.getBoolean(PRODUCER_CIRCUIT_ENABLED, Boolean.toString(DEFAULT_PRODUCER_CIRCUIT_ENABLED));
    }

    static String getNoClassFoundExceptionMsg() {
        // Null unless initialization failed.
        return noClassFoundExceptionMsg;
    }
}
