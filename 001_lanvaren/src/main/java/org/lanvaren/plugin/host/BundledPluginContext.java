package org.lanvaren.plugin.host;

import org.lanvaren.cache.CacheProcessor;
import org.lanvaren.plugin.PluginContext;

/**
 * The server-side view a bundled plugin gets of the node it runs inside:
 * {@link PluginContext} plus host property and cache reads.
 */
public interface BundledPluginContext extends PluginContext {
    /** A host property, or null. */
    String property(String key);

    /**
     * The already-initialized cache processor, or null if the cache has
     * not been created yet.
     */
    CacheProcessor existingCacheProcessor();

    /** The token a self-warm request is spelled with. */
    String warmRequestToken();
}
