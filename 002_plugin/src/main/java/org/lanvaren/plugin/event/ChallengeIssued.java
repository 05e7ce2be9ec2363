/*
 * Records one challenge issued to a visitor: the rule and provider that triggered it, the plugin
 * serving it, and the request's URI and client identity. type() returns the fixed TYPE string.
 */
package org.lanvaren.plugin.event;

/**
 * A visitor was challenged.
 */
public record ChallengeIssued(
        long time, String node, String site,
        String requestId,
        String rule,
        String provider,
        /** Serving plugin. */
        String plugin,
        String uri, String clientType, String clientKey,
        /** Visitor type. */
        String visitorType
) implements FcEvent {

    /** Without {@code visitorType}, which defaults to {@code clientType}. */
    public ChallengeIssued(long time, String node, String site, String requestId, String rule,
                           String provider, String plugin, String uri, String clientType, String clientKey) {
        // Passing clientType a second time fills visitorType, so callers without a separate
        // visitor type get the same value that PluginRequest.visitorType() defaults to.
        this(time, node, site, requestId, rule, provider, plugin, uri, clientType, clientKey,
                clientType);
    }

    public static final String TYPE = "challenge.issued";

    @Override
    public String type() {
        return TYPE;
    }
}
