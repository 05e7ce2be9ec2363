package org.lanvaren.include.combine;

import java.util.concurrent.atomic.LongAdder;

/**
 * Lanvaren combine include metrics: process-wide counters of batch outcomes,
 * member request outcomes and errors.
 */
public class FcCombineMetrics {

	/**
	 * Combine batch outcomes.
	 */
	public enum Batch {

		OK("ok"),
		UNSUPPORTED("unsupported"),
		ERROR("error"),
		FAILED("failed");

		/** Outcome name. */
		private final String result;

		Batch(String result) {
			this.result = result;
		}

		public String getResult() {
			return result;
		}
	}

	/**
	 * Outcomes of included member requests.
	 */
	public enum Member {

		CACHED("cached"),
		COMBINED("combined"),
		INDIVIDUAL("individual"),
		FALLBACK("fallback");

		/** Outcome name. */
		private final String result;

		Member(String result) {
			this.result = result;
		}

		public String getResult() {
			return result;
		}
	}

	/**
	 * Kinds of combine errors.
	 */
	public enum Error {

		PARSE("parse"), 
		COUNT("count"), 
		ECHO("echo");

		/** Error kind name. */
		private final String kind;

		Error(String kind) {
			this.kind = kind;
		}

		public String getKind() {
			return kind;
		}
	}

	/**
	 * Indexed by enum ordinal. Each array is sized from values().length, so adding constants needs
	 * no other change.
	 */
	private static final LongAdder[] batches = newCounts(Batch.values().length);

	private static final LongAdder[] members = newCounts(Member.values().length);

	private static final LongAdder[] errors = newCounts(Error.values().length);

	private FcCombineMetrics() {
	}

	private static LongAdder[] newCounts(int size) {
		LongAdder[] adders = new LongAdder[size];
		for (int idx = 0; idx < size; idx++) {
			adders[idx] = new LongAdder();
		}
		return adders;
	}

	/** Records a batch outcome. */
	public static void record(Batch outcome) {
		// LongAdder keeps increments cheap under contention. sum() is not an atomic snapshot while
		// updates are still running.
		batches[outcome.ordinal()].increment();
	}

	/** Records a member request outcome. */
	public static void record(Member outcome) {
		members[outcome.ordinal()].increment();
	}

	/** Records multiple member request outcomes. */
	public static void record(Member outcome, int count) {
		// The count is added as given, so 0 leaves the counter unchanged and a negative value
		// lowers it.
		members[outcome.ordinal()].add(count);
	}

	/** Records an error. */
	public static void record(Error kind) {
		errors[kind.ordinal()].increment();
	}

	/** Current batches count. */
	public static long count(Batch outcome) {
		return batches[outcome.ordinal()].sum();
	}

	/** Current member request count. */
	public static long count(Member outcome) {
		return members[outcome.ordinal()].sum();
	}

	/** Current error count. */
	public static long count(Error kind) {
		return errors[kind.ordinal()].sum();
	}

	/** Resets all counters. */
	public static void reset() {
		// Each adder is reset separately. Records made concurrently may be kept or lost, so the
		// counters are not cleared as one step.
		for (LongAdder adder : batches) {
			adder.reset();
		}
		for (LongAdder adder : members) {
			adder.reset();
		}
		for (LongAdder adder : errors) {
			adder.reset();
		}
	}
}
