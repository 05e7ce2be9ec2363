package org.lanvaren.cache;

/**
 * Point-in-time size snapshot of a cache tier.
 *
 * Each {@link CacheProcessor} reports its own view. Fields whose size is not reported default to
 * {@link #UNKNOWN}.
 */
public class CacheStats {

    /** Sentinel for a metric the underlying provider does not report. */
    public static final long UNKNOWN = -1L;

    /** Placeholder returned when a cache processor cannot report anything. */
    public static final CacheStats NOT_TRACKED = new CacheStats(UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN);

    /**
     * Each count field may hold UNKNOWN independently; a provider can report entries but not
     * bytes.
     */
    private final long l1Entries;
    private final long l1Evictions;
    /**
     * Bytes held in the in-memory tier: the cached responses' payload bytes, summed as they are
     * written - not the cache's memory use. Responses with an unknown length count as 0, so this
     * is a floor.
     */
    private final long l1ContentBytes;
    private final long l2Entries;
    private final long l2DiskBytes;

    /**
     * Four-value form for providers that cannot report in-memory content bytes; that figure is set
     * to UNKNOWN.
     */
    public CacheStats(long l1Entries, long l1Evictions, long l2Entries, long l2DiskBytes) {
        this(l1Entries, l1Evictions, UNKNOWN, l2Entries, l2DiskBytes);
    }

    public CacheStats(long l1Entries, long l1Evictions, long l1ContentBytes, long l2Entries, long l2DiskBytes) {
        this.l1Entries = l1Entries;
        this.l1Evictions = l1Evictions;
        this.l1ContentBytes = l1ContentBytes;
        this.l2Entries = l2Entries;
        this.l2DiskBytes = l2DiskBytes;
    }

    /** Entries currently held in the in-memory (heap) tier, or {@link #UNKNOWN}. */
    public long getL1Entries() {
        return l1Entries;
    }

    /** Evictions from the in-memory tier, or {@link #UNKNOWN}. */
    public long getL1Evictions() {
        return l1Evictions;
    }

    /** Bytes held in the in-memory tier, or {@link #UNKNOWN}. See the field for what this does and does not mean. */
    public long getL1ContentBytes() {
        return l1ContentBytes;
    }

    /** Entries currently held on the persistent disk tier, or {@link #UNKNOWN}. */
    public long getL2Entries() {
        return l2Entries;
    }

    /** Bytes used by the persistent disk tier, or {@link #UNKNOWN}. */
    public long getL2DiskBytes() {
        return l2DiskBytes;
    }

    /**
     * True for any value except exactly UNKNOWN, so 0 or another negative number counts as
     * tracked. It reads no state of this instance.
     */
    public boolean isTracked(long value) {
        return UNKNOWN != value;
    }

    @Override
    public String toString() {
        return "CacheStats{l1Entries=" + l1Entries
            + ", l1Evictions=" + l1Evictions
            + ", l1ContentBytes=" + l1ContentBytes
            + ", l2Entries=" + l2Entries
            + ", l2DiskBytes=" + l2DiskBytes + "}";
    }
}
