/*
 * Checks how RateLimitSpec parses "limit/window" with the optional bucket= and toplevel words.
 * Also checks that the static GuardRateLimiterRegistry hands back one limiter per bucket.
 */
package org.lanvaren.guard.ratelimit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.lanvaren.guard.GuardConfigException;

/** The rate: syntax and the registry's one limiter per bucket. */
class RateLimitSpecTest {

	@Test
	void parsesLimitWindowBucketAndToplevel() {
		// The first argument is the text after "rate:", and the second is the whole source kept
		// for getSource.
		RateLimitSpec spec = RateLimitSpec.parse("5/2m bucket=login toplevel", "rate:5/2m bucket=login toplevel");
		assertEquals(5, spec.getLimit());
		// 2m is 2 × 60 × 1000 = 120000 milliseconds.
		assertEquals(120_000L, spec.getWindowMillis());
		assertEquals("login", spec.withDefaultBucket("rule").getBucket());
		assertTrue(spec.isToplevelOnly());

		RateLimitSpec plain = RateLimitSpec.parse("100/60s", "rate:100/60s");
		assertNull(plain.getBucket());
		assertEquals("rule", plain.withDefaultBucket("rule").getBucket());
		// Filling in the default bucket keeps the source text.
		assertEquals("rate:100/60s", plain.withDefaultBucket("rule").getSource());
	}

	@Test
	void refusesMalformedSpecs() {
		// All of these are refused: a missing window, a window without unit, a non-numeric limit,
		// a zero limit, a zero window, the unit d, an unknown word and a repeated toplevel.
		for (String arg : List.of("100", "100/", "100/60", "x/1s", "0/1s", "10/0s", "10/1d", "10/1s bogus", "10/1s toplevel toplevel")) {
			assertThrows(GuardConfigException.class, () -> RateLimitSpec.parse(arg, "rate:" + arg), arg);
		}
	}

	@Test
	void registryKeepsOneLimiterPerBucketAndDropsUnused() {
		// The registry is static and shared, so the buckets carry test-only names.
		WindowLimiter a = GuardRateLimiterRegistry.limiter(RateLimitSpec.parse("1/1s", "rate:1/1s").withDefaultBucket("t-a"));
		GuardRateLimiterRegistry.limiter(RateLimitSpec.parse("1/1s", "rate:1/1s").withDefaultBucket("t-b"));
		assertSame(a, GuardRateLimiterRegistry.limiter(RateLimitSpec.parse("1/1s", "rate:1/1s").withDefaultBucket("t-a")));
		// a changed limit replaces the bucket's limiter
		assertNotSame(a, GuardRateLimiterRegistry.limiter(RateLimitSpec.parse("2/1s", "rate:2/1s").withDefaultBucket("t-a")));

		// retain drops every bucket not in the set.
		GuardRateLimiterRegistry.retain(Set.of("t-a"));
		assertEquals(List.of("t-a"), GuardRateLimiterRegistry.getLimiters().stream().map(WindowLimiter::getBucket).toList());
		// Empties the registry so nothing from this test stays behind.
		GuardRateLimiterRegistry.retain(Set.of());
	}
}
