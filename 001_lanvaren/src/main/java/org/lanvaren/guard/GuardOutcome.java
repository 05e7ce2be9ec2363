package org.lanvaren.guard;

import java.util.Collections;
import java.util.List;

/**
 * Read product of a guard evaluation: the matched rule with its action, the resolved target,
 * the challenge plugin name and the matched dry-run rules. A non-terminal outcome means the
 * request continues.
 */
public class GuardOutcome {

	/** Nothing matched - continue. */
	public static final GuardOutcome CONTINUE = new GuardOutcome(null, null, null, null, Collections.emptyList());

	private final GuardRule rule;
	private final GuardAction action;
	private final String resolvedTarget;
	private final String challengePlugin;
	private final List<GuardRule> dryRunMatches;

	private GuardOutcome(final GuardRule rule, final GuardAction action, final String resolvedTarget,
			final String challengePlugin, final List<GuardRule> dryRunMatches) {
		this.rule = rule;
		this.action = action;
		this.resolvedTarget = resolvedTarget;
		this.challengePlugin = challengePlugin;
		// A null list is replaced by an empty one, so getDryRunMatches() never returns null. The
		// list is stored as given.
		this.dryRunMatches = (null != dryRunMatches) ? dryRunMatches : Collections.emptyList();
	}

	/** A terminal decision - the matched rule owns its action. */
	public static GuardOutcome terminal(final GuardRule rule, final String resolvedTarget,
			final List<GuardRule> dryRunMatches) {
		// rule must be non-null, because its action is read here.
		return new GuardOutcome(rule, rule.getAction(), resolvedTarget, null, dryRunMatches);
	}

	/** A terminal decision with a caller-chosen action. */
	public static GuardOutcome terminal(final GuardRule rule, final GuardAction action, final String resolvedTarget,
			final List<GuardRule> dryRunMatches) {
		return new GuardOutcome(rule, action, resolvedTarget, null, dryRunMatches);
	}

	/** A challenge - the rule's action with the given target and challenge plugin. */
	public static GuardOutcome challenge(final GuardRule rule, final String target, final String challengePlugin,
			final List<GuardRule> dryRunMatches) {
		// Only challenge outcomes set challengePlugin; terminal and continue outcomes leave it
		// null.
		return new GuardOutcome(rule, rule.getAction(), target, challengePlugin, dryRunMatches);
	}

	/** Nothing was terminal, the request continues. The dry-run matches may ride along. */
	public static GuardOutcome cont(final List<GuardRule> dryRunMatches) {
		// A null or empty list returns the shared CONTINUE instead of a new instance.
		if ((null == dryRunMatches) || dryRunMatches.isEmpty()) {
			return CONTINUE;
		}
		return new GuardOutcome(null, null, null, null, dryRunMatches);
	}

	/** true when a rule decided */
	public boolean isTerminal() {
		// Terminal status depends only on the rule, so a terminal outcome built with a null action
		// still counts as terminal.
		return null != rule;
	}

	/** the matched rule, or null when the request continues */
	public GuardRule getRule() {
		return rule;
	}

	/** the action of the outcome, or null when the request continues */
	public GuardAction getAction() {
		return action;
	}

	/** the challenge plugin name, or null */
	public String getChallengePlugin() {
		return challengePlugin;
	}

	/** the resolved target - may be null */
	public String getResolvedTarget() {
		return resolvedTarget;
	}

	/** the matched dry-run rules - never null */
	public List<GuardRule> getDryRunMatches() {
		return dryRunMatches;
	}

}
