package org.lanvaren.resilience;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import org.HdrHistogram.ConcurrentHistogram;
import org.HdrHistogram.Histogram;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rolling counters for one command ({@link #getInstance}).
 * A ring of buckets (BUCKET_MS wide); marks land on the current bucket, queries sum the
 * ring; the scheduler (started with the first command) rotates: it resets the next bucket, its
 * gauge max and its latency histogram, and periodically sweeps in-flight executions for budget
 * overruns.
 *
 * <p>Latency: every recorded execution goes into a per-bucket HdrHistogram; a query merges the
 * buckets of the rolling window at read time.</p>
 */
public class FcCommandMetrics {

    private static final Logger logger = LoggerFactory.getLogger(FcCommandMetrics.class);

    static final long BUCKET_MS = 1000;
    /** Scheduler tick for the watchdog sweep; rotation fires once per BUCKET_MS. */
    static final long SWEEP_MS = 250;

    /** Recorded latencies are clamped to five minutes. */
    private static final long MAX_TRACKED_LATENCY_MS = 5 * 60 * 1000;

    /** Percentiles reported by {@link #latencySnapshot()}. */
    private static final double[] PERCENTILES = {0, 25, 50, 75, 90, 95, 99, 99.5, 100};

    private static final ConcurrentMap<String, FcCommandMetrics> INSTANCES = new ConcurrentHashMap<String, FcCommandMetrics>();

    private static volatile ScheduledExecutorService scheduler;

    private final String commandKey;
    private final String group;
    private final int bucketCount;

    /** rolling buckets: buckets[slot][eventType.ordinal()] */
    private final LongAdder[][] buckets;
    /** non-rolling totals */
    private final LongAdder[] totals;
    /** One latency histogram per bucket. */
    private final ConcurrentHistogram[] latencyBuckets;

    /**
     * Max concurrent executions observed per bucket, plus a running gauge.
     */
    private final AtomicInteger concurrentExecutions = new AtomicInteger(0);
    private final int[] maxConcurrentPerBucket;

    /** in-flight executions with a budget, swept for overruns */
    private final Set<InFlight> inFlight = ConcurrentHashMap.newKeySet();

    private volatile int currentBucket = 0;

    private FcCommandMetrics(String commandKey, String group, int rollingStatsMs) {
        this.commandKey = commandKey;
        this.group = group;
        // Integer division with a floor of one bucket: 10000 ms gives 10 buckets, 2500 gives 2,
        // and 500 gives 0, which is raised to 1.
        this.bucketCount = Math.max(1, rollingStatsMs / (int) BUCKET_MS);
        this.buckets = new LongAdder[bucketCount][];
        this.latencyBuckets = new ConcurrentHistogram[bucketCount];
        this.totals = new LongAdder[FcEventType.values().length];
        for (int e = 0; e < totals.length; e++) {
            totals[e] = new LongAdder();
        }
        for (int i = 0; i < bucketCount; i++) {
            buckets[i] = new LongAdder[FcEventType.values().length];
            for (int e = 0; e < buckets[i].length; e++) {
                buckets[i][e] = new LongAdder();
            }
            // three significant digits
            latencyBuckets[i] = new ConcurrentHistogram(MAX_TRACKED_LATENCY_MS, 3);
        }
        this.maxConcurrentPerBucket = new int[bucketCount];
    }

    /**
     * Only the first call for a key decides group and window length. Later calls with other values
     * get the existing instance unchanged.
     */
    public static FcCommandMetrics getInstance(String commandKey, String group, int rollingStatsMs) {
        FcCommandMetrics metrics = INSTANCES.get(commandKey);
        if (null != metrics) {
            return metrics;
        }
        synchronized (FcCommandMetrics.class) {
            metrics = INSTANCES.get(commandKey);
            if (null == metrics) {
                metrics = new FcCommandMetrics(commandKey, group, rollingStatsMs);
                INSTANCES.put(commandKey, metrics);
                // Must run under the class lock: startScheduler is not synchronized itself, and
                // reset() stops the scheduler under the same lock.
                startScheduler();
            }
        }
        return metrics;
    }

    public static Collection<FcCommandMetrics> all() {
        // A live read-only view, so it also shows commands registered after this call.
        return Collections.unmodifiableCollection(INSTANCES.values());
    }

    public static FcCommandMetrics existing(String commandKey) {
        return INSTANCES.get(commandKey);
    }

    /** Test support: forget all instances and stop the scheduler. */
    static void reset() {
        synchronized (FcCommandMetrics.class) {
            INSTANCES.clear();
            if (null != scheduler) {
                // The next getInstance that creates an instance starts a new scheduler.
                scheduler.shutdownNow();
                scheduler = null;
            }
        }
    }

    // --- marking ---

    public String getCommandKey() {
        return commandKey;
    }

    public String getGroup() {
        return group;
    }

    public void markEvent(FcEventType event) {
        // A mark that races a rotation can land in the bucket being left. It is still counted,
        // just in the neighbouring second, because that bucket is cleared only when the ring wraps
        // round to it.
        buckets[currentBucket][event.ordinal()].increment();
        // Totals are never cleared by rotate().
        totals[event.ordinal()].increment();
    }

    /** Record one execution's latency in the current bucket's histogram. */
    public void recordLatency(long millis) {
        // Clamped to 0..MAX_TRACKED_LATENCY_MS, the range the histograms were built for. For
        // example, -3 is recorded as 0 and 400000 as 300000.
        latencyBuckets[currentBucket].recordValue(Math.min(Math.max(millis, 0), MAX_TRACKED_LATENCY_MS));
    }

    /** Handle of a budgeted in-flight execution; pass to {@link #markEnd}. */
    static class InFlight {
        private final long startNanos;
        private final long budgetMs;
        private final String description;
        private volatile boolean reported = false;

        InFlight(long startNanos, long budgetMs, String description) {
            this.startNanos = startNanos;
            this.budgetMs = budgetMs;
            // Stored as "" so the overrun log line never prints "null".
            this.description = null == description ? "" : description;
        }

        boolean isOverrun(long nowNanos) {
            // Strictly greater, on whole milliseconds: with a 100 ms budget, 100.9 ms elapsed
            // truncates to 100 and is not an overrun.
            return elapsedMs(nowNanos) > budgetMs;
        }

        long elapsedMs(long nowNanos) {
            // Uses nanoTime differences, so wall-clock changes do not affect the elapsed time.
            return TimeUnit.NANOSECONDS.toMillis(nowNanos - startNanos);
        }
    }

    /**
     * Execution start. Always bumps the concurrency gauge. A budget of 0 or less means the
     * execution is not tracked by the watchdog and null is returned; otherwise the returned handle
     * is what {@link #markEnd} closes.
     *
     * <p>The watchdog is a periodic observer, not an interrupt: it reports the overrun while the
     * call is still running, but does not abort it.</p>
     */
    public InFlight markStart(long budgetMs, String description) {
        // The gauge rises even when no handle is returned, so every markStart needs a matching
        // markEnd, with null if need be, or the count only grows.
        int concurrent = concurrentExecutions.incrementAndGet();
        int bucket = currentBucket;
        synchronized (maxConcurrentPerBucket) {
            if (concurrent > maxConcurrentPerBucket[bucket]) {
                maxConcurrentPerBucket[bucket] = concurrent;
            }
        }
        if (0 >= budgetMs) {
            return null;
        }
        InFlight execution = new InFlight(System.nanoTime(), budgetMs, description);
        // The handle stays in the set until markEnd gets this same object back. Removal is by
        // identity, because InFlight does not override equals.
        inFlight.add(execution);
        return execution;
    }

    public void markEnd(InFlight execution) {
        concurrentExecutions.decrementAndGet();
        if (null != execution) {
            inFlight.remove(execution);
        }
    }

    // --- querying ---

    /** Executions running right now. */
    public int getCurrentConcurrentExecutionCount() {
        return concurrentExecutions.get();
    }

    /** Highest concurrent-execution count reached anywhere in the rolling window. */
    public int getRollingMaxConcurrentExecutionCount() {
        int max = 0;
        for (int i = 0; i < bucketCount; i++) {
            if (maxConcurrentPerBucket[i] > max) {
                max = maxConcurrentPerBucket[i];
            }
        }
        return max;
    }

    public long getTotalCount(FcEventType event) {
        return totals[event.ordinal()].sum();
    }

    /** Sum of the rolling window for one event type. */
    public long getRollingCount(FcEventType event) {
        long sum = 0;
        for (int i = 0; i < bucketCount; i++) {
            sum += buckets[i][event.ordinal()].sum();
        }
        return sum;
    }

    public long getRollingTotalRequests() {
        // SHORT_CIRCUITED, BAD_REQUEST and the fallback events are not part of the denominator.
        return getRollingCount(FcEventType.SUCCESS) + getRollingErrorCount();
    }

    /** Error outcomes: FAILURE + TIMEOUT + THREAD_POOL_REJECTED + SEMAPHORE_REJECTED
     * (SHORT_CIRCUITED is not counted). */
    public long getRollingErrorCount() {
        return getRollingCount(FcEventType.FAILURE)
                + getRollingCount(FcEventType.TIMEOUT)
                + getRollingCount(FcEventType.THREAD_POOL_REJECTED)
                + getRollingCount(FcEventType.SEMAPHORE_REJECTED);
    }

    public int getErrorPercentage() {
        long total = getRollingTotalRequests();
        if (0 == total) {
            return 0;
        }
        // Multiplies before dividing and truncates: 1 error in 3 requests gives 33.
        return (int) (getRollingErrorCount() * 100 / total);
    }

    /** Mean and percentiles (ms) of one window. */
    public static final class LatencySnapshot {
        private final long mean;
        private final Map<String, Long> percentiles;

        private LatencySnapshot(long mean, Map<String, Long> percentiles) {
            this.mean = mean;
            this.percentiles = percentiles;
        }

        public long getMean() {
            return mean;
        }

        public Map<String, Long> getPercentiles() {
            return percentiles;
        }
    }

    /**
     * Percentile/mean (ms) over the rolling window, from the merged per-bucket histograms.
     */
    public LatencySnapshot latencySnapshot() {
        // A fresh histogram is built on every query, so each call copies all bucketCount
        // histograms.
        Histogram merged = new Histogram(MAX_TRACKED_LATENCY_MS, 3);
        for (int i = 0; i < bucketCount; i++) {
            merged.add(latencyBuckets[i]);
        }
        boolean empty = 0 == merged.getTotalCount();
        Map<String, Long> percentiles = new LinkedHashMap<String, Long>();
        for (double p : PERCENTILES) {
            // Whole percentiles become keys like "50"; fractional ones keep their decimals, as in
            // "99.5".
            String key = p == Math.floor(p) ? String.valueOf((int) p) : String.valueOf(p);
            // An empty window reports 0 for every percentile and for the mean, rather than asking
            // the histogram for values it does not have.
            percentiles.put(key, empty ? 0L : merged.getValueAtPercentile(p));
        }
        return new LatencySnapshot(empty ? 0 : (long) merged.getMean(), percentiles);
    }

    /**
     * Each of these getters builds its own snapshot, so calling both can read two different
     * windows. Use latencySnapshot() for a matching pair.
     */
    public long getLatencyMean() {
        return latencySnapshot().getMean();
    }

    public Map<String, Long> getLatencyPercentiles() {
        return latencySnapshot().getPercentiles();
    }

    // --- scheduler: rotation + watchdog ---

    static void rotateAll() {
        for (FcCommandMetrics metrics : INSTANCES.values()) {
            metrics.rotate();
        }
    }

    void rotate() {
        // The oldest bucket is cleared before it becomes current, so the window holds bucketCount
        // - 1 full seconds plus the current partial one. With a single bucket, all counts are
        // cleared every second.
        int next = (currentBucket + 1) % bucketCount;
        for (LongAdder adder : buckets[next]) {
            adder.reset();
        }
        latencyBuckets[next].reset();
        maxConcurrentPerBucket[next] = 0;
        currentBucket = next;
    }

    static void sweepAll() {
        for (FcCommandMetrics metrics : INSTANCES.values()) {
            metrics.sweepOverruns();
        }
    }

    void sweepOverruns() {
        long now = System.nanoTime();
        for (InFlight execution : inFlight) {
            // The reported flag counts each execution's overrun once, even though it is seen on
            // every later sweep until markEnd removes it.
            if (!execution.reported && execution.isOverrun(now)) {
                execution.reported = true;
                markEvent(FcEventType.BUDGET_OVERRUN_OBSERVED);
                logger.warn("Command " + commandKey + " exceeded its configured budget of "
                        + execution.budgetMs + "ms (" + execution.elapsedMs(now) + "ms elapsed, still running) - "
                        + execution.description + ". Not aborted: semaphore-isolated commands "
                        + "run on the request thread and this budget is reported, not enforced.");
            }
        }
    }

    private static void startScheduler() {
        // Only reached under the class lock, so at most one scheduler is created.
        if (null != scheduler) {
            return;
        }
        // One thread runs both tasks, so a rotation and a sweep never run at the same time.
        ScheduledExecutorService local = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "fc-metrics");
                // A daemon thread, so the scheduler does not keep the JVM alive.
                t.setDaemon(true);
                return t;
            }
        });
        local.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // An exception escaping a scheduleAtFixedRate task cancels all its later runs.
                // Catching it here keeps rotation going.
                try {
                    rotateAll();
                } catch (Throwable t) {
                    logger.error("Metrics rotation failed", t);
                }
            }
        }, BUCKET_MS, BUCKET_MS, TimeUnit.MILLISECONDS);
        local.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    sweepAll();
                } catch (Throwable t) {
                    logger.error("Watchdog sweep failed", t);
                }
            }
        }, SWEEP_MS, SWEEP_MS, TimeUnit.MILLISECONDS);
        scheduler = local;
    }
}
