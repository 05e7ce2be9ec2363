package org.lanvaren.cache.impl;

import java.util.List;

import org.lanvaren.cache.CacheProcessor;
import org.lanvaren.cache.CacheProcessorBase;
import org.lanvaren.core.WebResponse;

/**
 * Cache strategy that disables all caching: nothing is stored and read requests never hit the cache.
 */
public class NoopCacheProcessor extends CacheProcessorBase implements CacheProcessor {

    @Override
    public WebResponse getFromCacheImpl(String url) {
        // Always null, so every lookup is a miss and the response is always fetched from origin.
        return null;
    }

    @Override
    public void putToCacheImpl(String url, WebResponse component) {
    }

    @Override
    public void removeFromCache(String filter) {
    }

    @Override
    public void removeFromCacheAll() {
    }

    @Override
    public List<String> getCachedKeys() {
        // Immutable and always empty; callers must not add to it.
        return List.of();
    }

    @Override
    public void patch() {
    }

    @Override
    public void purge() {
    }
}
