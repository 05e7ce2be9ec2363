package org.lanvaren.bots;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Request counters per visitor type: how many requests were assigned each visitor type.
 * One counter set per JVM.
 */
public final class VisitorTypeRequests {

	/** The most names the registry keeps; requests for further names are not counted. */
	public static final int MAX_NAMES = 64;

	private static final ConcurrentHashMap<String, LongAdder> COUNTS =
			new ConcurrentHashMap<>();

	private VisitorTypeRequests() {}

	/** Called per request with the visitor type the classifier produced. */
	public static void count(String visitorType) {
		if (null == visitorType) return;
		// A plain get first, so an existing counter is incremented without going through
		// computeIfAbsent.
		LongAdder counter = COUNTS.get(visitorType);
		if (null == counter) {
			// Once 64 names are held, new names are not counted; names already present keep
			// counting.
			if (MAX_NAMES <= COUNTS.size()) return;
			counter = COUNTS.computeIfAbsent(visitorType, t -> new LongAdder());
		}
		counter.increment();
	}

	public static long requests(String visitorType) {
		LongAdder counter = COUNTS.get(visitorType);
		return null == counter ? 0 : counter.sum();
	}

	/** The types counted so far - a name appears only once it has occurred. */
	public static Set<String> names() {
		// A live read-only view: names added later show up in it.
		return Collections.unmodifiableSet(COUNTS.keySet());
	}

	/** Clears all counters. */
	public static void reset() {
		// Also empties the name set, so the 64-name cap starts from zero again.
		COUNTS.clear();
	}
}
