package org.lanvaren.plugin.serve;

import java.time.Duration;

/**
 * Signs evidence tokens for a plugin request.
 */
public interface EvidenceSigner {

    /** Longest accepted TTL. */
    Duration MAX_TTL = Duration.ofDays(30);

    /**
     * Request properties a token can be bound to.
     */
    enum Binding {
        /** Bind to the request's client IP. */
        CLIENT_IP,
        /** Bind to the request's User-Agent. */
        USER_AGENT
    }

    /**
     * Signs a token claiming {@code subject} for {@code audience}, valid for {@code ttl} and
     * bound to the given request properties.
     *
     * @param request  the in-flight request
     * @param subject  the claimed subject
     * @param audience the token's audience
     * @param ttl      the validity duration
     * @param bind     request properties to bind the token to
     */
    String sign(PluginRequest request, String subject, String audience, Duration ttl,
                Binding... bind);

    /**
     * Reports a failed signing for the request.
     */
    void failed(PluginRequest request, String reason, boolean resend);
}
