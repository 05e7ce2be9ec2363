package org.lanvaren.cache;

import java.io.File;
import java.util.List;

import org.lanvaren.core.RequestContext;
import org.lanvaren.core.WebResponse;

/**
 * The node's response cache, keyed by the cache key of a URL ({@code scheme://host[:port]} + path + query).
 */
public interface CacheProcessor {

    /**
     * The cached response, or null on a miss. Freshness is not checked here: the caller reads the
     * response's expire time map. A null context is an internal lookup and is not counted in
     * {@link FcCacheMetrics}.
     */
    WebResponse getFromCache(String url, RequestContext context);

    /** Stores the response under the key, replacing any earlier one. */
    void putToCache(String url, WebResponse response, RequestContext context);

    /** Removes every entry whose key contains a match of the regular expression {@code filter}. */
    void removeFromCache(String filter);

    void removeFromCacheAll();

    List<String> getCachedKeys();

    /** At most {@code max} of the cached keys. */
    List<String> getCachedKeys(int max);

    void patch();

    /** Removes the entries that are expired for every visitor type. */
    void purge();

    /** Sizes per tier; {@link CacheStats#NOT_TRACKED} when the processor reports none. */
    CacheStats getCacheStats();

    /**
     * Starts copying every entry to a new folder under {@code <home>/backup/} in the background.
     *
     * @return the folder, or null when a backup is already in progress
     */
    String backup();

    /**
     * Starts writing the cached keys, one a line, to {@code <home>/warmer/keys-<timestamp>.txt} in the background.
     *
     * @return the file, or null when a dump is already in progress
     */
    File dumpKeys();

    /** Releases the cache's resources; the processor is not used afterwards. */
    void shutdown();
}
