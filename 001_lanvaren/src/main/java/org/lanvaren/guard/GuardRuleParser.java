package org.lanvaren.guard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.lanvaren.bots.VisitorTypes;
import org.lanvaren.guard.ratelimit.RateLimitPredicate;

/**
 * Parses one guard rule line into a {@link GuardRule}.
 * 
 * The grammar is
 * <pre>
 * &lt;name&gt;  |  &lt;predicate&gt; ; ... ; &lt;predicate&gt;  |  &lt;action&gt;  [| flag]*
 * 
 * action     = allow | reject:&lt;status&gt; [&lt;body&gt;]
 *                    | redirect:&lt;status&gt; &lt;target&gt; | challenge &lt;provider&gt; [else &lt;action&gt;]
 * flag       = dry-run | on-error=allow | trap
 * </pre>
 * 
 * {@code on-error=allow} is required on an allow rule naming an {@code ext:} predicate and is rejected
 * anywhere else. {@code trap} cannot be combined with an {@code allow} action.
 * 
 * A {@code challenge} names a provider: lower case letters, digits and {@code -}. Its optional
 * {@code else} action must be a {@code reject:} or a {@code redirect:}.
 * 
 * Fields are split on {@code |} and predicates on {@code ;}; a {@code |} inside a {@code (...)} group or a
 * {@code [...]} class does not separate fields.
 * 
 * A rule may carry at most one rate predicate; {@link #bindRateLimit} binds it to the rule's name.
 */
public class GuardRuleParser {

	private static final String CHALLENGE = "challenge";

	/** The flag an allow rule naming an {@code ext:} predicate must carry. */
	public static final String ON_ERROR_ALLOW = "on-error=allow";

	/** The flag marking a rule as a trap - not allowed on an allow rule. */
	public static final String TRAP = "trap";

	/** A provider name a challenge may name. */
	private static final Pattern PROVIDER = Pattern.compile("[a-z][a-z0-9-]{0,30}");

	/**
	 * The only statuses a redirect accepts; a redirect with 200 or 304, say, fails to parse.
	 */
	private static final Set<Integer> REDIRECT_STATUSES = new HashSet<>(Arrays.asList(301, 302, 303, 307, 308));

	/** Hosts an absolute redirect target may name - checked when a rule is parsed. */
	private final Set<String> allowedRedirectHosts;

	/** May be {@code null}: then {@link VisitorTypes#active()} at the time the rule is parsed. */
	private final VisitorTypes visitorTypes;

	public GuardRuleParser(Set<String> allowedRedirectHosts) {
		this(allowedRedirectHosts, null);
	}

	public GuardRuleParser(Set<String> allowedRedirectHosts, VisitorTypes visitorTypes) {
		// With no set given, every absolute redirect target fails the host check and only targets
		// starting with '/' pass.
		this.allowedRedirectHosts = null != allowedRedirectHosts ? allowedRedirectHosts : Collections.emptySet();
		this.visitorTypes = visitorTypes;
	}

