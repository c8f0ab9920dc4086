/*
 * Each gated method checks ProducerCircuitManager.isFeatureEnabled() on every call, so switching
 * the feature takes effect at once. While it is disabled, every request is permitted and outcomes
 * are discarded.
 */
package com.zoho.mqueue.producer;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;

import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Represents the circuit breaker mechanism for producer requests.
 * This class manages the state and operations of a circuit breaker for a specific Kafka producer pool.
 * </p>
 *
 */
final class ProducerRequestCircuit {

    private final CircuitBreaker circuitBreaker;

    /**
     * Leaves the breaker null, so this instance works only while the feature is disabled; the name
     * and state getters need the breaker-backed constructor.
     */
    ProducerRequestCircuit() {
        this.circuitBreaker = null;
    }

    ProducerRequestCircuit(CircuitBreaker circuitBreaker) {
        this.circuitBreaker = circuitBreaker;
    }

    boolean tryAcquirePermission() {
        if(!ProducerCircuitManager.isFeatureEnabled()) {
            return Boolean.TRUE;
        }
        return circuitBreaker.tryAcquirePermission();
    }

    /**
     * Each granted permission should end in exactly one onSuccess, onError or releasePermission;
     * the duration feeds the breaker's slow-call accounting.
     */
    void onSuccess(long duration, TimeUnit durationUnit) {
        if(!ProducerCircuitManager.isFeatureEnabled()) {
            return;
        }
        circuitBreaker.onSuccess(duration, durationUnit);
    }

    void onError(long duration, TimeUnit durationUnit, Throwable throwable) {
        if(!ProducerCircuitManager.isFeatureEnabled()) {
            return;
        }
        circuitBreaker.onError(duration, durationUnit, throwable);
    }

    void releasePermission() {
        if(!ProducerCircuitManager.isFeatureEnabled()) {
            return;
        }
        circuitBreaker.releasePermission();
    }

    String getBreakerName() {
        return circuitBreaker.getName();
    }

    CircuitBreaker.State getBreakerState() {
        return circuitBreaker.getState();
    }

    CircuitBreaker getCircuitBreaker() {
        return circuitBreaker;
    }

}
