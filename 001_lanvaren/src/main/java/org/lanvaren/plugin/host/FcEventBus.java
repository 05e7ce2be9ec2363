package org.lanvaren.plugin.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.lanvaren.guard.GuardRule;
import org.lanvaren.plugin.event.CacheInvalidated;
import org.lanvaren.plugin.event.ChallengeIssued;
import org.lanvaren.plugin.event.ChallengeResult;
import org.lanvaren.plugin.event.CircuitStateChanged;
import org.lanvaren.plugin.event.ConfigReloaded;
import org.lanvaren.plugin.event.EventListener;
import org.lanvaren.plugin.event.FallbackServed;
import org.lanvaren.plugin.event.FcEvent;
import org.lanvaren.plugin.event.GuardMatched;
import org.lanvaren.plugin.event.GuardSummary;
import org.lanvaren.plugin.event.OriginError;
import org.lanvaren.plugin.event.PluginStateChanged;
import org.lanvaren.plugin.event.RateLimitExceeded;
import org.lanvaren.plugin.event.RequestCompleted;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches plugin events to the plugins that subscribed to them.
 *
 * A caller checks {@link #wants(long)} before it builds an event, so an event type with no
 * subscriber costs nothing else.
 *
 * Each listener is delivered to on its own daemon thread, from its own bounded queue; events
 * that do not fit in the queue are dropped and counted.
 *
 * An exception thrown by a listener's {@link EventListener#onEvents(java.util.List)} is counted
 * and logged no more than once a minute, but the listener stays subscribed.
 */
public final class FcEventBus {

    private static final Logger logger = LoggerFactory.getLogger(FcEventBus.class);

    /** One bit per event type. */
    public static final long GUARD_MATCHED = 1L << 0;
    public static final long RATE_LIMIT_EXCEEDED = 1L << 1;
    public static final long GUARD_SUMMARY = 1L << 2;
    public static final long CIRCUIT_STATE_CHANGED = 1L << 3;
    public static final long CONFIG_RELOADED = 1L << 4;
    public static final long PLUGIN_STATE_CHANGED = 1L << 5;
    public static final long FALLBACK_SERVED = 1L << 6;
    public static final long ORIGIN_ERROR = 1L << 7;
    public static final long CACHE_INVALIDATED = 1L << 8;
    public static final long REQUEST_COMPLETED = 1L << 9;
    public static final long CHALLENGE_ISSUED = 1L << 10;
    public static final long CHALLENGE_RESULT = 1L << 11;

    /**
     * Lookup is by exact class, so an instance of a subclass of one of these event types finds no
     * bit and is never delivered.
     */
    static final Map<Class<? extends FcEvent>, Long> BITS = Map.ofEntries(
            Map.entry(GuardMatched.class, GUARD_MATCHED),
            Map.entry(RateLimitExceeded.class, RATE_LIMIT_EXCEEDED),
            Map.entry(GuardSummary.class, GUARD_SUMMARY),
            Map.entry(CircuitStateChanged.class, CIRCUIT_STATE_CHANGED),
            Map.entry(ConfigReloaded.class, CONFIG_RELOADED),
            Map.entry(PluginStateChanged.class, PLUGIN_STATE_CHANGED),
            Map.entry(FallbackServed.class, FALLBACK_SERVED),
            Map.entry(OriginError.class, ORIGIN_ERROR),
            Map.entry(CacheInvalidated.class, CACHE_INVALIDATED),
            Map.entry(RequestCompleted.class, REQUEST_COMPLETED),
            Map.entry(ChallengeIssued.class, CHALLENGE_ISSUED),
            Map.entry(ChallengeResult.class, CHALLENGE_RESULT));

    public static final int DEFAULT_QUEUE_CAPACITY = 10_000;

    /** The most events handed to a listener in one call. */
    static final int MAX_BATCH = 500;

    private static final long ERROR_LOG_INTERVAL_MILLIS = 60_000L;

    /**
     * This is the union of the subscriber masks. It is written only under the class lock and read
     * without a lock on every publish.
     */
    private static volatile long mask = 0L;
    /**
     * This list is copy-on-write: it is always replaced whole and never changed in place, so
     * publish iterates a stable snapshot without locking.
     */
    private static volatile List<Subscriber> subscribers = List.of();
    private static volatile double requestSample = 0.0D;
    /**
     * Guarded by the class lock.
     */
    private static GuardSummaryTicker ticker = null;

    private FcEventBus() {
    }

    /** The hot call path checks this before it builds an event. */
    public static boolean wants(long bit) {
        // With a combined bit such as GUARD_MATCHED | ORIGIN_ERROR, this is true if any one of the
        // types is wanted.
        return 0L != (mask & bit);
    }

    /**
     * The largest request sample any subscriber kept - hence the probability a request
     * completion reaches any subscriber at all.
     */
    public static double requestSample() {
        return requestSample;
    }

    /** Publishes with a draw of 0, so a sampled event reaches every subscriber whose sample is above zero. */
    public static void publish(FcEvent event) {
        publish(event, 0.0D);
    }

    /** The draw is compared with each subscriber's request sample for REQUEST_COMPLETED events. */
    public static void publish(FcEvent event, double draw) {
        Long bit = BITS.get(event.getClass());
        if (null == bit || !wants(bit.longValue())) {
            return;
        }
        for (Subscriber subscriber : subscribers) {
            subscriber.offer(event, bit.longValue(), draw);
        }
    }

    static long subscribe(String pluginId, EventListener listener, int capacity, PluginCounters counters) {
        // When draws are spread evenly over [0, 1), the default sample of 0.01 passes about 1
        // request completion in 100.
        return subscribe(pluginId, listener, capacity, RequestCompleted.DEFAULT_SAMPLE, counters);
    }

    static synchronized long subscribe(String pluginId, EventListener listener, int capacity, double requestSample,
            PluginCounters counters) {
        long listenerMask = maskOf(pluginId, listener, true);
        // A listener with no known type gets no thread and no queue.
        if (0L == listenerMask) {
            logger.warn("Plugin '{}' has an event listener that subscribes to nothing this node emits",
                    pluginId);
            return 0L;
        }
        // Clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.0. A listener that does not take
        // REQUEST_COMPLETED keeps 0, so it cannot raise the bus-wide sample.
        double sample = (0L != (listenerMask & REQUEST_COMPLETED)) ? Math.min(1.0D, Math.max(0.0D, requestSample)) : 0.0D;
        // ArrayBlockingQueue rejects a capacity below 1, so 0 or a negative capacity becomes 1.
        Subscriber subscriber = new Subscriber(pluginId, listener, listenerMask, Math.max(1, capacity), sample, counters);
        List<Subscriber> next = new ArrayList<>(subscribers);
        next.add(subscriber);
        // The list is replaced before the mask widens, so by the time publish sees the new bit the
        // subscriber is already in the list. Events offered before start() simply wait in its
        // queue.
        subscribers = Collections.unmodifiableList(next);
        // Subscribing only ever raises the bus-wide sample; it is lowered only by recompute() or
        // stopAll().
        FcEventBus.requestSample = Math.max(FcEventBus.requestSample, sample);
        mask |= listenerMask;
        subscriber.start();
        return listenerMask;
    }

    /**
     * Swaps a plugin's listeners. The listeners that are already subscribed, and unchanged, keep
     * their thread, their queue, and every event sitting in it. The plugin's other subscribers
     * are removed and stopped, and new listeners subscribe now.
     */
    static synchronized long resubscribe(String pluginId, List<EventListener> listeners, int capacity, double requestSample,
            PluginCounters counters) {
        List<Subscriber> kept = new ArrayList<>();
        List<EventListener> added = new ArrayList<>();
        for (EventListener listener : listeners) {
            Subscriber same = null;
            for (Subscriber s : subscribers) {
                // A listener counts as unchanged only if it is the same object and its
                // subscribes() still gives the same mask. Otherwise the old subscriber is stopped
                // and the listener is subscribed again with a fresh queue.
                if (s.pluginId.equals(pluginId) && s.listener == listener
                        && s.mask == maskOf(pluginId, listener, false)) {
                    same = s;
                    break;
                }
            }
            if (null == same) {
                added.add(listener);
            } else {
                kept.add(same);
            }
        }
        List<Subscriber> next = new ArrayList<>();
        List<Subscriber> stopping = new ArrayList<>();
        for (Subscriber s : subscribers) {
            if (s.pluginId.equals(pluginId) && !kept.contains(s)) {
                stopping.add(s);
            } else {
                next.add(s);
            }
        }
        // Subscribers are removed before they are stopped, so publish no longer offers to them.
        // recompute() then shrinks the mask and the sample.
        subscribers = Collections.unmodifiableList(next);
        recompute();
        // Each stop waits up to a second, and it does so while holding the class lock.
        for (Subscriber s : stopping) {
            s.stop();
        }
        long bits = 0L;
        for (Subscriber s : kept) {
            bits |= s.mask;
        }
        for (EventListener listener : added) {
            // The capacity and requestSample given here apply only to newly added listeners; kept
            // ones keep their own. An empty listener list stops all of the plugin's subscribers
            // and returns 0.
            bits |= subscribe(pluginId, listener, capacity, requestSample, counters);
        }
        return bits;
    }

    private static long maskOf(String pluginId, EventListener listener, boolean warn) {
        Set<Class<? extends FcEvent>> types = listener.subscribes();
        long listenerMask = 0L;
        // A null set subscribes to nothing.
        if (null != types) {
            for (Class<? extends FcEvent> type : types) {
                Long bit = BITS.get(type);
                if (null != bit) {
                    listenerMask |= bit.longValue();
                } else if (warn) {
                    logger.warn("Plugin '{}' subscribes to {}, which this node does not emit - ignored",
                            pluginId, null == type ? "null" : type.getName());
                }
            }
        }
        return listenerMask;
    }

    private static void recompute() {
        long union = 0L;
        double sample = 0.0D;
        for (Subscriber s : subscribers) {
            union |= s.mask;
            sample = Math.max(sample, s.requestSample);
        }
        mask = union;
        requestSample = sample;
    }

    /** Starts the ticker once, and only if a subscriber wants guard summaries. */
    static synchronized void startGuardSummary(Supplier<List<GuardRule>> rules, long intervalMillis) {
        // Whether a summary is wanted is checked only at this call. A subscriber that arrives
        // after a call that found no interest gets no summaries until this is called again.
        if (null == ticker && wants(GUARD_SUMMARY)) {
            ticker = new GuardSummaryTicker(rules, intervalMillis);
            ticker.start();
        }
    }

    /** The host is going: nothing is published for a listener that is about to be torn down. */
    static synchronized void stopAll() {
        if (null != ticker) {
            ticker.stop();
            ticker = null;
        }
        List<Subscriber> stopping = subscribers;
        // The mask is cleared first, so publish returns early instead of offering to subscribers
        // that are stopping.
        mask = 0L;
        requestSample = 0.0D;
        subscribers = List.of();
        for (Subscriber subscriber : stopping) {
            subscriber.stop();
        }
    }

    /** One listener: its thread, its queue, and the only thing that delivers to it. */
    static final class Subscriber implements Runnable {

        private final String pluginId;
        private final EventListener listener;
        private final long mask;
        private final double requestSample;
        private final ArrayBlockingQueue<FcEvent> queue;
        private final PluginCounters counters;
        private final Thread thread;

        private volatile boolean running = true;
        /**
         * Read and written only by the delivery thread.
         */
        private long lastErrorLog = 0L;

        Subscriber(String pluginId, EventListener listener, long mask, int capacity, double requestSample,
                PluginCounters counters) {
            this.pluginId = pluginId;
            this.listener = listener;
            this.mask = mask;
            this.requestSample = requestSample;
            this.queue = new ArrayBlockingQueue<>(capacity);
            this.counters = counters;
            // The thread is a daemon so that it does not keep the JVM alive.
            this.thread = new Thread(this, "fc-plugin-" + pluginId + "-events");
            this.thread.setDaemon(true);
        }

        void start() {
            thread.start();
        }

        void offer(FcEvent event, long bit, double draw) {
            if (0L == (mask & bit)) {
                return;
            }
            // A draw equal to or above the sample is skipped. With a sample of 0.01, a draw of
            // 0.005 is delivered and a draw of 0.3 is not. A sample of 0 skips every request
            // completion.
            if (REQUEST_COMPLETED == bit && draw >= requestSample) {
                return;
            }
            if (!queue.offer(event)) {
                /* a full queue drops the event rather than slowing the publisher */
                counters.dropped.increment();
            }
        }

        /** Stops the delivery thread, waiting up to a second; events still queued are counted as dropped. */
        void stop() {
            running = false;
            // The interrupt wakes the thread from poll(). A thread busy inside onEvents may still
            // be running when the join times out.
            thread.interrupt();
            try {
                thread.join(1_000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The queue is read only after the join, so the count covers what the thread did not
            // take.
            int left = queue.size();
            queue.clear();
            counters.dropped.add(left);
        }

        @Override
        public void run() {
            List<FcEvent> batch = new ArrayList<>(MAX_BATCH);
            while (running) {
                FcEvent first;
                try {
                    // The timeout means running is rechecked at least every 500 ms.
                    first = queue.poll(500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                if (null == first) {
                    continue;
                }
                batch.clear();
                batch.add(first);
                // Adds at most 499 more, so a batch holds at most MAX_BATCH events.
                queue.drainTo(batch, MAX_BATCH - 1);
                try {
                    // The list is copied because batch is cleared and reused for the next round.
                    listener.onEvents(Collections.unmodifiableList(new ArrayList<>(batch)));
                    counters.delivered.add(batch.size());
                } catch (Throwable t) {
                    counters.errors.increment();
                    long now = System.currentTimeMillis();
                    // lastErrorLog starts at 0, so the first error is always logged.
                    if (now - lastErrorLog >= ERROR_LOG_INTERVAL_MILLIS) {
                        lastErrorLog = now;
                        logger.error("Plugin '" + pluginId + "' threw from its event listener - it keeps"
                                + " receiving (logged once a minute)", t);
                    }
                }
            }
        }
    }
}
