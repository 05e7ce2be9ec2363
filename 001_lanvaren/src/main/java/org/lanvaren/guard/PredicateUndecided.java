package org.lanvaren.guard;

/**
 * Thrown by a predicate that cannot decide for a request. A single shared instance without a stack trace.
 */
public final class PredicateUndecided extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public static final PredicateUndecided INSTANCE = new PredicateUndecided();

	private PredicateUndecided() {
		// Suppression and the stack trace are both disabled, so the shared instance never carries
		// a stack.
		super("undecided", null, false, false);
	}
}
