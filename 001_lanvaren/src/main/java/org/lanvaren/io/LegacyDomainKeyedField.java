package org.lanvaren.io;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Conversion helpers between a flat {@code Set<entry>} and the legacy
 * per-domain {@code Map<domain, Set<entry>>} shape.
 */
final class LegacyDomainKeyedField {

    /** Sentinel domain string used when wrapping a flat Set onto a legacy
     *  per-domain Map.
     */
    static final String LEGACY_DOMAIN_KEY = "default-domain";

    private LegacyDomainKeyedField() { }

    /**
     * Wraps a flat Set as a single-entry legacy Map keyed by
     * {@link #LEGACY_DOMAIN_KEY}. Returns null when the input is null.
     *
     * @param flat the flat Set (e.g. botKeywords)
     * @param <T>  element type
     * @return a singleton map keyed by the legacy sentinel domain, or
     *         null if {@code flat} is null
     */
    static <T> Map<String, Set<T>> wrap(Set<T> flat) {
        if (null == flat) return null;
        // The singleton map is immutable, so callers cannot add domains. Its only value is the
        // flat set instance itself, so changes to that set show through both views.
        return Collections.singletonMap(LEGACY_DOMAIN_KEY, flat);
    }

    /**
     * Flattens a legacy per-domain Map into a single union Set.
     * Returns null when input is null.
     *
     * @param byDomain legacy per-domain map (e.g. bots)
     * @param <T>      element type
     * @return the union across all domain values, or null if input is null
     */
    static <T> Set<T> flatten(Map<String, Set<T>> byDomain) {
        if (null == byDomain) return null;
        // LinkedHashSet drops duplicates and keeps first-seen order. For example, {a:[x,y],
        // b:[y,z]} flattens to [x,y,z], in the map's own iteration order.
        Set<T> union = new LinkedHashSet<>();
        for (Set<T> domainEntries : byDomain.values()) {
            // Null domain values are skipped. An empty map yields an empty set, not null.
            if (null != domainEntries) union.addAll(domainEntries);
        }
        return union;
    }
}
