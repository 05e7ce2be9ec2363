package org.lanvaren.resilience;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the (possibly shared) {@link ThreadPoolExecutor} instances, one per thread-pool key.
 *
 * <p><b>Geometry is resolved per POOL KEY, not per command key.</b> Commands that share a
 * pool share its size.</p>
 *
 * <p>With <code>maxQueueSize</code> below 1 the pool uses a {@link SynchronousQueue}: a task
 * that no thread can take immediately is rejected instead of queued. Otherwise the queue is
 * bounded to <code>maxQueueSize</code>.</p>
 */
public class FcThreadPools {

    /**
     * get logger
     */
    private static final Logger logger = LoggerFactory.getLogger(FcThreadPools.class);

    /**
     * An entry is removed only by shutdownAll. Until then a key always maps to the same executor.
     */
    private static final ConcurrentMap<String, ThreadPoolExecutor> POOLS = new ConcurrentHashMap<>();

    /** rejected executions, by pool key. */
    private static final ConcurrentMap<String, LongAdder> REJECTIONS = new ConcurrentHashMap<>();

    private FcThreadPools() {
    }

    /** the (shared) pool for {@code poolKey}. */
    public static ThreadPoolExecutor pool(final String poolKey) {
    	// The lookup outside the lock is lock-free. Creation happens under the class lock, which
    	// reapplyGeometry and shutdownAll also hold, so each key is built once.
    	ThreadPoolExecutor pool = POOLS.get(poolKey);
        if (null != pool)
            return pool;
        synchronized (FcThreadPools.class) {
            pool = POOLS.get(poolKey);
            if (null == pool) {
                // The config current at creation time is used, so a pool first built after a
                // reload gets the new values.
                pool = create(poolKey, FcResilienceConfig.getInstance());
                POOLS.put(poolKey, pool);
            }
        }
        return pool;
    }

    static ThreadPoolExecutor create(final String poolKey, final FcResilienceConfig config) {
        final int coreSize = config.poolCoreSize(poolKey);
        // ThreadPoolExecutor throws when the maximum is below the core. For example, coreSize=10
        // with maximumSize=4 becomes 10.
        final int maximumSize = Math.max(coreSize, config.poolMaximumSize(poolKey));    // never below coreSize
        final int maxQueueSize = config.poolMaxQueueSize(poolKey);
        final int keepAliveMinutes = config.poolKeepAliveMinutes(poolKey);

        final BlockingQueue<Runnable> queue;
        // This covers the -1 default and 0. LinkedBlockingQueue refuses a capacity of 0.
        if (maxQueueSize < 1) {
            queue = new SynchronousQueue<Runnable>();
        } else {
            queue = new LinkedBlockingQueue<Runnable>(maxQueueSize);
        }

        // With a bounded queue, threads beyond the core are added only once the queue is full.
        // With a SynchronousQueue the pool grows toward maximumSize at once, and keep-alive only
        // retires threads above the core.
        final ThreadPoolExecutor pool = new ThreadPoolExecutor(
        	coreSize,
            maximumSize,
            keepAliveMinutes, TimeUnit.MINUTES,
            queue,
            new FcThreadFactory(poolKey),
            new CountingAbortPolicy(poolKey));

        logger.info("Thread pool '" + poolKey + "' coreSize=" + coreSize
        		+ " maximumSize=" + maximumSize + " maxQueueSize=" + maxQueueSize
        		+ " queue=" + queue.getClass().getSimpleName());
        return pool;
    }

    /** keys of all pools built so far. */
    public static Collection<String> all() {
        // This is a live read-only view, so pools created later appear in it.
        return Collections.unmodifiableCollection(POOLS.keySet());
    }

    /** the pool for {@code poolKey} if it was built already, without creating it. */
    public static ThreadPoolExecutor existing(final String poolKey) {
        return POOLS.get(poolKey);
    }

    /** rejections counted for the pool, 0 for a pool that never refused or is unknown. */
    public static long rejectionCount(final String poolKey) {
        final LongAdder rejections = REJECTIONS.get(poolKey);
        return (null == rejections ? 0L : rejections.sum());
    }

