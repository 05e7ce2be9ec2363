package org.lanvaren.resilience;

import io.github.resilience4j.bulkhead.Bulkhead;
import io.github.resilience4j.bulkhead.BulkheadFullException;
import io.github.resilience4j.circuitbreaker.CallNotPermittedException;
import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.timelimiter.TimeLimiter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.lanvaren.core.LanvaRenException;
import org.lanvaren.core.RequestContext;
import org.lanvaren.plugin.host.CoreEvents;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for a resilient operation. Subclass it, implement {@link #run()} and {@link #getFallback()},
 * then call {@link #execute()}.
 *
 * <p>Runs the operation isolated on a thread pool or on the caller thread behind a bulkhead, guarded by a
 * circuit breaker, and keeps a per-execution {@link #getExecutionEvents() event trace}.
 */
public abstract class FcCommand<T> {

    private static final Logger logger = LoggerFactory.getLogger(FcCommand.class);

    private final String groupKey;
    private final String commandKey;
    private final String threadPoolKey;
    private final FcCommandConfig config;
    private final FcCommandMetrics metrics;

    /**
     * The longest trace one execution records is three events: the failure kind, FALLBACK_FAILURE
     * and EXCEPTION_THROWN.
     */
    private final List<FcEventType> executionEvents = new ArrayList<>(4);
    /**
     * Volatile so a thread other than the executing one sees the latest value through the getter.
     */
    private volatile Throwable failedExecutionException = null;

    public static class Setter {
        private String groupKey;
        private String commandKey;
        private String threadPoolKey;

        /**
         * With a private constructor, withGroupKey is the only way to start a Setter, so every
         * Setter begins with a group key supplied.
         */
        private Setter() {
        }

        public static Setter withGroupKey(String groupKey) {
            Setter setter = new Setter();
            setter.groupKey = groupKey;
            return setter;
        }

        public Setter andCommandKey(String commandKey) {
            this.commandKey = commandKey;
            return this;
        }

        public Setter andThreadPoolKey(String threadPoolKey) {
            this.threadPoolKey = threadPoolKey;
            return this;
        }
    }

    protected FcCommand(Setter setter) {
        if (null == setter || null == setter.groupKey || null == setter.commandKey) {
            throw new IllegalArgumentException("FcCommand needs both a group key and a command key");
        }
        this.groupKey = setter.groupKey;
        this.commandKey = setter.commandKey;
        // The setter's thread-pool key is passed here as given, possibly null. The defaulting on
        // the next line only picks the pool this command submits to.
        this.config = FcResilienceConfig.getInstance().forCommand(setter.commandKey, setter.threadPoolKey);
        // Without an explicit thread-pool key the command key names the pool.
        this.threadPoolKey = null != setter.threadPoolKey ? setter.threadPoolKey : setter.commandKey;
        this.metrics = FcCommandMetrics.getInstance(setter.commandKey, setter.groupKey, config.getRollingStatsMs());
    }

    /** The protected operation; may throw or return null. */
    protected abstract T run() throws Exception;

    /**
     * Degraded response used when {@link #run()} fails, times out, or is short-circuited. Runs on the
     * caller's thread. The default throws {@link NoFallbackAvailable}, which {@link #execute()} turns
     * into a {@link FcCommandException}.
     */
    protected T getFallback() {
        throw new NoFallbackAvailable();
    }

    /** The request being served, for the events the command fires; {@code null} when not in one. */
    protected RequestContext eventContext() {
        return null;
    }

    /** URI for events; {@code null} when {@code eventContext()} is null. */
    protected String eventUri() {
        RequestContext context = eventContext();
        return null == context ? null : CoreEvents.uri(context);
    }

    /** Describes this execution; override it to add per-call information. */
    protected String getExecutionDescription() {
        return commandKey;
    }

    /**
     * Executes the operation with the configured isolation and degradation, returning the result or —
     * when it fails, times out, or is short-circuited — the {@link #getFallback() fallback}.
     *
     * @throws FcCommandException if it fails and has no (working) fallback
     */
    public T execute() {
        // Only SEMAPHORE mode hands its timeout to the in-flight metrics. In THREAD mode the time
        // limiter enforces the deadline and the metrics get 0.
        long timeoutMs = FcCommandConfig.Isolation.SEMAPHORE == config.getIsolation() ? config.getTimeoutMs() : 0L;
        FcCommandMetrics.InFlight inFlight = metrics.markStart(timeoutMs, getExecutionDescription());
        long startNanos = System.nanoTime();
        try {
            T result = FcCommandConfig.Isolation.SEMAPHORE == config.getIsolation()
                    ? executeSemaphore() : executeThread();
            recordEvent(FcEventType.SUCCESS);
            return result;
        } catch (FcBadRequestException bad) {
            // The circuit breaker ignores this: a client error is not an origin failure, so no fallback
            // and no origin event; the exception propagates unchanged.
            recordEvent(FcEventType.BAD_REQUEST);
            throw bad;
        } catch (Throwable t) {
            // Unwrapping first lets classify see the real type. A timeout or rejection still
            // inside a wrapper would be classified as FAILURE.
            Throwable cause = unwrap(t);
            FcEventType event = classify(cause);
            recordEvent(event);
            if (FcEventType.FAILURE == event) {
                // Timeouts, rejections and short-circuits leave this field unchanged.
                failedExecutionException = cause;
            }
            // The origin didn't serve this request: emit the failure, then which degradation was served.
            // An FcCommandException is not an origin call failure, so it is not reported as one.
            if (!(cause instanceof FcCommandException)) {
                // Measured before the fallback runs, so the reported upstream latency excludes
                // fallback time.
                originError(event, cause, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos));
            }
            // Either returns the fallback or throws FcCommandException.
            return resolveFallback(event, cause);
        } finally {
            // Runs on every path, including a rethrown bad request and a failed fallback. This
            // latency includes the fallback.
            metrics.recordLatency(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos));
            metrics.markEnd(inFlight);
        }
    }

    // ---- isolation modes ----

    /**
     * Caller-thread execution behind the bulkhead and circuit breaker. No deadline is enforced here; the
     * timeout is only handed to the metrics as the in-flight budget.
     */
    private T executeSemaphore() {
        CircuitBreaker circuitBreaker = FcResilienceRegistry.circuitBreaker(config);
        Bulkhead bulkhead = FcResilienceRegistry.bulkhead(config);
        // The breaker wraps the bulkhead, so an open breaker rejects before a bulkhead permit is
        // taken. A bulkhead rejection passes out through the breaker, whose config ignores it.
        Supplier<T> decorated = CircuitBreaker.decorateSupplier(circuitBreaker,
                Bulkhead.decorateSupplier(bulkhead, this::runUnchecked));
        return decorated.get();
    }

    /** Dedicated-thread-pool execution with a deadline enforced by the time limiter. */
    private T executeThread() throws Exception {
        CircuitBreaker circuitBreaker = FcResilienceRegistry.circuitBreaker(config);
        TimeLimiter timeLimiter = FcResilienceRegistry.timeLimiter(config);
        ThreadPoolExecutor pool = FcThreadPools.pool(threadPoolKey);
        // Callable form (not Supplier) because the time limiter throws checked exceptions.
        Callable<T> decorated = CircuitBreaker.decorateCallable(circuitBreaker,
                () -> timeLimiter.executeFutureSupplier(() -> pool.submit(this::runUnchecked)));
        return decorated.call();
    }

    private T runUnchecked() {
        try {
            return run();
        } catch (RuntimeException rte) {
            throw rte;
        } catch (Exception e) {
            // Checked exceptions are wrapped because this method also serves as a Supplier, which
            // cannot throw them. unwrap() strips this wrapper before classification.
            throw new CheckedRunException(e);
        }
    }

    // ---- fallback, events, origin-error reporting ----

    private T resolveFallback(FcEventType event, Throwable cause) {
        try {
            T fallback = getFallback();
            recordEvent(FcEventType.FALLBACK_SUCCESS);
            fallbackServed(event, cause);
            return fallback;
        } catch (NoFallbackAvailable noFallback) {
            // Both failure paths record FALLBACK_FAILURE then EXCEPTION_THROWN. The thrown
            // exception carries the original run failure, not the fallback's error.
            recordEvent(FcEventType.FALLBACK_FAILURE);
            recordEvent(FcEventType.EXCEPTION_THROWN);
            throw new FcCommandException(commandKey, event, commandKey + " failed and has no fallback: " + event, cause);
        } catch (Throwable fallbackError) {
            recordEvent(FcEventType.FALLBACK_FAILURE);
            recordEvent(FcEventType.EXCEPTION_THROWN);
            // The fallback's own error is logged here because it is not attached to the thrown
            // exception.
            logger.error("Fallback for " + commandKey + " failed", fallbackError);
            throw new FcCommandException(commandKey, event, commandKey + " failed and its fallback failed too: " + event, cause);
        }
    }

    /**
     * Tells the cache plugins the origin call failed. The origin status is read off a
     * {@link LanvaRenException} cause. The {@code cause} is passed only for a FAILURE; timeouts and
     * short-circuits carry {@code null}.
     */
    private void originError(FcEventType event, Throwable cause, long upstreamLatencyMillis) {
        try {
            Throwable failure = FcEventType.FAILURE == event ? cause : null;
            // A status of 0 means no origin status was available, as for every non-FAILURE event.
            int status = failure instanceof LanvaRenException fce ? fce.getOriginStatus() : 0;
            CoreEvents.originError(eventContext(), commandKey,
                    CoreEvents.failureName(event), status, eventUri(), failure,
                    upstreamLatencyMillis);
        } catch (RuntimeException ignored) {
            // Reporting degradation must never turn a successful stale fallback into an error.
        }
    }

    /**
     * Tells the cache plugins a fallback was served for this request (names the failure and carries the
     * cause for a FAILURE).
     */
    private void fallbackServed(FcEventType event, Throwable cause) {
        try {
            CoreEvents.fallbackServed(eventContext(), commandKey,
                    CoreEvents.failureName(event), eventUri(),
                    FcEventType.FAILURE == event ? cause : null);
        } catch (RuntimeException ignored) {
            // Telling plugins a fallback was served must never turn a *successful* fallback into an error.
        }
    }

    private void recordEvent(FcEventType event) {
        // Shares the lock with getExecutionEvents, so a snapshot never sees a half-finished add.
        synchronized (executionEvents) {
            executionEvents.add(event);
        }
        // Metrics are updated outside the lock, keeping the critical section to the list add.
        metrics.markEvent(event);
    }

    private static FcEventType classify(Throwable t) {
        // First match wins.
        if (t instanceof CallNotPermittedException) {
            return FcEventType.SHORT_CIRCUITED;
        }
        if (t instanceof BulkheadFullException) {
            return FcEventType.SEMAPHORE_REJECTED;
        }
        if (t instanceof RejectedExecutionException) {
            return FcEventType.THREAD_POOL_REJECTED;
        }
        if (t instanceof TimeoutException) {
            return FcEventType.TIMEOUT;
        }
        return FcEventType.FAILURE;
    }

    /** Strips the wrappers TimeLimiter / a CompletableFuture / our checked-run shim add. */
    private static Throwable unwrap(Throwable t) {
        Throwable current = t;
        // Peels nested wrappers: ExecutionException(CheckedRunException(IOException)) yields the
        // IOException. A wrapper without a cause is returned itself.
        while (null != current) {
            if (current instanceof CheckedRunException || current instanceof CompletionException
                    || current instanceof ExecutionException) {
                if (null != current.getCause()) {
                    current = current.getCause();
                    continue;
                }
                return current;
            }
            return current;
        }
        // Reached only when t is null, so null comes back.
        return t;
    }

    /** Immutable snapshot of the events recorded so far. */
    public List<FcEventType> getExecutionEvents() {
        synchronized (executionEvents) {
            return Collections.unmodifiableList(new ArrayList<>(executionEvents));
        }
    }

    public Throwable getFailedExecutionException() {
        // Null until a run fails with FAILURE.
        return failedExecutionException;
    }

    public String getCommandKey() {
        return commandKey;
    }

    public String getGroupKey() {
        return groupKey;
    }

    FcCommandConfig getConfig() {
        return config;
    }

    // ---- exceptions ----

    /** Thrown by {@link #getFallback()}'s default to signal no fallback exists. */
    private static class NoFallbackAvailable extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /** Carries a checked {@link #run()} exception out through the unchecked decorators. */
    private static class CheckedRunException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        CheckedRunException(Throwable cause) {
            super(cause);
        }
    }
}
