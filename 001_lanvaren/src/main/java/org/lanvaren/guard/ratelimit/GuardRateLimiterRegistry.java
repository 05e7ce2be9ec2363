package org.lanvaren.guard.ratelimit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.lanvaren.FCConfig;

/** The node's rate limiters, one {@link WindowLimiter} per bucket. A rule reload keeps the limiter
 *  (and its counts) of a bucket whose limit and window stay the same. */
public final class GuardRateLimiterRegistry {

	/** Turns rate limiting on or off (default on); read when a rate predicate is built. */
	public static final String ENABLED_PROPERTY = "front-cache.guard-rules.rate-limit.enabled";

	/** Slots per limiter, a power of two. */
	static final int SLOTS = 16384;

	private static final Map<String, WindowLimiter> limiters = new ConcurrentHashMap<>();

	private GuardRateLimiterRegistry() {
	}

	public static boolean isEnabled() {
		return Boolean.parseBoolean(FCConfig.getProperty(ENABLED_PROPERTY, "true"));
	}

	/** The limiter of the spec's bucket; a new one when the bucket is new or its limit or window changed. */
	public static WindowLimiter limiter(RateLimitSpec spec) {
		return limiters.compute(spec.getBucket(), (bucket, current) ->
				null != current && current.getLimit() == spec.getLimit() && current.getWindowMillis() == spec.getWindowMillis()
						? current : new WindowLimiter(bucket, spec.getLimit(), spec.getWindowMillis(), SLOTS));
	}

	/** Drops the limiters of buckets not in the given set. */
	public static void retain(Set<String> buckets) {
		limiters.keySet().retainAll(buckets);
	}

	public static List<WindowLimiter> getLimiters() {
		return new ArrayList<>(limiters.values());
	}
}
