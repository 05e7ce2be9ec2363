package org.lanvaren.cache.impl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.lanvaren.core.WebResponse;

/**
 * Sums the payload bytes of the {@link WebResponse}s held in the in-memory cache, by attribution:
 * each entry's bytes are added when it is put and removed when it is dropped, so repeated puts of
 * one key do not double count.
 *
 * This measures payload, not the cache's own bookkeeping. Entries whose length is unknown count as
 * zero, so the figure is a floor.
 */
class L1ByteCounter implements CacheEventListener {

    /** Running total; may go briefly negative. Clamped on read. */
    private final AtomicLong bytes = new AtomicLong();

    /** Size recorded at put time per key, so a death event subtracts what was added rather than re-reading a value that may already be gone. */
    private final ConcurrentHashMap<String, Long> sizes = new ConcurrentHashMap<>();

    /** Bytes currently held in the in-memory tier, clamped to zero. */
    long bytes() {
        return Math.max(0L, bytes.get());
    }

    /** Number of entries currently tracked. */
    int trackedEntries() {
        return sizes.size();
    }

    private static String keyOf(Element element) {
        // Keys are tracked by toString(), so two keys with the same string form share one size
        // slot.
        final Object key = null == element ? null : element.getObjectKey();
        return null == key ? null : key.toString();
    }

    private static long sizeOf(Element element) {
        final Object value = null == element ? null : element.getObjectValue();
        // Values that are not WebResponse are still tracked as entries, each counting 0 bytes.
        if (!(value instanceof WebResponse)) {
            return 0L;
        }
        // A negative length means unknown; count it as zero.
        final long length = ((WebResponse) value).getContentLength();
        return length < 0 ? 0L : length;
    }

    private void added(Element element) {
        final String key = keyOf(element);
        // An element with no key is neither tracked nor counted.
        if (null == key) {
            return;
        }
        final long size = sizeOf(element);
        // Worked example: key A is put at 500 bytes and later updated to 300. The second put
        // displaces 500, so the total moves by -200 and ends at 300, not 800.
        final Long displaced = sizes.put(key, size);
        // A replaced entry's size is taken back before the new one is counted.
        bytes.addAndGet(size - (null == displaced ? 0L : displaced));
    }

    private void dropped(Element element) {
        final String key = keyOf(element);
        if (null == key) {
            return;
        }
        // A drop for a key that was never put, or already dropped, subtracts nothing, so a
        // repeated death event does no harm.
        final Long counted = sizes.remove(key);
        if (null != counted) {
            bytes.addAndGet(-counted);
        }
    }

    @Override
    public void notifyElementPut(Ehcache cache, Element element) {
        added(element);
    }

    @Override
    public void notifyElementUpdated(Ehcache cache, Element element) {
        added(element);
    }

    @Override
    public void notifyElementRemoved(Ehcache cache, Element element) {
        dropped(element);
    }

    @Override
    public void notifyElementExpired(Ehcache cache, Element element) {
        dropped(element);
    }

    @Override
    public void notifyElementEvicted(Ehcache cache, Element element) {
        dropped(element);
    }

    @Override
    public void notifyRemoveAll(Ehcache cache) {
        // A whole-cache clear resets both the per-key sizes and the total.
        sizes.clear();
        bytes.set(0L);
    }

    @Override
    public void dispose() {
        // The cache argument is ignored, so passing null is fine here.
        notifyRemoveAll(null);
    }

    /** Never copied onto another cache: each cache needs its own counter. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException(getClass().getName() + " holds per-cache state and must not be cloned");
    }
}
