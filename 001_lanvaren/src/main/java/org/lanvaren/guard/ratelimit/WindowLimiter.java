package org.lanvaren.guard.ratelimit;

import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.LongAdder;

/** A lock-free fixed-window counting limiter: an {@link AtomicLongArray} of packed slots indexed
 *  by the key hash, with no per-key object and no map.
 *
 *  <p>Each slot is one CAS word: bits 0..19 the count, bits 20..43 the window number (millis / window),
 *  bits 44..63 a 20-bit fingerprint of the key that owns the slot. A key that finds another key on its
 *  slot takes it over and restarts its count at 0 — a hash collision never <em>locks</em> anyone out,
 *  it may (rarely) raise somebody's ceiling.</p>
 *
 *  <p>A lost CAS retries on the current value; after {@value #MAX_CAS_RETRIES} retries
 *  the request is <em>allowed</em> (fail-open under contention). One window size per limiter,
 *  so the packed word carries no window size, and the retry hint points at the current window end.</p> */
public class WindowLimiter {

	// packed word: |20: fingerprint|24: window|20: count|
	static final int COUNT_BITS = 20;
	static final int WINDOW_BITS = 24;
	static final int TAG_BITS = 20;

	private static final int WINDOW_SHIFT = COUNT_BITS;
	private static final int TAG_SHIFT = COUNT_BITS + WINDOW_BITS;
	static final long COUNT_MASK = (1L << COUNT_BITS) - 1;
	private static final long WINDOW_MASK = (1L << WINDOW_BITS) - 1;
	private static final long TAG_MASK = (1L << TAG_BITS) - 1;

	// the counter saturates at COUNT_MASK instead of wrapping around, so the largest usable limit
	// is one below it
	public static final int MAX_LIMIT = (int) COUNT_MASK - 1;

	private static final int MAX_CAS_RETRIES = 2;

	// base of the monotonic clock — immune to wall-clock steps
	private static final long NANO_BASE = System.nanoTime();

	private final String bucket;
	private final int limit;
	private final long windowMillis;
	private final AtomicLongArray slots;
	private final int indexMask;

	// slots taken over from another key
	private final LongAdder takeovers = new LongAdder();

	// transitions over the limit, at most once per key and window
	private final LongAdder overLimit = new LongAdder();

	/** bit 62 of the value returned by {@link #checkAndCountFlagged}: this request pushed the
	 *  window over the limit — true at most once per key per window. */
	public static final long FIRST_OVER_LIMIT = 1L << 62;

	public WindowLimiter(String bucket, int limit, long windowMillis, int slotCount) {
		this.bucket = bucket;
		this.limit = limit;
		this.windowMillis = windowMillis;
		this.slots = new AtomicLongArray(slotCount);  // slotCount is expected to be a power of two
		this.indexMask = slotCount - 1;
	}

	/** Monotonic milliseconds since class initialisation. */
	public static long nowMillis() {
		// Integer division drops the sub-millisecond part. Being based on nanoTime, the value does
		// not jump with wall-clock changes.
		return (System.nanoTime() - NANO_BASE) / 1_000_000L;
	}

	/**
	 * Counts one request for this key and decides.
	 *
	 * @param keyHash See {@link #hash}.
	 * @param nowMillis See {@link #nowMillis}.
	 * @return 0 if the request is allowed; otherwise the number of milliseconds until the end of the
	 *         current window.
	 */
	public long checkAndCount(final long keyHash, final long nowMillis) {
		return checkAndCountFlagged(keyHash, nowMillis) & ~FIRST_OVER_LIMIT;
	}

