package org.lanvaren.resilience;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Canonical command-key names, and a bridge from them onto the legacy metric names.
 */
public class FcCommandKeys {

    public static final String INPUT_REQUEST = "Input-Request";
    public static final String INCLUDE_REQUEST = "Include-Request";
    /**
     * Has no entry in LEGACY_COMMAND_KEYS, so its metrics are reported only under this canonical
     * name.
     */
    public static final String WARM_REQUEST = "Warm-Request";

    public static final String CACHE_HIT = "Cache-Hit";

    public static final String CACHE_MISS = "Cache-Miss";

    public static final String CACHE_BYPASS = "Cache-Bypass";

    /** Filter mode's origin command; SEMAPHORE isolation unless configured otherwise. */
    public static final String WEB_FILTER = "Web-Filter";

    public static final String ORIGIN_POOL = "OriginPool";

    /**
     * Canonical command key -> legacy name. A key without an entry has no separate legacy name.
     */
    public static final Map<String, String> LEGACY_COMMAND_KEYS;
    static {
        // LinkedHashMap keeps declaration order for anyone iterating the bridge. The unmodifiable
        // wrapper makes the published map read-only.
        Map<String, String> m = new LinkedHashMap<>();
        m.put(INPUT_REQUEST, "Input-Requests");
        m.put(INCLUDE_REQUEST, "Include-Requests");
        m.put(CACHE_HIT, "Cache-Hits");
        // This legacy name does not follow the plural pattern of the others, so look it up here
        // rather than derive it.
        m.put(CACHE_MISS, "Cache-Origin-http");
        m.put(CACHE_BYPASS, "Origin-Hits");
        LEGACY_COMMAND_KEYS = Collections.unmodifiableMap(m);
    }

    /**
     * Same bridge for thread pool names.
     */
    public static final Map<String, String> LEGACY_THREAD_POOL_KEYS;
    static {
        Map<String, String> m = new LinkedHashMap<>();
        m.put(ORIGIN_POOL, "OriginHitsPool");
        LEGACY_THREAD_POOL_KEYS = Collections.unmodifiableMap(m);
    }

    private FcCommandKeys() {
    }
}