	public GuardRule parse(String line) {
		// The field separators are taken only at depth zero: a Java regex group or class under bot:/ua:
		// may itself contain | (e.g. (?i)(mediapartners-google|x)), and splitting on it blindly tears the
		// predicate apart into fields the grammar rejects.
		List<String> parts = splitFields(line);
		// An empty line still yields one field, so it fails here as well.
		if (3 > parts.size())
			throw new GuardConfigException("expected '<name> | <condition> | <action>' but got '" + line + "'"
					+ (-1 < line.indexOf('|')
							? " - the '|' in it is inside a (group) or [class], so it did not separate fields; check for an unbalanced parenthesis or bracket"
							: ""));

		String name = parts.get(0).trim();
		if (0 == name.length())
			throw new GuardConfigException("rule name is empty in '" + line + "'");

		List<GuardPredicate> predicates = parseCondition(parts.get(1), line);
		bindRateLimit(predicates, name, line);
		GuardAction action = parseAction(parts.get(2).trim(), line);

		boolean dryRun = false;
		boolean onErrorAllow = false;
		boolean trap = false;
		for (int i = 3; i < parts.size(); i++) {
			String flag = parts.get(i).trim();
			// Each flag is accepted once; a repeat fails every branch and ends in the error below.
			// An empty field, as from a trailing '|', is skipped.
			if ("dry-run".equalsIgnoreCase(flag) && !dryRun)
				dryRun = true;
			else if (ON_ERROR_ALLOW.equalsIgnoreCase(flag.replace(" ", "")) && !onErrorAllow)
				onErrorAllow = true;
			else if (TRAP.equalsIgnoreCase(flag) && !trap)
				trap = true;
			else if (0 < flag.length())
				throw new GuardConfigException("unknown or repeated flag '" + flag + "' in '" + line
						+ "' (the flags are 'dry-run', 'on-error=allow' and 'trap')");
		}

		// This check runs after the flag loop because it needs to know whether on-error=allow was
		// given.
		checkPluginPredicates(predicates, action, onErrorAllow, line);
		if (trap && GuardAction.Type.ALLOW == action.getType())
			throw new GuardConfigException("'" + TRAP + "' is for a rule that answers the request - reject, redirect or challenge, or a dry run of one - not an allow rule, which records nothing, in '" + line + "'");

		return new GuardRule(name, predicates, action, dryRun, onErrorAllow, trap);
	}

