package org.lanvaren.cache;

import java.util.concurrent.atomic.LongAdder;

/**
 * Process-wide cache read counters.
 *
 * A cache lookup resolves in exactly one {@link Outcome}: served from the in-memory cache (L1),
 * served from disk (L2), or missed. Summing the L1 and L2 counts yields hits.
 *
 * Uses {@link LongAdder} because these are updated concurrently on every lookup.
 */
public class FcCacheMetrics {

    public enum Outcome {
        HIT_L1("hit", "L1"),
        HIT_L2("hit", "L2"),
        /**
         * MISS carries tier "none", so every outcome exposes a non-null result and tier label.
         */
        MISS("miss", "none");

        private final String result;
        private final String tier;

        Outcome(String result, String tier) {
            this.result = result;
            this.tier = tier;
        }

        public String getResult() {
            return result;
        }

        public String getTier() {
            return tier;
        }
    }

    /**
     * One adder per Outcome, indexed by ordinal. The array is sized from values(), so adding a
     * constant needs no change here.
     */
    private static final LongAdder[] counts = newCounts();

    private FcCacheMetrics() {
    }

    private static LongAdder[] newCounts() {
        LongAdder[] adders = new LongAdder[Outcome.values().length];
        for (int i = 0; i < adders.length; i++) {
            adders[i] = new LongAdder();
        }
        return adders;
    }

    /** Records one read resolved at {@code outcome} (a hit is attributed to the tier that served it). */
    public static void record(Outcome outcome) {
        counts[outcome.ordinal()].increment();
    }

    /** Attributes a lookup to {@code hitOutcome} on a hit and to {@code MISS} otherwise. */
    public static void recordHitOrMiss(Object cachedResponse, Outcome hitOutcome) {
        // A null response is the only miss signal; any non-null object counts as a hit at
        // hitOutcome.
        record(null == cachedResponse ? Outcome.MISS : hitOutcome);
    }

    /** Cumulative count for one outcome since startup/reset. */
    public static long count(Outcome outcome) {
        return counts[outcome.ordinal()].sum();
    }

    /** Resets all counters. */
    public static void reset() {
        // Counters are cleared one by one; a lookup recorded during reset may survive in one
        // counter and be gone from another.
        for (LongAdder adder : counts) {
            adder.reset();
        }
    }
}
