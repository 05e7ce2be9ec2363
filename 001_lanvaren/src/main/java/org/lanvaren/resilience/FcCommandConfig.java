package org.lanvaren.resilience;

import io.github.resilience4j.bulkhead.BulkheadConfig;
import io.github.resilience4j.bulkhead.BulkheadFullException;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.timelimiter.TimeLimiterConfig;

import java.time.Duration;
import java.util.concurrent.RejectedExecutionException;

/**
 * Resolved configuration for one {@link FcCommand}: a flat, read-only view over the command's
 * isolation, timeout, and circuit-breaker settings, obtained from
 * {@link FcResilienceConfig#forCommand(String, String)}.
 */
public class FcCommandConfig {

    /** How the command is isolated from the caller/server thread. */
    public enum Isolation {
        /** Run the action on a thread from the command's thread pool with a deadline. */
        THREAD,
        /** Run the action on the caller thread, guarded by a bulkhead; no deadline is enforced. */
        SEMAPHORE
    }

    private final String commandKey;
    private final Isolation isolation;

    private final int timeoutMs;              // thread-mode deadline
    private final boolean interruptOnTimeout; // thread-mode cancel-on-timeout
    private final int semaphoreMaxConcurrentRequests; // bulkhead width for the main action
    // Fallback-semaphore width.
    private final int fallbackSemaphoreMaxConcurrentRequests;

    private final int errorThresholdPercentage; // failure-rate threshold
    private final int requestVolumeThreshold;   // min calls in the window before evaluation
    private final int sleepWindowMs;            // open-state duration before a probe
    private final int rollingStatsMs;           // rolling (sliding-window) duration

    private final String threadPoolKey;

    /**
     * Package-private, so instances come from this package. Values are stored as given, with no
     * range checks.
     */
    FcCommandConfig(String commandKey, Isolation isolation, int timeoutMs, boolean interruptOnTimeout,
                    int semaphoreMaxConcurrentRequests, int fallbackSemaphoreMaxConcurrentRequests,
                    int errorThresholdPercentage, int requestVolumeThreshold,
                    int sleepWindowMs, int rollingStatsMs, String threadPoolKey) {
        this.commandKey = commandKey;
        this.isolation = isolation;
        this.timeoutMs = timeoutMs;
        this.interruptOnTimeout = interruptOnTimeout;
        this.semaphoreMaxConcurrentRequests = semaphoreMaxConcurrentRequests;
        this.fallbackSemaphoreMaxConcurrentRequests = fallbackSemaphoreMaxConcurrentRequests;
        this.errorThresholdPercentage = errorThresholdPercentage;
        this.requestVolumeThreshold = requestVolumeThreshold;
        this.sleepWindowMs = sleepWindowMs;
        this.rollingStatsMs = rollingStatsMs;
        this.threadPoolKey = threadPoolKey;
    }

    public String getCommandKey() {
        return commandKey;
    }

    public Isolation getIsolation() {
        return isolation;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public boolean isInterruptOnTimeout() {
        return interruptOnTimeout;
    }

    public int getSemaphoreMaxConcurrentRequests() {
        return semaphoreMaxConcurrentRequests;
    }

    public int getErrorThresholdPercentage() {
        return errorThresholdPercentage;
    }

    public int getRequestVolumeThreshold() {
        return requestVolumeThreshold;
    }

    public int getSleepWindowMs() {
        return sleepWindowMs;
    }

    public int getRollingStatsMs() {
        return rollingStatsMs;
    }

    public String getThreadPoolKey() {
        return threadPoolKey;
    }

    /** Fallback-semaphore width. */
    public int getFallbackSemaphoreMaxConcurrentRequests() {
        return fallbackSemaphoreMaxConcurrentRequests;
    }

    // ---------------- per-instance resilience4j config factories ----------------

    /**
     * Circuit-breaker config:
     * <ul>
     *   <li>time-based sliding window of the rolling-stats duration in seconds (at least 1)</li>
     *   <li>{@code failureRateThreshold} = {@code errorThresholdPercentage}</li>
     *   <li>{@code minimumNumberOfCalls} = the request-volume floor</li>
     *   <li>{@code waitDurationInOpenState} = sleep window; automatic transition to HALF_OPEN off, one
     *       probe call in HALF_OPEN</li>
     *   <li>client-error and semaphore/thread-pool-rejection exceptions are <em>ignored</em></li>
     * </ul>
     */
    public CircuitBreakerConfig circuitBreakerConfig() {
        return CircuitBreakerConfig.custom()
                .failureRateThreshold(errorThresholdPercentage)
                .minimumNumberOfCalls(requestVolumeThreshold)
                .slidingWindowType(CircuitBreakerConfig.SlidingWindowType.TIME_BASED)
                .slidingWindowSize(Math.max(1, rollingStatsMs / 1000))
                .waitDurationInOpenState(Duration.ofMillis(sleepWindowMs))
                .permittedNumberOfCallsInHalfOpenState(1) // single probe
                .automaticTransitionFromOpenToHalfOpenEnabled(false)
                .ignoreExceptions(FcBadRequestException.class, BulkheadFullException.class,
                        RejectedExecutionException.class)
                .build();
    }

    /**
     * Thread-mode deadline; the running future is cancelled on timeout only when
     * {@code interruptOnTimeout} is set.
     */
    public TimeLimiterConfig timeLimiterConfig() {
        return TimeLimiterConfig.custom()
                .timeoutDuration(Duration.ofMillis(timeoutMs))
                .cancelRunningFuture(interruptOnTimeout)
                .build();
    }

    /**
     * Bounded and non-queueing: {@code maxWaitDuration=0} means a call over the concurrency limit fails
     * fast.
     */
    public BulkheadConfig bulkheadConfig() {
        return BulkheadConfig.custom()
                .maxConcurrentCalls(semaphoreMaxConcurrentRequests)
                .maxWaitDuration(Duration.ZERO)
                .build();
    }
}