	/**
	 * Splits a rule line into its fields. A {@code |} separates fields only outside a {@code (...)} group and
	 * a {@code [...]} class. A backslash-escaped character is copied through whatever it is, so {@code \|}
	 * stays in one field. A class ends at the first {@code ]} after its {@code [}, so {@code []} is read as
	 * an empty class.
	 */
	public static List<String> splitFields(String line) {
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		int groupDepth = 0;
		boolean inCharClass = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			// An escaped character is copied without updating the group or class state. A
			// backslash that is the line's last character is copied as an ordinary character.
			if ('\\' == c && i + 1 < line.length()) {
				field.append(c).append(line.charAt(++i));
				continue;
			}
			// Inside a class, '(', ')' and '|' are literal and classes do not nest.
			if (inCharClass) {
				if (']' == c)
					inCharClass = false;
			} else if ('[' == c)
				inCharClass = true;
			else if ('(' == c)
				groupDepth++;
			else if (')' == c && 0 < groupDepth)
				groupDepth--;
			else if ('|' == c && 0 == groupDepth) {
				fields.add(field.toString());
				field.setLength(0);
				continue;
			}
			field.append(c);
		}
		// The last field is always added, so 'a|b|' yields three fields, the last one empty.
		fields.add(field.toString());
		return fields;
	}

	private List<GuardPredicate> parseCondition(String condition, String line) {
		List<GuardPredicate> predicates = new ArrayList<>();
		// Blank pieces are skipped, so 'x;;y' and a trailing ';' are accepted.
		for (String expr : condition.split(";"))
			if (0 != expr.trim().length())
				predicates.add(GuardPredicateFactory.parse(expr, GuardPredicateFactory.Scope.GUARD,
						null != visitorTypes ? visitorTypes : VisitorTypes.active()));
		if (predicates.isEmpty())
			throw new GuardConfigException("rule has no condition in '" + line + "' - a rule matching everything is never what is meant");
		return predicates;
	}

	/**
	 * Finds the rule's rate predicate, if it has one, and replaces it with one bound to the rule's name, moved
	 * to the end of the list. More than one rate predicate in a rule is an error.
	 */
	private void bindRateLimit(List<GuardPredicate> predicates, String ruleName, String line) {
		RateLimitPredicate rateLimit = null;
		int index = -1;
		for (int i = 0; i < predicates.size(); i++)
			if (predicates.get(i) instanceof RateLimitPredicate) {
				if (null != rateLimit)
					throw new GuardConfigException("rule '" + ruleName + "' has more than one rate predicate in '" + line
							+ "' - split it into two rules, sharing a counter with bucket=<name> if that is what is meant");
				rateLimit = (RateLimitPredicate) predicates.get(i);
				index = i;
			}
		if (null == rateLimit)
			return;
		// Only one rate predicate can get this far. The others keep their order and the bound
		// predicate always ends up last.
		predicates.remove(index);
		predicates.add(rateLimit.bind(ruleName));
	}

	/**
	 * An allow rule naming a plugin predicate must carry {@link #ON_ERROR_ALLOW}, accepting that the rule does
	 * not match when the plugin has no answer; on any other rule the flag is an error.
	 */
	private static void checkPluginPredicates(List<GuardPredicate> predicates, GuardAction action, boolean onErrorAllow, String line) {
		boolean plugin = false;
		for (GuardPredicate predicate : predicates)
			plugin |= predicate.isPluginPredicate();
		boolean allow = GuardAction.Type.ALLOW == action.getType();
		if (allow && plugin && !onErrorAllow)
			throw new GuardConfigException("an allow rule naming a plugin's ext: predicate needs '| " + ON_ERROR_ALLOW + "' in '" + line
					+ "' - when the plugin has no answer (it threw, is over its budget or is absent) the rule does not match, so the exemption does not apply; the flag says that is accepted");
		if (onErrorAllow && (!allow || !plugin))
			throw new GuardConfigException("'" + ON_ERROR_ALLOW + "' is only for an allow rule naming an ext: predicate, in '" + line + "'");
	}

	private GuardAction parseAction(String action, String line) {
		if ("allow".equalsIgnoreCase(action))
			return GuardAction.allow();

		// A challenge names a provider rather than a status, so it is matched before the <verb>:<status> shape.
		if (action.regionMatches(true, 0, CHALLENGE, 0, CHALLENGE.length()) && (action.length() == CHALLENGE.length() || Character.isWhitespace(action.charAt(CHALLENGE.length()))))
			return parseChallenge(action.substring(CHALLENGE.length()).trim(), line);

		int colon = action.indexOf(':');
		if (-1 == colon)
			throw new GuardConfigException("unknown action '" + action + "' in '" + line + "'");
		String verb = action.substring(0, colon).trim();
		String rest = action.substring(colon + 1).trim();
		// rest is "<status> <target/body>"
		int space = rest.indexOf(' ');
		// The status ends at the first space and the rest is the argument. For example,
		// 'reject:403 Go away' gives status 403 and body 'Go away'.
		String statusStr = -1 < space ? rest.substring(0, space).trim() : rest;
		String argument = -1 < space ? rest.substring(space + 1).trim() : "";
		int status;
		try {
			status = Integer.parseInt(statusStr);
		} catch (NumberFormatException e) {
			throw new GuardConfigException("'" + statusStr + "' is not an HTTP status in '" + line + "'");
		}
		if ("reject".equalsIgnoreCase(verb)) {
			// The accepted range is 400 to 599 inclusive.
			if (400 > status || 599 < status)
				throw new GuardConfigException("reject status must be 4xx/5xx, got " + status + " in '" + line + "'");
			// The default body is built from the status, for example '429 Rejected'.
			String body = 0 < argument.length() ? argument : (status + " Rejected");
			return GuardAction.reject(status, body);
		} else if ("redirect".equalsIgnoreCase(verb)) {
			if (!REDIRECT_STATUSES.contains(status))
				throw new GuardConfigException("redirect status must be one of 301/302/303/307/308, got " + status + " in '" + line + "'");
			if (0 == argument.length())
				throw new GuardConfigException("redirect needs a target in '" + line + "'");
			checkRedirectTarget(argument, line);
			return GuardAction.redirect(status, argument);
		}
		throw new GuardConfigException("unknown action '" + verb + "' in '" + line + "'");
	}

	/**
	 * Parses the rest of a {@code challenge} action: a provider, optionally followed by {@code else} and a
	 * {@code reject:} or {@code redirect:} action.
	 */
	private GuardAction parseChallenge(String rest, String line) {
		if (0 == rest.length())
			throw new GuardConfigException("challenge needs a provider in '" + line + "' - e.g. 'challenge pow'");

		String provider = rest;
		GuardAction otherwise = null;
		int space = indexOfWhitespace(rest);
		if (-1 < space) {
			provider = rest.substring(0, space);
			String tail = rest.substring(space).trim();
			// The tail must be 'else' in any case, followed by whitespace or nothing, so
			// 'elsewhere' is refused.
			if (!tail.regionMatches(true, 0, "else", 0, 4) || (4 < tail.length() && !Character.isWhitespace(tail.charAt(4))))
				throw new GuardConfigException("expected 'challenge <provider> [else <action>]' but got 'challenge " + rest + "' in '" + line + "'");
			String elseAction = tail.substring(4).trim();
			if (0 == elseAction.length())
				throw new GuardConfigException("'else' needs an action in '" + line + "' - reject:<status> or redirect:<status> <target>");
			// This parses recursively, so 'allow' or a nested challenge parses here and is then
			// refused by the type check.
			otherwise = parseAction(elseAction, line);
			if (GuardAction.Type.REJECT != otherwise.getType() && GuardAction.Type.REDIRECT != otherwise.getType())
				throw new GuardConfigException("a challenge's 'else' must be reject or redirect, not '" + elseAction + "', in '" + line
						+ "' - with the provider absent the rule acts as a dry run, which is what leaving 'else' out says");
		}

		// The provider is checked only after any 'else' part has been parsed. It must be 1 to 31
		// characters, starting with a letter.
		if (!PROVIDER.matcher(provider).matches())
			throw new GuardConfigException("'" + provider + "' is not a challenge provider name in '" + line + "' - lower case letters, digits and '-', as a plugin's manifest names it in 'challenges'");
		return GuardAction.challenge(provider, otherwise);
	}

	private static int indexOfWhitespace(String value) {
		for (int i = 0; i < value.length(); i++)
			if (Character.isWhitespace(value.charAt(i)))
				return i;
		return -1;
	}

	/** A redirect target must be an absolute URL to an allowed host, or an origin-relative path. */
	private void checkRedirectTarget(String target, String line) {
		// A target starting with a single '/' skips the host check. "//h.tld" and "/\h.tld" are
		// protocol-relative to a browser, so they go on to the checks below and are refused.
		if (GuardRuleEngine.isSiteRelative(target))
			return; // origin-relative - fine
		String lower = target.toLowerCase();
		// The scheme is compared case-insensitively.
		if (!lower.startsWith("http://") && !lower.startsWith("https://"))
			throw new GuardConfigException("redirect target must be absolute (http/https) or start with a single '/' in '" + line + "'");
		// absolute URL - the host must be an allowed redirect host. This is the open-redirect guard.
		// The authority ends at the first '/', '?', '#' or '${'.
		int schemeEnd = target.indexOf("://") + 3;
		int hostEnd = target.length();
		for (int i = schemeEnd; i < target.length(); i++) {
			char c = target.charAt(i);
			// '${' opens a substitution placeholder; everything from it on is not host.
			if ('/' == c || '?' == c || '#' == c || ('$' == c && i + 1 < target.length() && '{' == target.charAt(i + 1))) {
				hostEnd = i;
				break;
			}
		}
		String host = target.substring(schemeEnd, hostEnd);
		// The host follows any userinfo, which ends at the authority's last '@'.
		host = host.substring(host.lastIndexOf('@') + 1);
		// A ':' inside the authority is a port - but an IPv6 literal has ':' in the address itself,
		// so only a ']'-free host is cut there.
		int portIdx = host.lastIndexOf(':');
		// An IPv6 host is compared with its brackets and any port intact, for example
		// '[::1]:8080'.
		if (-1 < portIdx && -1 == host.indexOf(']'))
			host = host.substring(0, portIdx);
		if (0 == host.length())
			throw new GuardConfigException("redirect target has no host in '" + line + "'");
		// The host is lower-cased before lookup, so only lower-case entries in the allowed set can
		// match.
		if (!allowedRedirectHosts.contains(host.toLowerCase()))
			throw new GuardConfigException("redirect target host '" + host + "' is not allowed in '" + line
					+ "' - add it to front-cache.guard-rules.allowed-redirect-hosts");
	}
}
