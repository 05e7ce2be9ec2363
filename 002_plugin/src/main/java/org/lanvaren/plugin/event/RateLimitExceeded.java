/*
 * Records one request that went over a rate-limit bucket, with the bucket's limit and window, the
 * rule that applied, and the URI and client key. type() returns the fixed TYPE.
 */
package org.lanvaren.plugin.event;

/**
 * A rate-limit bucket was exceeded.
 */
public record RateLimitExceeded(
        long time, String node, String site,
        String requestId,
        String bucket,
        /** The applying rule. */
        String rule,
        int limit,
        long windowMillis,
        String uri,
        String clientKey
) implements FcEvent {

    public static final String TYPE = "ratelimit.exceeded";

    @Override
    public String type() {
        return TYPE;
    }
}
