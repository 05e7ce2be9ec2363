package org.lanvaren.guard;

/**
 * A guard rule as listed by get-guard-rules: its name, condition, action, dry-run flag and hits.
 */
public class GuardRuleEntry {

    private final String name;
    private final String condition;
    private final String action;
    private final boolean dryRun;
    private final long hits;

    public GuardRuleEntry(String name, String condition, String action, boolean dryRun, long hits) {
        this.name = name;
        this.condition = condition;
        this.action = action;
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

    public String getAction() {
        return action;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public long getHits() {
        return hits;
    }
}
