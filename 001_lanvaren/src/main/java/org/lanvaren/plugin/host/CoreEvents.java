package org.lanvaren.plugin.host;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import org.lanvaren.FCConfig;
import org.lanvaren.core.RequestContext;
import org.lanvaren.plugin.event.CacheInvalidated;
import org.lanvaren.plugin.event.ChallengeIssued;
import org.lanvaren.plugin.event.ChallengeResult;
import org.lanvaren.plugin.event.CircuitStateChanged;
import org.lanvaren.plugin.event.ConfigReloaded;
import org.lanvaren.plugin.event.FallbackServed;
import org.lanvaren.plugin.event.FcEvent;
import org.lanvaren.plugin.event.GuardMatched;
import org.lanvaren.plugin.event.OriginError;
import org.lanvaren.plugin.event.PluginStateChanged;
import org.lanvaren.plugin.event.RateLimitExceeded;
import org.lanvaren.plugin.event.RequestCompleted;

/**
 * The typed event firing points.
 *
 * <p>Each method guards with {@link FcEventBus#wants(long)} so no record is
 * allocated unless a plugin asked for that event family; {@link #requestCompleted}
 * is additionally sampled. The try/catch around the request-bound firings keeps
 * a failing publish from breaking the request.
 */
public final class CoreEvents {

    /** The node's public domain, set through {@link #setSite(String)}. */
    private static volatile String site;

    /**
     * Static holder only; never instantiated.
     */
    private CoreEvents() {}

    /**
     * The field is volatile so event-firing threads see the value set here; until this runs, every
     * event carries a null site.
     */
    static void setSite(String publicDomain) {
        site = publicDomain;
    }

    static String site() {
        return site;
    }

    /** The node id of the running node. */
    static String node() {
        // Read from config on every event, so a changed id shows in later events.
        return FCConfig.getProperty("front-cache.id");
    }

    // ---- guard.* ----------------------------------------------------------

    /** {@code guard.*} family: a guard rule took a disposition. */
    public static void guardMatched(RequestContext context, String rule,
            String disposition, int status) {
        // Each family has its own power-of-two bit (guard 1, rate 2, circuit 8, config 16, plugin
        // 32, fallback 64, origin error 128, cache 256, request 512, challenge issued 1024,
        // challenge result 2048). A new family needs an unused bit.
        if (!FcEventBus.wants(FcEventBus.GUARD_MATCHED)) return;
        try {
            FcEventBus.publish(new GuardMatched(System.currentTimeMillis(),
                    node(), site, context.getRequestId(), rule, disposition, status,
                    uri(context), context.getClientType(),
                    context.getRateLimitKey(), context.getVisitorType()));
        } catch (RuntimeException ignored) {
            // defense in depth - a failing publish never breaks the request
        }
    }

    // ---- challenge.* ------------------------------------------------------

    /** A challenge was presented. */
    public static void challengeIssued(RequestContext context, String rule,
            String provider, String plugin) {
        // Challenge issuance has a bit separate from challenge results (2048), so either can be
        // wanted alone.
        if (!FcEventBus.wants(FcEventBus.CHALLENGE_ISSUED)) return;
        try {
            FcEventBus.publish(new ChallengeIssued(System.currentTimeMillis(),
                    node(), site, context.getRequestId(), rule, provider, plugin,
                    uri(context), context.getClientType(),
                    context.getRateLimitKey(), context.getVisitorType()));
        } catch (RuntimeException ignored) {
        }
    }

    /** Package-private: fired by {@link CoreEvidenceSigner}. */
    static void challengeResult(RequestContext context, String provider,
            String plugin, String outcome) {
        // Reached only after the signer's manifest checks passed, so a refused claim never
        // publishes a result.
        if (!FcEventBus.wants(FcEventBus.CHALLENGE_RESULT)) return;
        try {
            FcEventBus.publish(new ChallengeResult(System.currentTimeMillis(), node(),
                    site, context.getRequestId(), provider, plugin, outcome,
                    context.getRateLimitKey()));
        } catch (RuntimeException ignored) {
        }
    }

    // ---- rate.* -----------------------------------------------------------

    /** {@code rate.exceeded} family: a rate limit was exceeded. */
    public static void rateLimitExceeded(RequestContext context, String bucket,
            String rule, int limit, long windowMillis, String clientKey) {
        if (!FcEventBus.wants(FcEventBus.RATE_LIMIT_EXCEEDED)) return;
        try {
            FcEventBus.publish(new RateLimitExceeded(System.currentTimeMillis(),
                    node(), site, context.getRequestId(), bucket, rule, limit,
                    windowMillis, uri(context), clientKey));
        } catch (RuntimeException ignored) {
        }
    }

    // ---- circuit.* ---------------------------------------------------

    /** {@code circuit.state} family: a breaker transition. */
    public static void circuitStateChanged(String commandKey, String from,
            String to, float failureRate) {
        // Not request-bound, so there is no try/catch: a failing publish propagates to whoever
        // reported the breaker transition.
        if (!FcEventBus.wants(FcEventBus.CIRCUIT_STATE_CHANGED)) return;
        FcEventBus.publish(new CircuitStateChanged(System.currentTimeMillis(),
                node(), site, commandKey, from, to, failureRate));
    }

    // ---- config.* ---------------------------------------------------------

    /** {@code config.reloaded} family: a reload attempt closed. */
    public static void configReloaded(String file, boolean ok, int entries,
            List<String> reasons) {
        if (!FcEventBus.wants(FcEventBus.CONFIG_RELOADED)) return;
        // A null reasons list becomes an empty one, so the event never carries null reasons.
        FcEventBus.publish(new ConfigReloaded(System.currentTimeMillis(), node(),
                site, file, ok, entries,
                null == reasons ? List.of() : reasons));
    }