	/**
	 * Like {@link #checkAndCount} — but the return value additionally carries {@link #FIRST_OVER_LIMIT}
	 * if this very call pushed the window over the limit.
	 */
	public long checkAndCountFlagged(final long keyHash, final long nowMillis) {

		// Window number modulo 2^24: with 1000 ms windows, now 5400 gives window 5.
		final long window = (nowMillis / windowMillis) & WINDOW_MASK;
		// The low bits choose the slot; with 1024 slots these are bits 0..9.
		final int index = (int)(keyHash & indexMask);
		// The top 20 bits of the hash, bits 44..63, become the fingerprint.
		final long tag = (keyHash >>> TAG_SHIFT) & TAG_MASK;
		final long nonZeroTag = (0 == tag) ? 1 : tag;  // 0 means "empty slot"

		// MAX_CAS_RETRIES of 2 allows up to three attempts.
		for (int attempt = 0; attempt <= MAX_CAS_RETRIES; attempt++) {
			long current = slots.get(index);
			long count;
			boolean takeover = false;
			if (0 == current || ((current >>> TAG_SHIFT) & TAG_MASK) != nonZeroTag) {
				// empty slot or another key owns it — restart this key's window, count the takeover
				count = 0;
				// An empty slot is not a takeover; only a slot held by another fingerprint counts
				// as one.
				takeover = 0 != current;
			} else if (((current >>> WINDOW_SHIFT) & WINDOW_MASK) != window) {
				// window expired — fresh count for this key
				count = 0;
			} else {
				count = current & COUNT_MASK;
			}
			long next = count + 1;
			// Saturate so the count never carries into the window bits.
			if (next > COUNT_MASK) next = COUNT_MASK;
			long updated = (nonZeroTag << TAG_SHIFT) | (window << WINDOW_SHIFT) | next;
			// Fails when another thread changed the slot since the read; the loop then rereads and
			// recomputes.
			if (slots.compareAndSet(index, current, updated)) {
				if (takeover) takeovers.increment();
				// With limit 3, calls one to three pass, the fourth returns the flag, and later
				// ones return only the wait.
				if (next <= limit) return 0;
				// only the call that moves the count from exactly the limit past it carries the flag
				if (count == limit) {
					overLimit.increment();
					return millisToWindowEnd(nowMillis) | FIRST_OVER_LIMIT;
				}
				return millisToWindowEnd(nowMillis);
			}
		}
		// lost every round to contention — fail open rather than spin
		return 0;
	}

	/** Milliseconds until the end of the current window. */
	private long millisToWindowEnd(long nowMillis) {
		// With 1000 ms windows and now 5400 this gives 600. The result lies in 1..windowMillis and
		// is never 0.
		return windowMillis - (nowMillis % windowMillis);
	}

	/** Hash of the key within the bucket, as expected by {@link #checkAndCount}.
	 *  FNV-1a over bucket, separator and key, followed by a murmur3 finaliser, so the
	 *  fingerprint in the high bits is independent of the index in the low bits. */
	public static long hash(String bucket, String key) {
		long h = 0xCBF29CE484222325L;
		h = mixBytes(h, bucket);
		// Separator between bucket and key, so the boundary between them enters the hash.
		h ^= 0xFF;
		h *= 0x100000001B3L;
		h = mixBytes(h, key);
		h ^= h >>> 33;
		h *= 0xFF51AFD7ED558CCDL;
		h ^= h >>> 33;
		h *= 0xC4CEB9FE1A85EC53L;
		h ^= h >>> 33;
		return h;
	}

	private static long mixBytes(long h, String value) {
		for (int i = 0; i < value.length(); i++) {
			// Mixes whole UTF-16 chars, not encoded bytes.
			h ^= value.charAt(i);
			h *= 0x100000001B3L;
		}
		return h;
	}

	public String getBucket() {
		return bucket;
	}

	public int getLimit() {
		return limit;
	}

	public long getWindowMillis() {
		return windowMillis;
	}

	public int getSlotCount() {
		return slots.length();
	}

	public long getTakeovers() {
		return takeovers.sum();
	}

	/** Number of over-limit transitions counted by this limiter. */
	public long getOverLimitCount() {
		return overLimit.sum();
	}

	@Override
	public String toString() {
		return "WindowLimiter[" + bucket + " " + limit + "/" + windowMillis + "ms, " + slots.length() + " slots]";
	}

}
