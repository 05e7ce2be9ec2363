package org.lanvaren.plugin.host;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

import org.lanvaren.FCConfig;
import org.lanvaren.core.EvidenceCookies;
import org.lanvaren.core.RequestContext;
import org.lanvaren.plugin.PluginManifest;
import org.lanvaren.plugin.serve.PluginEndpoint;
import org.lanvaren.reqlog.RequestLogger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves plugins. A running plugin answers requests under {@code /fc-x/<id>/<path>}; an unknown id
 * is answered {@code 404}. Whatever the plugin writes goes out; a plugin failure becomes
 * {@code 503}.
 *
 * <p>This class also keeps the {@link Challenge} providers the running plugins offer, and counts
 * into each plugin's {@link PluginCounters counters}.
 *
 * <p>Bounded per plugin: at most {@code front-cache.plugins.<id>.max-concurrent} at once and at most
 * {@code front-cache.plugins.<id>.max-body} of request body; a busy plugin answers {@code 503} with
 * a {@code Retry-After} of {@value #BUSY_RETRY_AFTER_SECONDS}s.
 */
public final class PluginEndpoints {

    private static final Logger logger = LoggerFactory.getLogger(PluginEndpoints.class);

    /** The path prefix plugins are served under: {@code /fc-x/<id>/<path>}. */
    public static final String PREFIX = "/fc-x/";

    /** Per-plugin bound on in-flight requests; overrides {@link #DEFAULT_MAX_CONCURRENT}. */
    static final String MAX_CONCURRENT_PROPERTY = "front-cache.plugins.%s.max-concurrent";
    /**
     * Up to 32 requests per plugin run at once unless configured otherwise.
     */
    static final int DEFAULT_MAX_CONCURRENT = 32;
    /** Per-plugin bound on a request body; overrides {@link #DEFAULT_MAX_BODY}. */
    static final String MAX_BODY_PROPERTY = "front-cache.plugins.%s.max-body";
    /**
     * 65536 bytes, 64 KiB, of request body per plugin unless configured otherwise.
     */
    static final long DEFAULT_MAX_BODY = 65536L;
    /** The {@code Retry-After} on a {@code 503} for a busy plugin. */
    static final int BUSY_RETRY_AFTER_SECONDS = 5;
    /** The request-log label for a request to a plugin that is not running - answered 404. */
    static final String NO_PLUGIN = "plugin:none";
    /** At most one error line per plugin per minute - a broken plugin serves 503 to everyone,
        and must not write a log per request. */
    private static final long ERROR_LOG_INTERVAL_MILLIS = 60_000;
    /** The {@code Cache-Control} of every answer here: nothing is kept. */
    private static final String NO_STORE = "no-store, no-cache, max-age=0, must-revalidate";

    /**
     * A plugin that offers a challenge provider, and the cookies it uses. A provider is only
     * answered while {@code front-cache.visitor.cookie-secret} is set, since no pass can be signed
     * without it.
     */
    public record Challenge(String plugin, Set<String> cookies) {}

    /** What {@link #install} keeps of a running plugin. */
    static final class Served {
        final String id;
        final PluginManifest manifest;
        final PluginEndpoint endpoint;
        final PluginCounters counters;
        /** The per-plugin concurrency bound; beyond it a request is refused with {@value #BUSY_RETRY_AFTER_SECONDS}s. */
        final Semaphore permits;
        /** The per-plugin request-body bound, {@link #MAX_BODY_PROPERTY}. */
        final long maxBody;
        /** Epoch millis of the last internal-failure log line - see {@link #ERROR_LOG_INTERVAL_MILLIS}. */
        volatile long lastErrorLogged;

        Served(String id, PluginManifest manifest, PluginEndpoint endpoint, PluginCounters counters, int maxConcurrent, long maxBody) {
            this.id = id;
            this.manifest = manifest;
            this.endpoint = endpoint;
            this.counters = counters;
            // Each plugin has its own semaphore, so one saturated plugin never takes permits from
            // another. add reinstalls the same Served, so permits in use carry over.
            this.permits = new Semaphore(maxConcurrent);
            this.maxBody = maxBody;
        }
    }

    /** The running plugins by id, in registration order. */
    private static volatile Map<String, Served> endpoints = Map.of();
    /** Challenge providers by name: the offering plugin and its cookies. */
    private static volatile Map<String, Challenge> providers = Map.of();
    private static volatile boolean running = false;

    private PluginEndpoints() {
    }

    /** True when the path is {@code /fc-x} or under {@value #PREFIX}. */
    public static boolean isReserved(String uri) {
        // "/fc-x" and "/fc-x/anything" are reserved; "/fc-xy" is not.
        return null != uri && (uri.startsWith(PREFIX) || uri.equals(PREFIX.substring(0, PREFIX.length() - 1)));
    }

    /** True once {@link #install} has made plugins reachable, until {@link #clear}. */
    public static boolean isRunning() {
        return running;
    }

    /**
     * The plugin that answers a challenge {@code provider}, or {@code null} when none can: no
     * running plugin offers it, or no pass can be signed ({@link EvidenceCookies#isConfigured()}).
     */
    public static Challenge challenge(String provider) {
        if (null == provider) {
            return null;
        }
        Challenge challenge = providers.get(provider);
        // The signing secret is checked on every lookup, not at install. A provider is withheld
        // for as long as the secret is missing.
        return null != challenge && EvidenceCookies.isConfigured() ? challenge : null;
    }

    /**
     * Makes the running plugins reachable, in the map's order, and registers the challenge
     * providers they offer - the first plugin to offer a provider wins.
     */
    static synchronized void install(Map<String, Served> plugins) {
        // Ordered, so "first" follows the order of the plugins map.
        Map<String, Challenge> byProvider = new LinkedHashMap<>();
        for (Served served : plugins.values()) {
            for (String provider : served.manifest.challenges()) {
                Challenge previous = byProvider.putIfAbsent(provider, new Challenge(served.id, served.manifest.cookies()));
                if (null != previous) {
                    logger.warn("Plugin '{}' offers challenge provider '{}', which plugin '{}' already offers"
                            + " - the first one wins", served.id, provider, previous.plugin());
                }
            }
        }
        // The maps are written before running, and all three are volatile. A thread that sees
        // running true also sees the new maps.
        endpoints = Collections.unmodifiableMap(new LinkedHashMap<>(plugins));
        providers = Collections.unmodifiableMap(byProvider);
        running = true;
        for (Served served : plugins.values()) {
            logger.info("Plugin '{}' serves {}{}/ (at most {} at once){}", served.id, PREFIX, served.id,
                    served.permits.availablePermits(),
                    served.manifest.challenges().isEmpty() ? "" : " - challenge providers " + served.manifest.challenges());
        }
        if (!byProvider.isEmpty() && !EvidenceCookies.isConfigured()) {
            // A provider is running but no pass can be signed: every challenge rule degrades to a dry
            // run. Say so.
            logger.error("Challenge providers {} are started, but {} is not set - no pass can be signed,"
                    + " so every challenge rule acts as a dry run (or its else action)",
                    byProvider.keySet(), EvidenceCookies.SECRET_PROPERTY);
        }
    }

    /** Adds plugins to those already reachable. */
    static synchronized void add(Map<String, Served> plugins) {
        // A plugin already reachable under the same id is replaced but keeps its place in the
        // order. Providers are worked out afresh over all plugins.
        Map<String, Served> all = new LinkedHashMap<>(endpoints);
        all.putAll(plugins);
        install(all);
    }

    /** Makes no plugin reachable any more. */
    static synchronized void clear() {
        endpoints = Map.of();
        providers = Map.of();
        running = false;
    }

    /** True when {@code id} is installed and running. */
    static boolean serves(String id) {
        return endpoints.containsKey(id);
    }

    /**
     * What is kept of a running plugin, with its bounds read from the configuration.
     */
    static Served served(String id, PluginManifest manifest, PluginEndpoint endpoint, PluginCounters counters) {
        // The cast cannot overflow, because positive never returns more than Integer.MAX_VALUE.
        // The same cap applies to max-body.
        return new Served(id, manifest, endpoint, counters,
                (int) positive(String.format(MAX_CONCURRENT_PROPERTY, id), DEFAULT_MAX_CONCURRENT),
                positive(String.format(MAX_BODY_PROPERTY, id), DEFAULT_MAX_BODY));
    }

    private static long positive(String property, long fallback) {
        String raw = FCConfig.getProperty(property);
        // Absent takes the default; an unparseable or out-of-range value takes it too, with a warning.
        if (null == raw) {
            return fallback;
        }
        try {
            long value = Long.parseLong(raw.trim());
            // Zero and negatives fall back: "0" or "-1" take the default with a warning, as does
            // "3000000000", which exceeds an int.
            if (0 < value && value <= Integer.MAX_VALUE) {
                return value;
            }
        } catch (NumberFormatException ignored) {
            // warned below
        }
        logger.warn("{} is not a positive number: '{}' - using {}", property, raw, fallback);
        return fallback;
    }

    /**
     * Answers a request under {@value #PREFIX} with the named plugin's endpoint, or {@code 404}
     * when no such plugin runs. {@code redirectAllowed} is handed to the plugin's response, which
     * decides with it where a redirect may go.
     */
    public static void serve(RequestContext context, Predicate<String> redirectAllowed) {
        long started = System.currentTimeMillis();
        HttpServletResponse response = context.getResponse();
        HttpServletRequest request = context.getRequest();
        // The plugin is the FIRST segment, the remainder is its own concern.
        String rest = context.getRequestURI().length() > PREFIX.length() ? context.getRequestURI().substring(PREFIX.length()) : "";
        int slash = rest.indexOf('/');
        String id = -1 < slash ? rest.substring(0, slash) : rest;
        String path = -1 < slash ? rest.substring(slash) : "/";
        // The volatile map is read once, so an install during this request does not change which
        // plugin answers it.
        Served served = endpoints.get(id);
        if (null == served) {
            long bytes = plain(response, HttpServletResponse.SC_NOT_FOUND, "404 Not Found", 0);
            log(context, NO_PLUGIN, HttpServletResponse.SC_NOT_FOUND, started, bytes);
            return;
        }
        // Tagged with the plugin for refusals and failures too.
        String tag = "plugin:" + served.id;
        // Non-blocking: a request never waits for a permit and is answered busy at once.
        if (!served.permits.tryAcquire()) {
            // Bounded - a saturated plugin is answered busy.
            served.counters.serveRefused.increment();
            long bytes = plain(response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "503 Service Unavailable", BUSY_RETRY_AFTER_SECONDS);
            log(context, tag, HttpServletResponse.SC_SERVICE_UNAVAILABLE, started, bytes);
            return;
        }
        int status;
        long bytes;
        try {
            // The declared length is checked before any byte of the body is read.
            long declared = null == request ? -1 : request.getContentLengthLong();
            if (declared > served.maxBody) {
                served.counters.serveRefused.increment();
                status = HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE;
                bytes = plain(response, status, "413 Content Too Large", 0);
            } else {
                CorePluginRequest subject = new CorePluginRequest(context, served.id, path, served.manifest.cookies(), served.maxBody);
                CorePluginResponse answer = new CorePluginResponse(served.manifest.cookies(),
                        "https".equals(subject.scheme()), redirectAllowed);
                status = handle(served, subject, answer);
                // 0 is not an HTTP status. It is handle's sign that the plugin's own answer is to
                // be written.
                if (0 == status) {
                    status = answer.status();
                    bytes = answer.writeTo(response, NO_STORE);
                    served.counters.served.increment();
                } else {
                    // Only 413 and 503 reach this branch.
                    bytes = plain(response, status, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE == status ? "413 Content Too Large" : "503 Service Unavailable", 0);
                }
            }
        } finally {
            // Released on every path, including an exception while writing the answer; otherwise
            // the plugin would lose a permit for good.
            served.permits.release();
        }
        log(context, tag, status, started, bytes);
    }

    /**
     * Runs the plugin and tells how it ended: {@code 0} when {@code answer} holds its response,
     * {@code 413} for a body over the limit, {@code 503} for a failure - and a response over the
     * output bound counts as a failure.
     */
    private static int handle(Served served, CorePluginRequest subject, CorePluginResponse answer) {
        try {
            served.endpoint.handle(subject, answer);
            // The plugin returned normally, but its answer went over the output bound, which the
            // message gives as 2097152 bytes, 2 MiB.
            if (answer.overflowed()) {
                // What the plugin meant to say is not what went: like a crash, this one says 503.
                throw new IOException("the response is over 2097152 bytes");
            }
            return 0;
        } catch (CorePluginRequest.BodyTooLarge ignored) {
            // The plugin read the request body past the bound.
            served.counters.serveRefused.increment();
            return HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE;
        } catch (Throwable oops) {
            served.counters.serveFailed.increment();
            served.counters.errors.increment();
            // Once a minute at the most.
            long now = System.currentTimeMillis();
            // lastErrorLogged starts at 0, so the first failure always logs. With failures at 0s,
            // 30s and 61s, only the first and the last are logged.
            if (now - served.lastErrorLogged > ERROR_LOG_INTERVAL_MILLIS) {
                served.lastErrorLogged = now;
                logger.error("Plugin '" + served.id + "' failed to answer " + PREFIX + served.id + subject.path()
                        + " - answered 503 (logged at most once a minute)", oops);
            }
            return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
        }
    }

    /** FC's own plain-text answer, never cached. */
    private static long plain(HttpServletResponse response, int status, String reason, int retryAfterSeconds) {
        // The returned length is the body's size even when writing fails, so the request log
        // records what was meant to go.
        byte[] bytes = (reason + "\n").getBytes(StandardCharsets.UTF_8);
        try {
            response.setStatus(status);
            response.setHeader("Cache-Control", NO_STORE);
            response.setHeader("X-Content-Type-Options", "nosniff");
            // 0 means no Retry-After; only the busy answer passes a positive value.
            if (0 < retryAfterSeconds) {
                response.setHeader("Retry-After", Integer.toString(retryAfterSeconds));
            }
            response.setContentType("text/plain; charset=UTF-8");
            response.setContentLength(bytes.length);
            response.getOutputStream().write(bytes);
        } catch (Exception e) {
            logger.debug("Error writing a " + status + " for " + PREFIX + ": " + e);
        }
        return bytes.length;
    }

    /**
     * Logs a request served here as a served request; a logging failure does not affect the answer.
     */
    private static void log(RequestContext context, String tag, int status, long started, long length) {
        try {
            RequestLogger.logServedRequest(context.getLanvaRenHost() + context.getRequestURI() + context.getRequestQueryString(),
                    tag, status, System.currentTimeMillis() - started, length, context);
        } catch (RuntimeException e) {
            logger.debug("Could not log a " + PREFIX + " request: " + e);
        }
    }
}