    // ---- plugin.state -----------------------------------------------------

    /** {@code plugin.state} family: a plugin's lifecycle state changed. */
    static void pluginStateChanged(String plugin, String state,
            String reason) {
        if (!FcEventBus.wants(FcEventBus.PLUGIN_STATE_CHANGED)) return;
        FcEventBus.publish(new PluginStateChanged(System.currentTimeMillis(),
                node(), site, plugin, state, reason));
    }

    // ---- origin.* ---------------------------------------------------------

    /**
     * {@code origin.error} family: an origin command did not deliver a success.
     * {@code latencyMillis} is the time between origin-call start and the failure.
     */
    public static void originError(RequestContext context, String command, String failure,
            int status, String uri, Throwable cause, long latencyMillis) {
        // The context may be null here; requestId() handles that, and the uri comes in as an
        // argument, truncated at 512 characters.
        if (!FcEventBus.wants(FcEventBus.ORIGIN_ERROR)) return;
        try {
            FcEventBus.publish(new OriginError(System.currentTimeMillis(), node(), site, requestId(context),
                    command, failure, status, truncate(uri), className(cause), latencyMillis));
        } catch (RuntimeException ignored) {
        }
    }

    /** {@code origin.fallback} family: a fallback response was served. */
    public static void fallbackServed(RequestContext context, String command, String failure,
            String uri, Throwable cause) {
        if (!FcEventBus.wants(FcEventBus.FALLBACK_SERVED)) return;
        try {
            FcEventBus.publish(new FallbackServed(System.currentTimeMillis(), node(), site, requestId(context),
                    command, failure, truncate(uri), className(cause)));
        } catch (RuntimeException ignored) {
        }
    }

    // ---- cache.* ----------------------------------------------------------

    /** {@code cache.invalidated} family: cache entries were invalidated. */
    public static void cacheInvalidated(String scope, String pattern) {
        if (!FcEventBus.wants(FcEventBus.CACHE_INVALIDATED)) return;
        // No try/catch: a failing publish reaches the caller that invalidated the entries.
        FcEventBus.publish(new CacheInvalidated(System.currentTimeMillis(), node(), site, scope, pattern));
    }

    // ---- request.completed (sampled) --------------------------------------

    /**
     * {@code request.completed} family: a top-level request finished. Requests are
     * sampled at {@link FcEventBus#requestSample()}; nested requests never publish.
     * The user agent is truncated at 512 characters.
     *
     * @param cacheable whether the response was cacheable
     * @param cache the cache outcome
     * @param runtime the request runtime, ms
     * @param body the delivered byte count
     */
    public static void requestCompleted(RequestContext context, boolean cacheable,
            String cache, long runtime, long body) {
        if (!FcEventBus.wants(FcEventBus.REQUEST_COMPLETED)) return;
        try { // defense in depth - a failing publish never breaks the request
            // Checked before the roll, so nested requests never draw from the sampler.
            if (!RequestContext.REQUEST_TYPE_TOPLEVEL.equals(context.getRequestType())) return; // expansions never publish
            // the sampling gate: an unsampled request formats no strings
            double roll = ThreadLocalRandom.current().nextDouble();
            // roll is in [0, 1): a sample rate of 1.0 publishes every top-level request and 0.0
            // none. The same roll travels with the event.
            if (roll >= FcEventBus.requestSample()) return;
            // Only a used fallback counts as an error, and only then is the fallback reason
            // attached.
            boolean errored = context.isFallbackUsed();
            String method = null == context.getRequest() ? null : context.getRequest().getMethod();
            FcEventBus.publish(new RequestCompleted(System.currentTimeMillis(), node(), site,
                    context.getRequestId(), method, uri(context),
                    errored ? "error" : "success", cacheable, cache,
                    runtime, body, context.getRateLimitKey(),
                    context.getClientType(),
                    context.getClientTypeRule(),
                    truncate(context.getUserAgent()),
                    errored ? context.getFallbackReason() : null,
                    context.getVisitorType()), roll);
        } catch (RuntimeException ignored) {
        }
    }

    // ---- helpers ----------------------------------------------------------

    /** Typed failure → the lowercase-dashed event vocabulary. */
    public static String failureName(Enum<?> failure) {
        // For example, CONNECT_TIMEOUT becomes "connect-timeout". Null stays null.
        return null == failure ? null : failure.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    private static String requestId(RequestContext context) {
        return null == context ? null : context.getRequestId();
    }

    private static String className(Throwable cause) {
        return null == cause ? null : cause.getClass().getName();
    }

    private static String truncate(String value) {
        if (null == value) {
            return null;
        }
        // Keeps the first 512 characters; for example, a 600-character value loses its last 88.
        return value.length() > 512 ? value.substring(0, 512) : value;
    }

    /**
     * Unlike requestId(), this needs a non-null context. The parts are joined as they stand: host
     * "h", URI "/a" and query "?q=1" give "h/a?q=1", and any missing part adds nothing.
     */
    public static String uri(RequestContext context) {
        // host + request URI + query string, each null-safe, bounded at 512 characters
        String uri = Objects.toString(context.getLanvaRenHost(), "")
                + Objects.toString(context.getRequestURI(), "")
                + Objects.toString(context.getRequestQueryString(), "");
        return uri.length() > FcEvent.MAX_URI_LENGTH ? uri.substring(0, FcEvent.MAX_URI_LENGTH) : uri;
    }
}
