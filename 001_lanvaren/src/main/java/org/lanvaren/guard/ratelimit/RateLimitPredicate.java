package org.lanvaren.guard.ratelimit;

import org.lanvaren.core.RequestContext;
import org.lanvaren.guard.GuardPredicate;
import org.lanvaren.plugin.host.CoreEvents;

/** Guard predicate that counts the request against a {@link WindowLimiter} and answers
 *  {@code true} if the request for its rate-limit key exceeds the bucket's limit. On denial it sets
 *  the retry-after hint on the context, and on the first request over the limit in a window it emits
 *  a rate-limit-exceeded event. Without its own bucket it takes the rule's name as the bucket
 *  (see {@link #bind}). With the registry disabled the predicate always answers {@code false}. */
public class RateLimitPredicate implements GuardPredicate {

	private final RateLimitSpec spec;       // immutable, shared
	private final boolean enabled;           // registry state captured at construction
	private volatile WindowLimiter limiter;  // non-null = engaged
	private volatile String ruleName;

	public RateLimitPredicate(RateLimitSpec spec) {
		this.spec = spec;
		// Read once. bind builds a new predicate, so a bound copy sees the registry state at bind
		// time.
		this.enabled = GuardRateLimiterRegistry.isEnabled();
	}

	/** Bound copy for the owning rule: the rule name serves as the default bucket, and the copy
	 *  counts into the registry's limiter for the resulting spec. */
	public RateLimitPredicate bind(String ruleName) {
		RateLimitPredicate bound = new RateLimitPredicate(spec.withDefaultBucket(ruleName));
		// Only bind sets a limiter, so a predicate used without bind lets every request through.
		bound.limiter = GuardRateLimiterRegistry.limiter(bound.spec);
		bound.ruleName = ruleName;
		return bound;
	}

	public String getBucket() {
		return spec.getBucket();
	}

	public RateLimitSpec getSpec() {
		return spec;
	}

	@Override
	public boolean test(RequestContext context) {
		if (!enabled) return false;
		WindowLimiter current = limiter;
		if (null == current) return false;  // not bound to a rule
		// guard probes never count
		if (context.isGuardProbe()) return false;
		// only top-level requests count when the spec asks for it
		if (spec.isToplevelOnly() && !RequestContext.REQUEST_TYPE_TOPLEVEL.equals(context.getRequestType())) return false;
		String key = context.getRateLimitKey();
		if (null == key) return false;  // no key — never limit
		// Hashing the bucket together with the key keeps equal keys of different buckets apart in
		// the slots.
		long answer = current.checkAndCountFlagged(WindowLimiter.hash(spec.getBucket(), key), WindowLimiter.nowMillis());
		// Clearing the flag leaves the milliseconds to the window end, which is at least 1 on
		// denial, so 0 means allowed.
		long retryMillis = answer & ~WindowLimiter.FIRST_OVER_LIMIT;
		if (0 == retryMillis) return false;
		// just went over the limit → one event per key and window, not one per denied request
		if (0 != (answer & WindowLimiter.FIRST_OVER_LIMIT)) {
			CoreEvents.rateLimitExceeded(context, current.getBucket(), ruleName, current.getLimit(), current.getWindowMillis(), key);
		}
		// Round up to whole seconds, at least 1: 1500 ms gives 2, and 1 ms gives 1.
		context.setGuardRetryAfterSeconds((int) Math.max(1, (retryMillis + 999) / 1000));
		return true;
	}

	@Override
	public String describe() {
		return spec.getSource();
	}

}
