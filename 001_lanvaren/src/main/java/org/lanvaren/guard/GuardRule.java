package org.lanvaren.guard;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;

import org.lanvaren.core.RequestContext;

/**
 * A named rule matches only when every one of its predicates holds. The hit count and the
 * unavailability flag belong to this instance.
 */
public class GuardRule {

    private final String name;
    private final List<GuardPredicate> predicates;
    private final GuardAction action;
    private final boolean dryRun;
    private final boolean onErrorAllow;
    private final boolean trap;
    /**
     * A LongAdder is used because hits are counted from concurrent requests and read rarely.
     */
    private final LongAdder hits = new LongAdder();

    // set once the rule's unavailability has been reported, so it is reported only once
    private final AtomicBoolean unavailableReported = new AtomicBoolean();

    public GuardRule(String name,
                     List<GuardPredicate> predicates,
                     GuardAction action,
                     boolean dryRun) {
        this(name, predicates, action, dryRun, false);
    }

    public GuardRule(String name,
                     List<GuardPredicate> predicates,
                     GuardAction action,
                     boolean dryRun,
                     boolean onErrorAllow) {
        this(name, predicates, action, dryRun, onErrorAllow, false);
    }

    public GuardRule(String name,
                     List<GuardPredicate> predicates,
                     GuardAction action,
                     boolean dryRun,
                     boolean onErrorAllow,
                     boolean trap) {
        this.name = name;
        // This is a read-only view over the list passed in, not a copy.
        this.predicates = Collections.unmodifiableList(predicates);
        this.action = action;
        this.dryRun = dryRun;
        this.onErrorAllow = onErrorAllow;
        this.trap = trap;
    }

    public boolean matches(RequestContext context) {
        // a trap only judges the client's own requests, not Front Cache's internal
        // fetches of includes
        if (trap && !isClientRequest(context)) {
            return false;
        }
        try {
            // Predicates run in list order and stop at the first false, so later predicates are
            // not evaluated for that request.
            for (GuardPredicate predicate : predicates) {
                if (!predicate.test(context)) {
                    return false;
                }
            }
            // A rule with no predicates matches every request, apart from the trap restriction
            // above.
            return true;
        } catch (PredicateUndecided e) {
            // an undecided predicate means the rule does not match
            return false;
        }
    }

    public String getName() {
        return name;
    }

    public List<GuardPredicate> getPredicates() {
        return predicates;
    }

    public GuardAction getAction() {
        return action;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    /**
     * Whether this rule was configured with on-error=allow.
     */
    public boolean isOnErrorAllow() {
        return onErrorAllow;
    }

    /**
     * Whether this rule is a trap: it only matches client requests, and its log reason
     * carries the rate-limit key.
     */
    public boolean isTrap() {
        return trap;
    }

    /**
     * Whether the request is the client's own one (no request type or toplevel) rather
     * than an internal fetch made by Front Cache.
     */
    private static boolean isClientRequest(RequestContext context) {
        String requestType = context.getRequestType();
        // A request with no request type counts as the client's own.
        return null == requestType || RequestContext.REQUEST_TYPE_TOPLEVEL.equals(requestType);
    }

    /**
     * The reason logged for this rule: its name, with ":dry-run" for a dry-run match, and
     * "#" plus the rate-limit key for a trap or for a non-dry-run match that set a retry-after.
     */
    public String logReason(RequestContext context,
                            boolean dryRunMatch) {
        String line = dryRunMatch
                ? name + ":dry-run"
                : name;
        // A key is appended for a trap, or for a real match whose action set a retry-after. For
        // example, "burst#key" versus "burst:dry-run".
        boolean address = trap || (!dryRunMatch && context.getGuardRetryAfterSeconds() > 0);
        if (!address) {
            return line;
        }

        String key = context.getRateLimitKey();

        // Without a rate-limit key, the reason is just the name, with any suffix.
        return null != key
                ? line + "#" + key
                : line;
    }

    public long getHits() {
        return hits.sum();
    }

    public void countHit() {
        hits.increment();
    }

    /**
     * See {@link #unavailableReported}
     */
    boolean firstUnavailableReport() {
        // This returns true to exactly one caller, even when callers race.
        return unavailableReported.compareAndSet(false, true);
    }

    /**
     * The predicates' descriptions joined with " ; ".
     */
    public String getCondition() {
        // For example, "ua~bot ; !cookie:sid". An empty list gives "".
        StringBuilder out = new StringBuilder();

        for (GuardPredicate predicate : predicates) {

            if (out.length() > 0) {
                out.append(" ; ");
            }

            out.append(predicate.describe());
        }

        return out.toString();
    }

    /**
     * This rule as an entry for rule listings.
     */
    public GuardRuleEntry toEntry() {
        return new GuardRuleEntry(name, getCondition(), action.toString(), dryRun, hits.longValue());
    }

    @Override
    public String toString() {
        return name
                + " | "
                + getCondition()
                + " | "
                + action
                + (dryRun
                        ? " | dry-run"
                        : "")
                + (onErrorAllow
                        ? " | on-error=allow"
                        : "")
                        + (trap
                                ? " | trap"
                                : "");
    }
}
