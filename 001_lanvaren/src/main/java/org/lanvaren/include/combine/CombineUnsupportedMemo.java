package org.lanvaren.include.combine;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Memory of combine groups that did not support combine. Thread-safe and
 * time-bounded: each mark expires after its TTL, so the combined path is retried.
 * Expired marks are swept when the memory grows above a threshold.
 */
public class CombineUnsupportedMemo {

	/** Size above which expired entries are swept on insert. */
	private static final int SWEEP_THRESHOLD = 256;

	/** Key to the epoch millisecond until the group is marked combine unsupported. */
	private final Map<String, Long> unsupportedUntil = new ConcurrentHashMap<>();

	/**
	 * Checks whether the group is currently marked as combine unsupported. Expired 
	 * marks are evicted by the check.
	 *
	 * @param groupKey      the group the include belongs to
	 * @return true if combined request for the group is currently not used
	 */
	public boolean isUnsupported(String groupKey) {
		Long until = unsupportedUntil.get(groupKey);
		if (null == until) {
			return false;
		}
		// Expiry is exclusive. At exactly "until" the mark no longer applies, which matches
		// sweep()'s now >= until.
		if (System.currentTimeMillis() < until) {
			return true;
		}
		// The two-argument remove deletes the entry only if it still holds this deadline, so a
		// concurrent mark() with a fresh deadline survives.
		unsupportedUntil.remove(groupKey, until);
		return false;
	}

	/**
	 * Marks the group as combine unsupported. An existing mark is replaced by
	 * the new deadline.
	 *
	 * @param groupKey     the group the include belongs to
	 * @param ttlMillis  the time how long the group stays combine unsupported
	 */
	public void mark(String groupKey, long ttlMillis) {
		// The deadline is now plus the TTL. A TTL of 60000 keeps the group marked for one minute,
		// and a TTL of 0 or less reads as expired at once.
		unsupportedUntil.put(groupKey, System.currentTimeMillis() + ttlMillis);
		// The sweep runs only on insert once there are more than 256 entries. isUnsupported evicts
		// only the key it reads.
		if (SWEEP_THRESHOLD < unsupportedUntil.size()) {
			sweep();
		}
	}

	/** Clears all marks. */
	public void clear() {
		unsupportedUntil.clear();
	}

	/** Size of marks in the memory. */
	public int size() {
		return unsupportedUntil.size();
	}
	
	//------------------------------------------------------------------

	/** Removes expired marks. */
	private void sweep() {
		long now = System.currentTimeMillis();
		// ConcurrentHashMap iterators are weakly consistent and support remove, so sweeping while
		// other threads mark does not throw.
		Iterator<Map.Entry<String, Long>> it = unsupportedUntil.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Long> entry = it.next();
			if (now >= entry.getValue()) {
				it.remove();
			}
		}
	}
}
