package org.lanvaren.module;

import java.io.File;

import org.lanvaren.cache.CacheProcessor;

/**
 * What a module can see of the node.
 *
 * @deprecated Modules are retired in favour of the plugin model; see
 *     {@link org.lanvaren.plugin.host.BundledPluginContext}, which
 *     carries the same property and cache reads.
 */
@Deprecated
public interface ModuleContext {
    /**
     * The node's public domain, the same value the replacing plugin context exposes through
     * publicDomain().
     */
    String publicDomain();

    /** The lanvaren home directory, if set. */
    File lanvarenHome();

    /** A host property, or null if unset. */
    String property(String key);

    /**
     * The already-initialized cache processor, or null if it has not been
     * created yet.
     */
    CacheProcessor existingCacheProcessor();

    /** The token a self-warm request is expected to carry. */
    String warmRequestToken();
}
