package org.lanvaren.plugin.event;

import java.util.List;

/**
 * Guard counts per rule and per rate-limit bucket over an interval.
 */
public record GuardSummary(
        long time, String node, String site,
        /** Length of the covered interval in milliseconds. */
        long intervalMillis,
        List<RuleCount> rules,
        List<BucketCount> buckets
) implements FcEvent {

    public static final String TYPE = "guard.summary";

    public GuardSummary {
        // Both lists are copied unmodifiable. A null list or null element throws
        // NullPointerException, so pass empty lists for an interval with no matches.
        rules = List.copyOf(rules);
        buckets = List.copyOf(buckets);
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** Matches of one rule with one disposition. */
    public record RuleCount(String rule, String disposition, long matched) {}

    /**
     * Over-limit count of one rate-limit bucket.
     */
    public record BucketCount(String bucket, int limit, long windowMillis, long overLimit) {}
}
