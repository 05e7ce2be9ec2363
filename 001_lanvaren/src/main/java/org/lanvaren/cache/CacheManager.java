package org.lanvaren.cache;

import org.lanvaren.FCConfig;
import org.lanvaren.cache.impl.EhcacheCacheProcessor;
import org.lanvaren.cache.impl.NoopCacheProcessor;

/**
 * Holds the node's one cache processor, chosen by {@code front-cache.cache.processor}: {@code ehcache}
 * (default) or {@code noop}.
 */
public final class CacheManager {

    private static CacheProcessor instance;

    private CacheManager() {
    }

    /** The cache processor, created on the first call. */
    public static synchronized CacheProcessor getInstance() {
        if (null == instance) {
            final String name = FCConfig.getProperty("front-cache.cache.processor", "ehcache");
            instance = switch (name) {
                case "ehcache" -> new EhcacheCacheProcessor();
                case "noop" -> new NoopCacheProcessor();
                default -> throw new IllegalStateException("unknown front-cache.cache.processor: " + name);
            };
        }
        return instance;
    }

    /** The cache processor, or null when none was created; never creates one. */
    public static synchronized CacheProcessor existingInstance() {
        return instance;
    }

    /** Shuts the cache processor down; the next {@link #getInstance()} creates a new one. */
    public static synchronized void destroy() {
        if (null != instance) {
            instance.shutdown();
            instance = null;
        }
    }
}
