package org.lanvaren.plugin.event;

/**
 * One completed request.
 */
public record RequestCompleted(
        long time, String node, String site,
        String requestId,
        String method,
        /** Request URI. */
        String uri,
        String outcome,
        boolean cacheable,
        String cache,
        /** Runtime in milliseconds. */
        long runtimeMillis,
        /** Response length in bytes. */
        long lengthBytes,
        String clientKey,
        String clientType,
        String clientRule,
        /** Request {@code User-Agent}. */
        String userAgent,
        /** Why a fallback was served. */
        String fallbackReason,
        /** Visitor type. */
        String visitorType
) implements FcEvent {

    /**
     * TYPE is constant per record. DEFAULT_SAMPLE below is a rate of 0.01, which is about one in
     * every 100 completed requests.
     */
    public static final String TYPE = "request.completed";
    /** Default sampling rate. */
    public static final double DEFAULT_SAMPLE = 0.01;

    /** Without {@code visitorType}, which defaults to {@code clientType}. */
    public RequestCompleted(long time, String node, String site, String requestId, String method,
                            String uri, String outcome, boolean cacheable, String cache,
                            long runtimeMillis, long lengthBytes, String clientKey, String clientType,
                            String clientRule, String userAgent, String fallbackReason) {
        // Forwards clientType as the seventeenth argument, so an event built with the
        // sixteen-argument constructor reports visitorType equal to clientType.
        this(time, node, site, requestId, method, uri, outcome, cacheable, cache, runtimeMillis,
                lengthBytes, clientKey, clientType, clientRule, userAgent, fallbackReason,
                clientType);
    }

    @Override
    public String type() {
        return TYPE;
    }
}
