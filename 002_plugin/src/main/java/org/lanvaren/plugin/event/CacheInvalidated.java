package org.lanvaren.plugin.event;

/**
 * Cached content was invalidated, with a scope of {@link #SCOPE_FILTER}, {@link #SCOPE_ALL}
 * or {@link #SCOPE_PURGE}.
 */
public record CacheInvalidated(
        long time, String node, String site,
        /** {@link #SCOPE_FILTER}, {@link #SCOPE_ALL} or {@link #SCOPE_PURGE}. */
        String scope,
        /** The invalidation filter. */
        String filter
) implements FcEvent {

    /**
     * Scope values are plain strings. The record does not check its scope argument, so a value
     * outside these three is stored unchanged.
     */
    public static final String TYPE = "cache.invalidated";
    public static final String SCOPE_FILTER = "filter";
    public static final String SCOPE_ALL = "all";
    public static final String SCOPE_PURGE = "purge";

    @Override
    public String type() {
        return TYPE;
    }
}
