package org.lanvaren.guard.ratelimit;

import org.lanvaren.guard.GuardConfigException;

/** The parsed argument of a {@code rate:} predicate: a limit per window, the bucket that counts it
 *  and whether only top-level requests count. Immutable.
 *
 *  <p>Syntax: {@code rate:<limit>/<n><unit> [bucket=<name>] [toplevel]}, the parts separated by
 *  blanks; unit {@code s}, {@code m} or {@code h}. For example {@code rate:100/60s},
 *  {@code rate:5/1m bucket=login toplevel}. Without {@code bucket=} the rule's name is the bucket,
 *  so rules naming the same bucket share one counter. {@code toplevel} leaves includes uncounted.</p> */
public final class RateLimitSpec {

	private static final String BUCKET = "bucket=";
	private static final String TOPLEVEL = "toplevel";

	private final int limit;
	private final long windowMillis;
	private final String bucket;  // null = the rule's name, see withDefaultBucket
	private final boolean toplevelOnly;
	private final String source;

	private RateLimitSpec(int limit, long windowMillis, String bucket, boolean toplevelOnly, String source) {
		this.limit = limit;
		this.windowMillis = windowMillis;
		this.bucket = bucket;
		this.toplevelOnly = toplevelOnly;
		this.source = source;
	}

	/**
	 * @param arg  the text after {@code rate:}
	 * @param expr the whole predicate, for messages and {@link #getSource}
	 */
	public static RateLimitSpec parse(String arg, String expr) {
		String[] parts = arg.trim().split("\\s+");
		int slash = parts[0].indexOf('/');
		if (-1 == slash) {
			throw new GuardConfigException("rate predicate needs <limit>/<window> such as rate:100/60s in '" + expr + "'");
		}
		int limit = number(parts[0].substring(0, slash), expr);
		if (1 > limit || WindowLimiter.MAX_LIMIT < limit) {
			throw new GuardConfigException("rate limit must be 1.." + WindowLimiter.MAX_LIMIT + " in '" + expr + "'");
		}
		long windowMillis = window(parts[0].substring(slash + 1), expr);

		String bucket = null;
		boolean toplevelOnly = false;
		for (int i = 1; i < parts.length; i++) {
			// Each option is accepted once.
			if (parts[i].startsWith(BUCKET) && null == bucket && BUCKET.length() < parts[i].length()) {
				bucket = parts[i].substring(BUCKET.length());
			} else if (TOPLEVEL.equals(parts[i]) && !toplevelOnly) {
				toplevelOnly = true;
			} else {
				throw new GuardConfigException("unknown or repeated rate option '" + parts[i] + "' in '" + expr
						+ "' (the options are 'bucket=<name>' and 'toplevel')");
			}
		}
		return new RateLimitSpec(limit, windowMillis, bucket, toplevelOnly, expr);
	}

	/** The window in milliseconds: digits and a unit, s, m or h. */
	private static long window(String text, String expr) {
		char last = text.isEmpty() ? ' ' : text.charAt(text.length() - 1);
		int unit = 's' == last ? 1000 : 'm' == last ? 60_000 : 'h' == last ? 3_600_000 : 0;
		if (0 == unit) {
			throw new GuardConfigException("rate window needs a unit s, m or h, such as 60s, in '" + expr + "'");
		}
		long windowMillis = (long) number(text.substring(0, text.length() - 1), expr) * unit;
		if (1 > windowMillis) {
			throw new GuardConfigException("rate window must be at least 1s in '" + expr + "'");
		}
		return windowMillis;
	}

	private static int number(String text, String expr) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			throw new GuardConfigException("'" + text + "' is not a number in '" + expr + "'");
		}
	}

	/** This spec, with the given bucket when it names none. */
	public RateLimitSpec withDefaultBucket(String ruleName) {
		return null != bucket ? this : new RateLimitSpec(limit, windowMillis, ruleName, toplevelOnly, source);
	}

	/** null until {@link #withDefaultBucket} when the text names no bucket. */
	public String getBucket() {
		return bucket;
	}

	public int getLimit() {
		return limit;
	}

	public long getWindowMillis() {
		return windowMillis;
	}

	public boolean isToplevelOnly() {
		return toplevelOnly;
	}

	/** The predicate as written. */
	public String getSource() {
		return source;
	}
}
