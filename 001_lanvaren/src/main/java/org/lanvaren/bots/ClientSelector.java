package org.lanvaren.bots;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code client="..."} attribute of {@code <fc:include>}: which visitor types an element is
 * selected for.
 *
 * <p><b>Values:</b> {@code bot} | {@code guest} | {@code all} | a comma-separated list of visitor
 * types, each optionally negated with {@code !}. A type is known if it is {@code bot}, {@code guest}
 * or declared in {@code bots.conf}. Unknown names are dropped with a warning logged once per value;
 * when nothing survives, the attribute parses to {@code null}: unrestricted instead of filtering on
 * nothing.
 */
public final class ClientSelector {

	private static final Logger logger = LoggerFactory.getLogger(ClientSelector.class);

	private static final String ALL = "all";

	/** Cap on the number of values remembered for the once-only warnings. */
	private static final int MAX_REMEMBERED = 256;
	/**
	 * The raw attribute values already warned about, shared by every parse.
	 */
	private static final Set<String> warned = ConcurrentHashMap.newKeySet();

	public static final ClientSelector BOT = new ClientSelector(new String[]{"bot"}, new String[0]);
	public static final ClientSelector GUEST = new ClientSelector(new String[]{"guest"}, new String[0]);

	private final String[] included; // empty = not restricted positively
	private final String[] excluded;

	private ClientSelector(String[] included, String[] excluded) {
		this.included = included;
		this.excluded = excluded;
	}

	/**
	 * @param value the raw {@code client} attribute value, or {@code null}/empty for a missing one
	 * @param types the known visitor types
	 * @return {@code null} = unrestricted (the attribute names nothing, or all visitor types)
	 */
	public static ClientSelector parse(String value, VisitorTypes types) {
		if (null == value) return null;
		String v = value.trim().toLowerCase(Locale.ROOT);
		// The two common values return shared constants instead of allocating.
		if (BOT.included[0].equals(v)) return BOT;
		if (GUEST.included[0].equals(v)) return GUEST;
		// Empty here means whitespace only; null was handled above.
		if (ALL.equals(v) || v.isEmpty()) return null;

		List<String> included = new ArrayList<>(2);
		List<String> excluded = new ArrayList<>(2);
		// E.g. "bot, !crawler" gives included [bot] and excluded [crawler]; a lone "!" or an empty
		// item is skipped.
		for (String raw : v.split(",")) {
			String token = raw.trim();
			boolean deny = token.startsWith("!");
			if (deny) token = token.substring(1).trim();
			if (token.isEmpty()) continue;

			if (!types.isKnown(token)) {
				// Warn once per value; the number of remembered values is capped.
				if (warned.size() < MAX_REMEMBERED && warned.add(value)) {
					logger.warn("Unknown visitor type '" + token + "' in <fc:include client=\"" + value
							+ "\"> - ignored; known: " + types.describeKnown() + " (logged once per value)");
				}
			} else {
				(deny ? excluded : included).add(token);
			}
		}
		// All tokens dropped - do not filter on nothing.
		if (included.isEmpty() && excluded.isEmpty()) return null;
		return new ClientSelector(included.toArray(new String[0]), excluded.toArray(new String[0]));
	}

	/**
	 * An excluded type wins; otherwise the visitor is selected when nothing is included positively or
	 * its type is one of the included ones.
	 */
	public boolean selects(String visitorType, String clientType) {
		for (String x : excluded) {
			// Matching goes through VisitorTypes.isA with both the visitor type and its family.
			if (VisitorTypes.isA(visitorType, clientType, x)) return false;
		}
		// Exclusions only, e.g. "!bot": every visitor not excluded is selected.
		if (0 == included.length) return true;
		for (String i : included) {
			if (VisitorTypes.isA(visitorType, clientType, i)) return true;
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (String i : included) b.append(0 < b.length() ? ", " : "").append(i);
		for (String x : excluded) b.append(0 < b.length() ? ", " : "").append('!').append(x);
		return b.toString();
	}
}
