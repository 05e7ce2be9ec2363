package org.lanvaren.plugin.host;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.lanvaren.guard.GuardAction;
import org.lanvaren.guard.GuardRule;
import org.lanvaren.guard.ratelimit.GuardRateLimiterRegistry;
import org.lanvaren.guard.ratelimit.WindowLimiter;
import org.lanvaren.plugin.event.GuardSummary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the guard's own counters into {@link GuardSummary} events.
 *
 * Each summary carries the rule hits and the over-limit counts of the rate limiters since the
 * previous one, as deltas kept on this node.
 */
final class GuardSummaryTicker {

	private static final Logger logger = LoggerFactory.getLogger(GuardSummaryTicker.class);

	static final String DISPOSITION_ALLOWED = "allowed";

	private final Supplier<List<GuardRule>> rules;
	private final long intervalMillis;
	private final ScheduledExecutorService executor;

	/**
	 * These are identity maps, so two rules that are equal still keep separate baselines. A rule
	 * rebuilt as a new object starts from 0, and its first delta is its whole hit count.
	 */
	private Map<GuardRule, Long> lastHits = new IdentityHashMap<>();
	private Map<WindowLimiter, Long> lastOverLimit = new IdentityHashMap<>();

	GuardSummaryTicker(Supplier<List<GuardRule>> rules, long intervalMillis) {
		this.rules = rules;
		this.intervalMillis = intervalMillis;
		this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "fc-guard-summary");
			thread.setDaemon(true);
			return thread;
		});
	}

	void start() {
		/* a baseline, or the very first window would count everything since boot */
		summarize();
		// Runs at a fixed rate, with the first summary one interval after the baseline.
		executor.scheduleAtFixedRate(this::tick, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
	}

	void stop() {
		executor.shutdownNow();
	}

	private void tick() {
		try {
			GuardSummary summary = summarize();
			if (null != summary) {
				FcEventBus.publish(summary);
			}
		} catch (Throwable t) {
			/* an exception in a scheduled task cancels its later runs, silently */
			logger.warn("Could not build the guard summary: " + t);
		}
	}

	/**
	 * Synchronized because the baseline call from start() and the scheduled ticks both replace
	 * lastHits and lastOverLimit.
	 */
	synchronized GuardSummary summarize() {
		List<GuardRule> current = rules.get();
		List<GuardSummary.RuleCount> ruleCounts = new ArrayList<>();
		Map<GuardRule, Long> hits = new IdentityHashMap<>();
		if (null != current) {
			for (GuardRule rule : current) {
				long now = rule.getHits();
				hits.put(rule, now);
				ruleCounts.add(new GuardSummary.RuleCount(rule.getName(), disposition(rule),
						now - lastHits.getOrDefault(rule, 0L)));
			}
		}
		lastHits = hits;

		List<GuardSummary.BucketCount> bucketCounts = new ArrayList<>();
		Map<WindowLimiter, Long> overLimit = new IdentityHashMap<>();
		for (WindowLimiter limiter : GuardRateLimiterRegistry.getLimiters()) {
			long now = limiter.getOverLimitCount();
			overLimit.put(limiter, now);
			bucketCounts.add(new GuardSummary.BucketCount(limiter.getBucket(), limiter.getLimit(),
					limiter.getWindowMillis(), now - lastOverLimit.getOrDefault(limiter, 0L)));
		}
		lastOverLimit = overLimit;

		return new GuardSummary(System.currentTimeMillis(), CoreEvents.node(), CoreEvents.site(),
				intervalMillis, ruleCounts, bucketCounts);
	}

	/*
	 * How the host treats a match of the rule. A dry-run rule is "dry-run". A challenge whose
	 * provider is not available falls back to its otherwise action, or counts as "dry-run" when
	 * there is none. An action without a disposition is "allowed".
	 */
	static String disposition(GuardRule rule) {
		if (rule.isDryRun()) {
			return "dry-run";
		}
		GuardAction action = rule.getAction();
		if (GuardAction.Type.CHALLENGE == action.getType()
				&& null == PluginEndpoints.challenge(action.getProvider())) {
			if (null == action.getOtherwise()) {
				return "dry-run";
			}
			action = action.getOtherwise();
		}
		String disposition = action.getDisposition();
		return (null == disposition) ? DISPOSITION_ALLOWED : disposition;
	}
}
