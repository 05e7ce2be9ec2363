package org.lanvaren.bots;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import org.lanvaren.core.RequestContext;
import org.lanvaren.guard.GuardPredicate;
import org.lanvaren.guard.PredicateUndecided;

/** One classification rule: a visitor type and the predicates that detect visitors of that type, plus a hit counter. */
public class BotRule {

	private final String name;
	private final List<GuardPredicate> predicates;

	/** The visitor type the rule classifies into. */
	private final String visitorType;

	/** The root family ("bot" or "guest") of the visitor type. */
	private final String clientType;
	private final boolean dryRun;

	/** Counts the requests the rule matched, including those of a dry-run rule. */
	private final LongAdder hits = new LongAdder();

	/** A rule whose visitor type is its own family, as for the two built-in types. */
	public BotRule(String name, List<GuardPredicate> predicates, String clientType, boolean dryRun) {
		// clientType serves as both the visitor type and its family.
		this(name, predicates, clientType, clientType, dryRun);
	}

	public BotRule(String name, List<GuardPredicate> predicates, String visitorType, String clientType, boolean dryRun) {
		this.name = name;
		// A read-only view over the caller's list, not a copy.
		this.predicates = Collections.unmodifiableList(predicates);
		this.visitorType = visitorType;
		this.clientType = clientType;
		this.dryRun = dryRun;
	}

	// Every predicate must hold: one "no" loses the rule, and "no decisive answer" is a "no".
	public boolean matches(RequestContext context) {
		try {
			for (GuardPredicate predicate : predicates) {
				if (!predicate.test(context)) return false;
			}
			return true;
		} catch (PredicateUndecided undecided) {
			return false;
		}
	}

	public String getName() {
		return name;
	}

	public List<GuardPredicate> getPredicates() {
		return predicates;
	}

	/** The derived family - "bot" or "guest". */
	public String getClientType() {
		return clientType;
	}

	/** The visitor type. Equals the family for the built-in types. */
	public String getVisitorType() {
		return visitorType;
	}

	public boolean isDryRun() {
		return dryRun;
	}

	public long getHits() {
		// LongAdder keeps concurrent increments cheap; while hits are being counted, sum is not an
		// atomic snapshot.
		return hits.sum();
	}

	public void countHit() {
		hits.increment();
	}

	/** The predicates rendered back to text, separated by {@code " ; "}. */
	public String getCondition() {
		StringBuilder sb = new StringBuilder();
		for (GuardPredicate predicate : predicates) {
			// E.g. predicates a and b render as "a ; b".
			if (0 < sb.length()) sb.append(" ; ");
			sb.append(predicate.describe());
		}
		return sb.toString();
	}

	/** A serializable view of the rule. */
	public BotRuleEntry toEntry() {
		return new BotRuleEntry(name, getCondition(), visitorType, dryRun, getHits());
	}

	@Override
	public String toString() {
		// Same field order as a rule line: name | condition | type [| dry-run].
		return name + " | " + getCondition() + " | " + visitorType + (dryRun ? " | dry-run" : "");
	}
}
