package org.lanvaren.resilience;

import io.github.resilience4j.bulkhead.Bulkhead;
import io.github.resilience4j.bulkhead.BulkheadRegistry;
import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.circuitbreaker.event.CircuitBreakerOnStateTransitionEvent;
import io.github.resilience4j.core.registry.EntryAddedEvent;
import io.github.resilience4j.core.registry.EntryReplacedEvent;
import io.github.resilience4j.timelimiter.TimeLimiter;
import io.github.resilience4j.timelimiter.TimeLimiterRegistry;

import org.lanvaren.plugin.host.CoreEvents;

/**
 * Holds the resilience4j registries and hands out a breaker / bulkhead / time limiter for a
 * command's config. The registries are get-or-create by command key, so the same key yields the
 * same instance.
 */
public class FcResilienceRegistry {

    private static final CircuitBreakerRegistry CIRCUIT_BREAKERS = CircuitBreakerRegistry.ofDefaults();
    private static final BulkheadRegistry BULKHEADS = BulkheadRegistry.ofDefaults();
    private static final TimeLimiterRegistry TIME_LIMITERS = TimeLimiterRegistry.ofDefaults();

    static {
        //every breaker added to or replaced in the registry reports its state transitions to CoreEvents
        CIRCUIT_BREAKERS.getEventPublisher().onEntryAdded((EntryAddedEvent<CircuitBreaker> e) -> observe(e.getAddedEntry()));
        // Without this listener, a breaker that replaces an existing entry would report no
        // transitions.
        CIRCUIT_BREAKERS.getEventPublisher().onEntryReplaced((EntryReplacedEvent<CircuitBreaker> e) -> observe(e.getNewEntry()));
    }

    private static void observe(CircuitBreaker cb) {
        // Registered on the breaker instance itself. A removed breaker that callers still hold
        // keeps reporting through this listener.
        cb.getEventPublisher().onStateTransition((CircuitBreakerOnStateTransitionEvent e) -> {
            try {
                CoreEvents.circuitStateChanged(e.getCircuitBreakerName(), e.getStateTransition().getFromState().name(),
                        e.getStateTransition().getToState().name(), cb.getMetrics().getFailureRate());
            } catch (RuntimeException ignored) {
                //an observer must not be able to break the breaker it is watching
            }
        });
    }

    private FcResilienceRegistry() { }

    public static CircuitBreaker circuitBreaker(FcCommandConfig fcCommandConfig) {
        // The registries are get-or-create: if the key already exists, the existing instance is
        // returned and the config passed here is ignored. A changed config only takes effect after
        // invalidateAll().
        return CIRCUIT_BREAKERS.circuitBreaker(fcCommandConfig.getCommandKey(), fcCommandConfig.circuitBreakerConfig());
    }

    public static Bulkhead bulkhead(FcCommandConfig fcCommandConfig) {
        return BULKHEADS.bulkhead(fcCommandConfig.getCommandKey(), fcCommandConfig.bulkheadConfig());
    }

    public static TimeLimiter timeLimiter(FcCommandConfig fcCommandConfig) {
        return TIME_LIMITERS.timeLimiter(fcCommandConfig.getCommandKey(), fcCommandConfig.timeLimiterConfig());
    }

    public static CircuitBreakerRegistry circuitBreakerRegistry() {
        return CIRCUIT_BREAKERS;
    }

    public static BulkheadRegistry bulkheadRegistry() {
        return BULKHEADS;
    }

    public static TimeLimiterRegistry timeLimiterRegistry() {
        return TIME_LIMITERS;
    }

    /** Existing breaker for a command key, or null if there is none. */
    public static CircuitBreaker existingCircuitBreaker(String commandKey) {
        // find() only looks up and never creates, unlike circuitBreaker().
        return CIRCUIT_BREAKERS.find(commandKey).orElse(null);
    }

    /**
     * Drops every breaker / bulkhead / time limiter. Called by FcResilienceReload.
     *
     * The registries themselves are kept and the entries removed from them. State the dropped
     * instances accumulated is gone: the next lookup creates a fresh instance, so an open circuit
     * is closed again.
     */
    public static void invalidateAll() {
        reset();
    }

    /** Drop all instances. */
    static void reset() {
        // Removal only affects later lookups. Instances that callers already hold keep working
        // with their old state and config.
        for (CircuitBreaker cb : CIRCUIT_BREAKERS.getAllCircuitBreakers()) {
            CIRCUIT_BREAKERS.remove(cb.getName());
        }
        for (Bulkhead b : BULKHEADS.getAllBulkheads()) {
            BULKHEADS.remove(b.getName());
        }
        for (TimeLimiter tl : TIME_LIMITERS.getAllTimeLimiters()) {
            TIME_LIMITERS.remove(tl.getName());
        }
    }
}
