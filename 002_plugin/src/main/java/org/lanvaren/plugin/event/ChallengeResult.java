package org.lanvaren.plugin.event;

/** A challenge's verdict. */
public record ChallengeResult(
        long time, String node, String site,
        String requestId,
        String provider,
        /** Serving plugin. */
        String plugin,
        /** {@link #PASS}, {@link #FAIL} or {@link #ERROR}. */
        String outcome,
        String clientKey
) implements FcEvent {

    public static final String TYPE = "challenge.result";
    /**
     * These are the expected outcome values. The record does not validate outcome, so other
     * strings pass through.
     */
    public static final String PASS = "pass";
    public static final String FAIL = "fail";
    public static final String ERROR = "error";

    @Override
    public String type() {
        return TYPE;
    }
}
