package org.lanvaren.plugin.host;

import java.util.List;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>A plugin's own scheduler - a view onto ONE shared {@link ScheduledThreadPoolExecutor} of
 * {@value #THREADS} daemon threads that serves every plugin of the host.</b>
 * <p>What stays private per plugin: the instance whose {@link #shutdown} stops its own tasks, the
 * count of its pending tasks ({@link #pending}), and the attribution of a thrown task - an error tick on
 * ITS counters and at most one log line a minute on ITS name ({@link #failed}).
 * <p>Neither {@link #shutdown} nor {@link #shutdownNow} shuts the shared executor down; a task offered
 * to a shut scheduler is rejected ({@link #open}).
 */
final class PluginScheduler extends AbstractExecutorService implements ScheduledExecutorService {

    private static final Logger logger = LoggerFactory.getLogger(PluginScheduler.class);

    /** Threads in the shared scheduler. */
    static final int THREADS = 2;

    /** The shared scheduler of every plugin of the host, created on first use. */
    private static ScheduledThreadPoolExecutor shared;

    private final String plugin;
    private final PluginCounters counters;
    /** This instance's scheduled tasks; done entries are dropped on the next touch. */
    private final Set<Future<?>> tasks = ConcurrentHashMap.newKeySet();
    /** When this plugin's last error line was logged, in ms. */
    private final AtomicLong lastLogged = new AtomicLong();
    private volatile boolean shutdown;

    PluginScheduler(final String plugin, final PluginCounters counters) {
        this.plugin = plugin;
        this.counters = counters;
    }

    /** The shared scheduler - created on first use. */
    private static synchronized ScheduledThreadPoolExecutor shared() {
        if (null == shared) {
            final AtomicInteger n = new AtomicInteger();
            shared = new ScheduledThreadPoolExecutor(THREADS, r -> {
                final Thread t = new Thread(r, "fc-plugin-scheduler-" + n.incrementAndGet());
                // Daemon threads keep the scheduler from holding the JVM open at exit.
                t.setDaemon(true);
                return t;
            });
            // With this policy, tasks cancelled by a stopped plugin leave the queue at once, not
            // when their delay runs out.
            shared.setRemoveOnCancelPolicy(true);
            // If the shared executor is shut down, its delayed tasks are dropped rather than run.
            shared.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        }
        return shared;
    }

    /** Wraps the task: a throw is attributed to the plugin ({@link #failed}) and swallowed, so a
     * periodic task keeps running on the next ticks. */
    private Runnable wrap(final Runnable task) {
        if (null == task)
            throw new NullPointerException("task");
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                // Swallowing matters: a periodic task of ScheduledThreadPoolExecutor that throws
                // is not run again.
                failed(t);
            }
        };
    }

    /** Wraps the task: a throw is attributed to the plugin ({@link #failed}) and re-thrown to the
     * future. */
    private <V> Callable<V> wrap(final Callable<V> task) {
        if (null == task)
            throw new NullPointerException("task");
        return () -> {
            try {
                return task.call();
            } catch (Throwable t) {
                failed(t);
                // The throw is re-thrown so the future's get() reports it as an
                // ExecutionException.
                throw t;
            }
        };
    }

    /**
     * A thrown task is an error tick on the plugin's counters and one log line on its name - at most
     * one per minute per plugin.
     */
    private void failed(final Throwable t) {
        counters.errors.increment();
        final long now = System.currentTimeMillis();
        final long last = lastLogged.get();
        // lastLogged starts at 0, so the first failure always logs. Through the compare-and-set,
        // only one of several throws in the same minute logs, while every throw counts as an
        // error.
        if (now - last >= 60_000L && lastLogged.compareAndSet(last, now))
            logger.error("Plugin '" + plugin + "': a scheduled task threw (logged at most once a minute)", t);
    }

    /**
     * Remembers the task and closes the race with a concurrent {@link #shutdown}: either the shutdown
     * sees the task in {@link #tasks} and cancels it, or this read sees the flag and cancels it here.
     */
    private <F extends Future<?>> F track(final F future) {
        // Done tasks are pruned on every schedule, so the set does not grow with finished one-shot
        // tasks.
        tasks.removeIf(Future::isDone);
        tasks.add(future);
        // The add comes before the flag is read, and shutdown sets the flag before walking the
        // set. A task that passed open() just before shutdown is still cancelled by one side.
        if (shutdown)
            future.cancel(false);
        return future;
    }

    /** Rejects every task offered to a shut scheduler. */
    private void open() {
        if (shutdown)
            throw new RejectedExecutionException("plugin '" + plugin
                    + "' is stopped - its scheduler takes no task");
    }

    @Override
    public ScheduledFuture<?> schedule(final Runnable command, final long delay, final TimeUnit unit) {
        open();
        return track(shared().schedule(wrap(command), delay, unit));
    }

    @Override
    public <V> ScheduledFuture<V> schedule(final Callable<V> callable, final long delay, final TimeUnit unit) {
        open();
        return track(shared().schedule(wrap(callable), delay, unit));
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(final Runnable command, final long initialDelay,
            final long period, final TimeUnit unit) {
        open();
        return track(shared().scheduleAtFixedRate(wrap(command), initialDelay, period, unit));
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(final Runnable command, final long initialDelay,
            final long delay, final TimeUnit unit) {
        open();
        return track(shared().scheduleWithFixedDelay(wrap(command), initialDelay, delay, unit));
    }

    /** An immediate task is a task with {@code delay = 0}. */
    @Override
    public void execute(final Runnable command) {
        // Going through schedule means the task is checked by open(), wrapped and tracked like any
        // other task.
        schedule(command, 0L, TimeUnit.NANOSECONDS);
    }

    /**
     * Shuts THIS instance down - cancels its tasks without interrupting them; the shared scheduler keeps
     * serving the rest of the host.
     */
    @Override
    public void shutdown() {
        shutdown = true;
        for (Future<?> task : tasks)
            task.cancel(false);
        // Cancel(false) lets a task that has already started finish its current run.
        tasks.clear();
    }

    @Override
    public List<Runnable> shutdownNow() {
        shutdown = true;
        for (Future<?> task : tasks)
            task.cancel(true);
        tasks.clear();
        // Always returns an empty list: cancelled tasks are not handed back.
        return List.of();
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public boolean isTerminated() {
        // Shutdown empties the task set, so this is true as soon as shutdown returns.
        return shutdown && tasks.isEmpty();
    }

    /** Does not block - answers {@link #isTerminated} at once. */
    @Override
    public boolean awaitTermination(final long timeout, final TimeUnit unit) {
        return isTerminated();
    }

    /** How many of this instance's tasks are not done yet. */
    int pending() {
        tasks.removeIf(Future::isDone);
        return tasks.size();
    }
}
