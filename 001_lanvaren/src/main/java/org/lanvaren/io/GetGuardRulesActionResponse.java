/*
 * Carries a list of guard rule entries; status is preset to OK, no action is set, and the setter
 * stores the caller's list as is, null included.
 */
package org.lanvaren.io;

import java.util.List;

import org.lanvaren.guard.GuardRuleEntry;

public class GetGuardRulesActionResponse extends ActionResponse {
    public GetGuardRulesActionResponse() {
        setResponseStatus("OK");
    }

    private List<GuardRuleEntry> guardRules;

    public List<GuardRuleEntry> getGuardRules() {
        return guardRules;
    }

    public void setGuardRules(List<GuardRuleEntry> guardRules) {
        this.guardRules = guardRules;
    }

}
