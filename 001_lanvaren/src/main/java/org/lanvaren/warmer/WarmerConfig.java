/*
 * Reads the warmer's front-cache.warmer.* settings, plus front-cache.default-domain, into an
 * immutable snapshot. Each number is parsed and then clamped into a usable range. current builds a
 * new snapshot from FCConfig on every call, so a changed setting shows up only in snapshots built
 * after the change. Blank or whitespace-only values count as unset everywhere, and an unparsable
 * number logs a warning and falls back to its default.
 */
package org.lanvaren.warmer;

import java.util.Objects;
import java.util.Properties;

import org.lanvaren.FCConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Warmer-specific effective values from front-cache.warmer.*.  Missing or unreadable values fall
 * back to the code-side defaults.
 */
public final class WarmerConfig {

    /**
     * Used only to warn about values that do not parse as a number.
     */
    private static final Logger logger = LoggerFactory.getLogger(WarmerConfig.class);

    /** front-cache.warmer.enabled - master switch. */
    public static final String ENABLED = "front-cache.warmer.enabled";
    /** front-cache.warmer.list-write - whether the list may be written. */
    public static final String LIST_WRITE = "front-cache.warmer.list-write";
    /** front-cache.warmer.key-base - default key base (scheme://host[:port]). */
    public static final String KEY_BASE = "front-cache.warmer.key-base";
    /** front-cache.warmer.loopback-url - warm-request target. */
    public static final String LOOPBACK_URL = "front-cache.warmer.loopback-url";
    /** front-cache.warmer.default-delay-ms - default pause between two requests. */
    public static final String DEFAULT_DELAY_MS = "front-cache.warmer.default-delay-ms";
    /** front-cache.warmer.max-concurrency - concurrency cap. */
    public static final String MAX_CONCURRENCY = "front-cache.warmer.max-concurrency";
    /** front-cache.warmer.request-timeout-ms - per-request timeout. */
    public static final String REQUEST_TIMEOUT_MS = "front-cache.warmer.request-timeout-ms";
    /** front-cache.warmer.auto-pause-after-failures - failure count before pausing (0 = off). */
    public static final String AUTO_PAUSE_AFTER_FAILURES = "front-cache.warmer.auto-pause-after-failures";
    /** front-cache.warmer.user-agent - User-Agent of warm requests. */
    public static final String USER_AGENT = "front-cache.warmer.user-agent";
    /** front-cache.warmer.edit-max-bytes - size limit for editing (bytes). */
    public static final String EDIT_MAX_BYTES = "front-cache.warmer.edit-max-bytes";
    /** front-cache.warmer.max-list-bytes - list size cap (bytes). */
    public static final String MAX_LIST_BYTES = "front-cache.warmer.max-list-bytes";
    /** front-cache.warmer.max-list-entries - list line cap. */
    public static final String MAX_LIST_ENTRIES = "front-cache.warmer.max-list-entries";

    /** Upper bound no max-concurrency value can exceed. */
    public static final int HARD_MAX_CONCURRENCY = 32;

    /** Default User-Agent of warm requests. */
    public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (compatible; Lanvaren-WarmerBot)";

    /**
     * Package-private and final, so a snapshot never changes once the constructor has run.
     */
    final boolean enabled;
    final boolean listWrite;
    final String keyBase;
    final String loopbackUrl;
    final long defaultDelayMs;
    final int maxConcurrency;
    final int requestTimeoutMs;
    final int autoPauseAfterFailures;
    final String userAgent;
    final long editMaxBytes;
    final long maxListBytes;
    final long maxListEntries;
    final String publicDomain;

    WarmerConfig(Properties props) {
        enabled = bool(props, ENABLED, true);
        listWrite = bool(props, LIST_WRITE, true);
        keyBase = trimmedOrNull(props.getProperty(KEY_BASE));
        loopbackUrl = trimmedOrNull(props.getProperty(LOOPBACK_URL));
        // A negative delay becomes 0, meaning no pause between requests.
        defaultDelayMs = Math.max(0, number(props, DEFAULT_DELAY_MS, 200));
        // Clamped to 1..32, for example 100 gives 32, 0 gives 1 and an unset value gives 4, so the
        // int cast always fits.
        maxConcurrency = (int) Math.max(1, Math.min(HARD_MAX_CONCURRENCY, number(props, MAX_CONCURRENCY, 4)));
        // Anything under one second is raised to 1000 ms, for example 500 gives 1000.
        requestTimeoutMs = (int) Math.max(1000, number(props, REQUEST_TIMEOUT_MS, 60_000));
        // A negative value becomes 0, the documented off value.
        autoPauseAfterFailures = (int) Math.max(0, number(props, AUTO_PAUSE_AFTER_FAILURES, 20));
        String ua = trimmedOrNull(props.getProperty(USER_AGENT));
        // A blank user-agent setting falls back to DEFAULT_USER_AGENT rather than sending an empty
        // header.
        userAgent = Objects.isNull(ua) ? DEFAULT_USER_AGENT : ua;
        editMaxBytes = Math.max(0, number(props, EDIT_MAX_BYTES, 256 * 1024));
        // Both list caps are at least 1, so a 0 or negative setting never means no list at all.
        maxListBytes = Math.max(1, number(props, MAX_LIST_BYTES, 64 * 1024 * 1024));
        maxListEntries = Math.max(1, number(props, MAX_LIST_ENTRIES, 1_000_000));
        String domain = trimmedOrNull(props.getProperty("front-cache.default-domain"));
        // The literal "default-domain" is treated as unset. The comparison is case-sensitive and
        // done after trimming.
        publicDomain = Objects.isNull(domain) || "default-domain".equals(domain) ? null : domain;
    }

    /** Reads the current configuration. */
    public static WarmerConfig current() {
        // Builds a new snapshot on each call instead of caching one.
        return new WarmerConfig(FCConfig.getProperties());
    }

    private static String trimmedOrNull(String value) {
        if (Objects.isNull(value)) {
            return null;
        }
        String t = value.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1" yields false
     * rather than the default.
     */
    private static boolean bool(Properties props, String key, boolean defaultValue) {
        String value = trimmedOrNull(props.getProperty(key));
        return Objects.isNull(value) ? defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * Parsing happens before the caller clamps, so "abc" or "4.5" for max-concurrency yields the
     * default 4 with a warning, while "-3" parses and is then clamped to 1.
     */
    private static long number(Properties props, String key, long defaultValue) {
        String value = trimmedOrNull(props.getProperty(key));
        if (Objects.isNull(value)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            logger.warn("Invalid " + key + "=" + value + " - using " + defaultValue);
            return defaultValue;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isListWrite() {
        return listWrite;
    }

    public String getKeyBase() {
        return keyBase;
    }

    public String getLoopbackUrl() {
        return loopbackUrl;
    }

    public long getDefaultDelayMs() {
        return defaultDelayMs;
    }

    /**
     * Always within 1..HARD_MAX_CONCURRENCY.
     */
    public int getMaxConcurrency() {
        return maxConcurrency;
    }

    public int getRequestTimeoutMs() {
        return requestTimeoutMs;
    }

    public int getAutoPauseAfterFailures() {
        return autoPauseAfterFailures;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public long getEditMaxBytes() {
        return editMaxBytes;
    }

    public long getMaxListBytes() {
        return maxListBytes;
    }

    public long getMaxListEntries() {
        return maxListEntries;
    }

    /** The configured default domain, or null when unset or left at "default-domain". */
    public String getPublicDomain() {
        return publicDomain;
    }
}
