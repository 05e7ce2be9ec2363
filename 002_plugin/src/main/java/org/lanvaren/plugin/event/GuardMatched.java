package org.lanvaren.plugin.event;

/**
 * A guard rule matched a request.
 */
public record GuardMatched(
        long time, String node, String site,
        String requestId,
        String rule,
        /** What the rule did with the request. */
        String disposition,
        int status,
        String uri, String clientType, String clientKey,
        /** Visitor type. */
        String visitorType
) implements FcEvent {

    /** Without {@code visitorType}, which defaults to {@code clientType}. */
    public GuardMatched(long time, String node, String site, String requestId, String rule,
                        String disposition, int status, String uri, String clientType, String clientKey) {
        // Passes clientType as the last argument, so an event built without a visitor type reports
        // visitorType equal to clientType.
        this(time, node, site, requestId, rule, disposition, status, uri, clientType, clientKey,
                clientType);
    }

    public static final String TYPE = "guard.matched";

    @Override
    public String type() {
        return TYPE;
    }
}
