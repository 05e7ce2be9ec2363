package org.lanvaren.io;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lanvaren.bots.BotRuleEntry;
import org.lanvaren.bots.VisitorTypeEntry;

/**
 * Carries bot keywords, bot rules and visitor types. Status is preset to "OK" and no action is set
 * here. Every field stays null until set.
 */
public class GetBotsActionResponse extends ActionResponse {
    public GetBotsActionResponse() {
        setResponseStatus("OK");
    }
    private Set<String> botKeywords;
    public Set<String> getBotKeywords() { return botKeywords; }
    public void setBotKeywords(Set<String> botKeywords) { this.botKeywords = botKeywords; }

    private List<BotRuleEntry> botRules;
    public List<BotRuleEntry> getBotRules() { return botRules; }
    public void setBotRules(List<BotRuleEntry> botRules) { this.botRules = botRules; }

    private List<VisitorTypeEntry> visitorTypes;
    public List<VisitorTypeEntry> getVisitorTypes() { return visitorTypes; }
    public void setVisitorTypes(List<VisitorTypeEntry> visitorTypes) {
        this.visitorTypes = visitorTypes;
    }

    /** @deprecated Legacy per-domain shape (Map&lt;domain, Set&lt;bot-type&gt;&gt;):
     *  {@link #botKeywords} wrapped under a single sentinel domain, or null
     *  when {@link #botKeywords} is null.
     */
    @Deprecated
    public Map<String, Set<String>> getBots() {
        return LegacyDomainKeyedField.wrap(botKeywords);
    }

    /** @deprecated See {@link #getBots()}. Populates {@link #botKeywords}
     *  with the union across all domain entries, unless it is already set.
     */
    @Deprecated
    public void setBots(Map<String, Set<String>> bots) {
        // The legacy setter fills botKeywords only while it is null. So an earlier setBotKeywords
        // value is kept, but a later setBotKeywords call still overwrites this union.
        if (null == this.botKeywords) {
            this.botKeywords = LegacyDomainKeyedField.flatten(bots);
        }
    }
}
