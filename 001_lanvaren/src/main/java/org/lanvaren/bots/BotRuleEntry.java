package org.lanvaren.bots;

/** A bot rule as listed by get-bots: its name, condition, visitor type, dry-run flag and hits. */
public class BotRuleEntry {

	private final String name;
	private final String condition;
	private final String visitorType;
	private final boolean dryRun;
	private final long hits;

	public BotRuleEntry(String name, String condition, String visitorType, boolean dryRun, long hits) {
		this.name = name;
		this.condition = condition;
		this.visitorType = visitorType;
		this.dryRun = dryRun;
		this.hits = hits;
	}

	public String getName() {
		return name;
	}

	/** The predicates joined with " ; ". */
	public String getCondition() {
		return condition;
	}

	public String getVisitorType() {
		return visitorType;
	}

	public boolean isDryRun() {
		return dryRun;
	}

	public long getHits() {
		return hits;
	}
}
