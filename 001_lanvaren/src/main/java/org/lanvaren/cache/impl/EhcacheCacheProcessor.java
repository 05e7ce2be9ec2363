package org.lanvaren.cache.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.DiskStoreConfiguration;

import org.lanvaren.cache.CacheProcessor;
import org.lanvaren.cache.CacheProcessorBase;
import org.lanvaren.cache.CacheStats;
import org.lanvaren.cache.FcCacheMetrics;
import org.lanvaren.core.FCUtils;
import org.lanvaren.core.WebResponse;
import org.lanvaren.plugin.event.CacheInvalidated;
import org.lanvaren.plugin.host.CoreEvents;

/**
 * Two-tier cache on Ehcache 2: a memory tier (L1) over a disk tier (L2) in {@code <home>/cache}, kept across
 * restarts.
 *
 * <p>The memory tier holds {@value #L1_MAX_ENTRIES} entries, the disk tier {@value #L2_MAX_ENTRIES}. The disk tier
 * holds every entry and the memory tier the ones read lately; past the disk limit the least recently used
 * entries are evicted. Entries never expire in Ehcache itself: freshness is read from each response's
 * expire time map, and {@link #purge()} drops the stale ones.
 */
public class EhcacheCacheProcessor extends CacheProcessorBase implements CacheProcessor {

    private static final String CACHE_NAME = "webResponses";

    static final int L1_MAX_ENTRIES = 10000;
    static final int L2_MAX_ENTRIES = 100000;

    /** Ehcache managers need distinct names in one JVM. */
    private static final AtomicInteger managers = new AtomicInteger();

    private final net.sf.ehcache.CacheManager manager;
    private final Cache cache;
    private final L1ByteCounter l1Bytes = new L1ByteCounter();

    public EhcacheCacheProcessor() {
        final File dir = new File(home(), "cache");
        final CacheConfiguration cacheConfig = new CacheConfiguration(CACHE_NAME,
                L1_MAX_ENTRIES)
                .maxEntriesLocalDisk(L2_MAX_ENTRIES)
                .eternal(true)
                .diskPersistent(true)
                .statistics(true);
        final Configuration config = new Configuration()
                .name("lanvaren-cache-" + managers.incrementAndGet())
                .diskStore(new DiskStoreConfiguration().path(dir.getAbsolutePath()))
                .updateCheck(false)
                .cache(cacheConfig);
        manager = new net.sf.ehcache.CacheManager(config);
        cache = manager.getCache(CACHE_NAME);
        cache.getCacheEventNotificationService().registerListener(l1Bytes);
    }

    @Override
    protected WebResponse getFromCacheImpl(String url) {
        final Element element = cache.get(url);
        return null == element ? null : (WebResponse) element.getObjectValue();
    }

    @Override
    protected void putToCacheImpl(String url, WebResponse component) {
        cache.put(new Element(url, component));
    }

    @Override
    protected FcCacheMetrics.Outcome hitOutcome(String url) {
        return cache.isElementInMemory(url) ? FcCacheMetrics.Outcome.HIT_L1 : FcCacheMetrics.Outcome.HIT_L2;
    }

    @Override
    public void removeFromCache(String filter) {
        final Pattern pattern = Pattern.compile(filter);
        for (String key : getCachedKeys()) {
            if (pattern.matcher(key).find()) {
                cache.remove(key);
            }
        }
        CoreEvents.cacheInvalidated(CacheInvalidated.SCOPE_FILTER, filter);
    }

    @Override
    public void removeFromCacheAll() {
        cache.removeAll();
        CoreEvents.cacheInvalidated(CacheInvalidated.SCOPE_ALL, null);
    }

    @Override
    public List<String> getCachedKeys() {
        final List<String> keys = new ArrayList<>();
        for (Object key : cache.getKeys()) {
            keys.add((String) key);
        }
        return keys;
    }

    /** Writes the memory tier through to the disk tier, so the files on disk hold every entry. */
    @Override
    public void patch() {
        cache.flush();
    }

    @Override
    public void purge() {
        for (String key : getCachedKeys()) {
            // getQuiet: a purge neither counts as a read nor brings the entry into memory
            final Element element = cache.getQuiet(key);
            if (null != element && isExpired((WebResponse) element.getObjectValue())) {
                cache.remove(key);
            }
        }
        cache.evictExpiredElements();
        CoreEvents.cacheInvalidated(CacheInvalidated.SCOPE_PURGE, null);
    }

    /** Expired when no visitor type in the response's expire time map is still fresh. */
    static boolean isExpired(WebResponse response) {
        final Map<String, Long> expireTimeMap = response.getExpireTimeMap();
        if (null != expireTimeMap) {
            for (String visitorType : expireTimeMap.keySet()) {
                if (!FCUtils.isWebComponentExpired(expireTimeMap, visitorType)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * L2 counts the entries held on disk only, so L1 + L2 is the number of entries. Evictions are the entries
     * dropped from the cache: an entry leaving the memory tier stays on disk.
     */
    @Override
    public CacheStats getCacheStats() {
        final long l1 = cache.getMemoryStoreSize();
        return new CacheStats(l1, cache.getLiveCacheStatistics().getEvictedCount(), l1Bytes.bytes(),
                Math.max(0L, cache.getSize() - l1), cache.calculateOnDiskSize());
    }

    @Override
    public void shutdown() {
        manager.shutdown();
    }
}