    /**
     * Re-read the sizing of every pool that has been built already.
     *
     * <p>Pools built after the reload pick the new values up on creation.</p>
     *
     * <p><b>Order matters while growing the pool: raise {@code maximumSize} first, then {@code coreSize}.
     * Shrinking goes the other way around.</b> {@link ThreadPoolExecutor} rejects any attempt to
     * set the core above the maximum or the maximum below the core.</p>
     *
     * @return warnings for every change that was parsed but is not applied on a running pool
     */
    public static List<String> reapplyGeometry(final FcResilienceConfig config) {
        final List<String> warnings = new ArrayList<String>();
        synchronized (FcThreadPools.class) {
            for (Map.Entry<String, ThreadPoolExecutor> entry : POOLS.entrySet()) {
                final String poolKey = entry.getKey();
                final ThreadPoolExecutor pool = entry.getValue();

                final int coreSize = config.poolCoreSize(poolKey);
                final int maximumSize = Math.max(coreSize, config.poolMaximumSize(poolKey));
                // If the new maximum is at least the current core, it can be set first, and then
                // the core, which never exceeds it. Growing core 10 to 20 with max 20 sets max=20,
                // then core=20. Shrinking both to 4 from core 10 takes the else path: core=4, then
                // max=4.
                if (maximumSize >= pool.getCorePoolSize()) {					// grow			
                    pool.setMaximumPoolSize(maximumSize);
                    pool.setCorePoolSize(coreSize);

                } else {														// shrink
                    pool.setCorePoolSize(coreSize);
                    pool.setMaximumPoolSize(maximumSize);
                }
                pool.setKeepAliveTime(config.poolKeepAliveMinutes(poolKey), TimeUnit.MINUTES);

                final int maxQueueSize = config.poolMaxQueueSize(poolKey);
                final boolean wantsQueue = maxQueueSize >= 1;
                // The queue cannot be swapped on a running executor, so its current kind is read
                // from its class.
                final boolean hasQueue = !(pool.getQueue() instanceof SynchronousQueue);
                // total capacity = free slots + tasks currently queued
                final int liveCapacity = (hasQueue ? pool.getQueue().remainingCapacity()
                		+ pool.getQueue().size() : -1);
                // This fires when switching between queued and unqueued or when the bound differs.
                // Core size, maximum size and keep-alive were already applied above in either
                // case.
                if (wantsQueue != hasQueue || (wantsQueue && maxQueueSize != liveCapacity)) {
                    warnings.add("threadpool." + poolKey + ".maxQueueSize is now " + maxQueueSize
                                + " in the file but the live pool has "
                                + (hasQueue ? "a queue of " + liveCapacity : "no queue")
                                + " - a queue cannot be resized or replaced on a running pool, "
                                + "so this setting needs a node RESTART and is NOT applied");
                }
                logger.info("Thread pool '" + poolKey + "' geometry re-applied: coreSize=" + coreSize
                            + " maximumSize=" + maximumSize);
            }
        }
        return warnings;
    }

    /** shut down and forget every pool and its rejection count. */
    static void shutdownAll() {
        synchronized (FcThreadPools.class) {
            // shutdownNow interrupts running tasks. Clearing the map makes the next pool() call
            // build a fresh pool from the current config.
            for (ThreadPoolExecutor pool : POOLS.values())
                pool.shutdownNow();
            POOLS.clear();
            REJECTIONS.clear();
        }
    }

    /** Counting executor rejections. */
    private static class CountingAbortPolicy extends ThreadPoolExecutor.AbortPolicy {
        private final String poolKey;

        CountingAbortPolicy(final String poolKey) {
            this.poolKey = poolKey;
            // The counter is created with the pool, so a pool that never rejected reports 0.
            // putIfAbsent keeps an existing count for the same key.
            REJECTIONS.putIfAbsent(poolKey, new LongAdder());
        }

        @Override
        public void rejectedExecution(final Runnable r, final ThreadPoolExecutor e) {
            final LongAdder rejections = REJECTIONS.get(poolKey);
            // After shutdownAll has cleared the map, rejections from an old executor are no longer
            // counted.
            if (null != rejections)
                rejections.increment();
            // super throws RejectedExecutionException, so the caller still sees the rejection
            // after it has been counted.
            super.rejectedExecution(r, e);
        }
    }

    /** named, daemon threads so a thread dump is READABLE and a stuck thread does not block a node shutdown. */
    private static class FcThreadFactory implements ThreadFactory {
        private final String poolKey;
        private final AtomicInteger counter = new AtomicInteger(0);

        FcThreadFactory(final String poolKey) {
            this.poolKey = poolKey;
        }

        @Override
        public Thread newThread(final Runnable task) {
            // The counter belongs to the factory, so names restart at fc-<poolKey>-1 for a pool
            // rebuilt after shutdownAll.
            final Thread thread = new Thread(task, "fc-" + poolKey + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
