package org.lanvaren.bots;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lanvaren.FCConfig;
import org.lanvaren.core.ClientIpResolver;
import org.lanvaren.core.RequestContext;
import org.lanvaren.guard.ExtPredicate;
import org.lanvaren.guard.GuardConfigException;
import org.lanvaren.guard.GuardPredicate;
import org.lanvaren.guard.GuardRuleEngine;
import org.lanvaren.guard.GuardRuleParser;
import org.lanvaren.plugin.host.CoreEvents;
import org.lanvaren.plugin.host.PluginPredicates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configured set of visitor-classification rules, loaded from {@code bots.conf}.
 *
 * <p>The first matching rule decides, so order is significant. Unless switched off, the first rule
 * catches a request carrying no {@code User-Agent} header and classifies it {@code bot}; the bare
 * keywords follow the real rules, and a trailing {@code default} rule classifies everything else
 * {@code guest}.
 *
 * <p>{@link #classify(org.lanvaren.core.RequestContext)} never returns {@code null}.
 */
public class BotClassifier {

	/** Name of the configuration file, resolved through {@code FCConfig.getConfigInputStream}. */
	public static final String BOTS_CONFIG_FILE = "bots.conf";

	/**
	 * Name of the built-in first rule, which classifies a request without a User-Agent as bot.
	 */
	public static final String RULE_NO_USER_AGENT = "no-user-agent";

	/**
	 * Name of the trailing catch-all rule, which classifies everything that reached it as guest.
	 */
	public static final String RULE_DEFAULT = "default";

	/**
	 * Whether the rules from {@code bots.conf} are in effect at all, or only the bare keywords.
	 * Defaults to `true`.
	 */
	public static final String RULES_ENABLED_PROPERTY = "front-cache.bots.rules.enabled";

	/** Whether a request without a {@code User-Agent} header is classified {@code bot}. Defaults to `true`. */
	public static final String EMPTY_USER_AGENT_IS_BOT_PROPERTY = "front-cache.bots.empty-user-agent-is-bot";

	private static Logger logger = LoggerFactory.getLogger(BotClassifier.class);

	/**
	 * Volatile so a classifier swapped in by reload or install is seen by every request thread
	 * without locking.
	 */
	private static volatile BotClassifier instance;

	private final List<BotRule> rules;

	private final VisitorTypes visitorTypes;

	private final Set<String> keywords;

	private BotClassifier(List<BotRule> rules, Set<String> keywords, VisitorTypes visitorTypes) {
		// Read-only views, not copies: the lists handed in must not be changed afterwards.
		this.rules = Collections.unmodifiableList(rules);
		this.keywords = Collections.unmodifiableSet(keywords);
		this.visitorTypes = visitorTypes;
	}

	/** The visitor types currently in effect - the roots alone if no classifier is loaded yet. */
	static VisitorTypes loadedVisitorTypes() {
		// One volatile read, so the null check and the return use the same instance.
		BotClassifier current = instance;
		return (null == current) ? VisitorTypes.ROOTS : current.visitorTypes;
	}

	/** The visitor types this classifier uses - the roots plus whatever {@code bots.conf} declared. */
	public VisitorTypes getVisitorTypes() {
		return visitorTypes;
	}

	/** Returns the singleton, loading the configuration on first use. */
	public static BotClassifier getInstance() {
		BotClassifier current = instance;
		if (null == current) {
			// Double-checked: the lock is taken only while no instance exists, and the second read
			// inside it keeps two threads from both loading.
			synchronized (BotClassifier.class) {
				current = instance;
				if (null == current) {
					current = instance = load();
				}
			}
		}
		return current;
	}

	/** Re-reads {@code bots.conf} and swaps the instance in, unless the reload produced no rules. */
	public static void reload() {
		BotClassifier reloaded = load();

		// The implicit no-user-agent and default rules are always there, so only the others count;
		// with the rules switched off, bare keywords alone are asked for and none may be the answer.
		if (reloaded.rules.stream().allMatch(r -> RULE_NO_USER_AGENT.equals(r.getName()) || RULE_DEFAULT.equals(r.getName()))
				&& Boolean.parseBoolean(FCConfig.getProperty(RULES_ENABLED_PROPERTY, "true"))) {
			logger.error("Reloading " + BOTS_CONFIG_FILE + " produced no usable rules - keeping the previous ones");
			CoreEvents.configReloaded(BOTS_CONFIG_FILE, false, -1, List.of("no usable rules - the previous ones stay"));
			return;
		}
		// A single volatile write; a classification already running keeps its snapshot of the old
		// rules.
		instance = reloaded;
		CoreEvents.configReloaded(BOTS_CONFIG_FILE, true, reloaded.rules.size(), List.of());
	}

	/**
	 * Checks every plugin predicate used by the rules against the running plugins. Does nothing while
	 * the plugin predicates are not running.
	 */
	public void checkPluginPredicates() {
		if (!PluginPredicates.isRunning()) return;
		for (BotRule rule : rules) {
			for (GuardPredicate predicate : rule.getPredicates()) {
				ExtPredicate ext = predicate.pluginPredicate();
				if (null != ext) {
					PluginPredicates.check(ext, BOTS_CONFIG_FILE + ": " + rule.getName());
				}
			}
		}
	}

	/** Installs a classifier directly, bypassing {@code bots.conf}. */
	public static void install(BotClassifier classifier) {
		instance = classifier;
	}

	/** Builds a classifier from already-parsed rules, with the two built-in visitor types. Nothing is read from {@code bots.conf}. */
	public static BotClassifier of(List<BotRule> rules) {
		return of(rules, VisitorTypes.ROOTS);
	}

	/** Builds a classifier from already-parsed rules and an explicit visitor-type registry. */
	public static BotClassifier of(List<BotRule> rules, VisitorTypes visitorTypes) {
		// Copies the rules, so later changes to the caller's list do not reach the classifier. No
		// keywords, and no implicit leading or trailing rule is added unless the list already
		// holds them.
		return new BotClassifier(new ArrayList<>(rules), new LinkedHashSet<>(), visitorTypes);
	}

	/** The rules, in evaluation order, including the implicit leading and trailing rules. */
	public List<BotRule> getRules() {
		return rules;
	}

	/**
	 * The visitor types the classifier produces - the two built-in roots first ("bot", then "guest"),
	 * then the declared types, each with the hits summed over every non-dry-run rule classifying into it.
	 */
	public List<VisitorTypeEntry> getVisitorTypeEntries() {
		// Dry-run rules are left out because they never decide a classification, so their matches
		// are not visitors of that type.
		Map<String, Long> hits = new HashMap<>();
		for (BotRule rule : rules) {
			if (!rule.isDryRun()) {
				// Sums per visitor type, e.g. two rules into "crawler" with 10 and 5 hits give 15.
				hits.merge(rule.getVisitorType(), rule.getHits(), Long::sum);
			}
		}
		List<VisitorTypeEntry> entries = new ArrayList<>();
		// The two roots always appear, in this order, even with zero hits, and are reported as
		// never no-store.
		for (String root : new String[] {"bot", "guest"}) {
			entries.add(new VisitorTypeEntry(root, root, false,
					hits.getOrDefault(root, 0L)));
		}
		for (Map.Entry<String, String> declared : this.visitorTypes.declared().entrySet()) {
			entries.add(new VisitorTypeEntry(declared.getKey(),
					declared.getValue(),
					this.visitorTypes.isNoStore(declared.getKey()),
					hits.getOrDefault(declared.getKey(), 0L)));
		}
		return entries;
	}

	/** The bare User-Agent tokens loaded from the configuration file. */
	public Set<String> getKeywords() {
		return keywords;
	}

	/**
	 * Classifies a request. Never returns {@code null}: requests matching no rule are {@code guest}.
	 * A rule that throws while evaluating is logged and skipped.
	 *
	 * @param context the request
	 * @return the first matching non-dry-run rule, or the {@code guest} default rule
	 */
	public BotRule classify(RequestContext context) {
		List<BotRule> rulesNow = rules; // one snapshot, so a hot swap cannot split a classification
		for (BotRule rule : rulesNow) {

			// One rule that throws must not take the classification with it.
			boolean matched;
			try {
				matched = rule.matches(context);
			} catch (Throwable th) {
				logger.error("Bot rule '" + rule.getName() + "' failed to evaluate - ignoring it for this request", th);
				continue;
			}
			if (!matched) continue;

			// Guard probes are synthetic and are not counted.
			if (!context.isGuardProbe()) {
				rule.countHit();
			}

			// A dry-run rule is counted and logged but does not decide the classification.
			if (rule.isDryRun()) {
				// The level check avoids building the message when debug logging is off.
				if (logger.isDebugEnabled()) {
					logger.debug("Bot rule '" + rule.getName() + "' matched in dry-run - would classify as " + rule.getClientType());
				}
				continue;
			}
			return rule;
		}
		return defaultRule(); // reached only when no rule decided, e.g. a classifier built without the default rule
	}

	/** Reads {@code bots.conf} into a classifier. */
	private static BotClassifier load() {
		List<BotRule> loaded = new ArrayList<>();
		Set<String> keywords = new LinkedHashSet<>();
		List<BotRule> keywordRules = new ArrayList<>();

		// A request without a User-Agent header is classified "bot" unless switched off.
		if (Boolean.parseBoolean(FCConfig.getProperty(EMPTY_USER_AGENT_IS_BOT_PROPERTY, "true"))) {
			// Added first, so it decides before any configured rule.
			loaded.add(noUserAgentRule());
		}

		boolean rulesEnabled = Boolean.parseBoolean(FCConfig.getProperty(RULES_ENABLED_PROPERTY, "true"));

		// Fills loaded with the real rules and keywordRules with the keyword rules, each in file
		// order.
		VisitorTypes visitorTypes = readConfigFile(loaded, keywordRules, keywords, rulesEnabled);

		// The bare keywords go after every real rule: they are the generic matches, so the specific ones must get first refusal.
		loaded.addAll(keywordRules);
		// The "default" rule - a request reaching here is a guest.
		loaded.add(defaultRule());

		if (!visitorTypes.declared().isEmpty()) {
			logger.info("Visitor types declared: " + visitorTypes.declared()
					+ (visitorTypes.noStore().isEmpty() ? "" : ", never stored: " + visitorTypes.noStore()));
		}
		logger.info("Bot classification rules loaded: " + loaded.size() + " (" + keywords.size() + " from bare keywords)");
		for (BotRule rule : loaded) {
			logger.info("   " + rule);
		}
		BotClassifier classifier = new BotClassifier(loaded, keywords, visitorTypes);
		// The client-ip check only logs; the rules are not changed.
		classifier.warnOnClientIpWithoutTrustedProxies();
		classifier.checkPluginPredicates();
		return classifier;
	}

	// With trusted-proxies empty, ClientIpResolver looks at the socket peer alone and every forwarding
	// header is ignored. That is right for clients connecting to a node directly, so it stays a warning.
	private void warnOnClientIpWithoutTrustedProxies() {
		if (ClientIpResolver.getInstance().hasTrustedProxies()) return;
		for (BotRule rule : rules) {
			for (GuardPredicate predicate : rule.getPredicates()) {
				// Matched on the predicate's text form: any predicate whose description contains
				// "client-ip:" counts.
				if (predicate.describe().contains("client-ip:")) {
					logger.warn("Bot rule '" + rule.getName() + "' matches on the client IP, but "
							+ "front-cache.client-ip.trusted-proxies is empty, so only the socket peer "
							+ "is visible and every forwarding header is ignored. That is correct "
							+ "only if clients connect to this node DIRECTLY - behind nginx/a CDN "
							+ "the rule sees the proxy's address for every request. Set "
							+ "front-cache.client-ip.trusted-proxies.");
					// One warning per load is enough, so the first matching rule ends the scan.
					return;
				}
			}
		}
	}

	/**
	 * Reads the file line by line, first the type declarations and then the rules and bare keywords.
	 *
	 * <p>Fail-soft throughout: a line that fails to parse is logged and skipped, and a read failure
	 * keeps whatever was read before it.
	 *
	 * @return the declared visitor types; the roots alone when the file is missing
	 */
	private static VisitorTypes readConfigFile(List<BotRule> rules, List<BotRule> keywordRules, Set<String> keywords, boolean rulesEnabled) {
		InputStream is = null;
		try {
			is = FCConfig.getConfigInputStream(BOTS_CONFIG_FILE);
		} catch (Throwable th) {
			// Any failure to open, not only a missing file, ends here with the two roots; only the
			// implicit rules then apply.
			logger.info("No " + BOTS_CONFIG_FILE + " found - no user agent is classified as a bot");
			return VisitorTypes.ROOTS;
		}
		// A null stream counts as a missing file.
		if (null == is)  return VisitorTypes.ROOTS;

		List<String> lines = new ArrayList<>();
		BufferedReader reader = null;
		try {
			// Read as UTF-8 whatever the platform default charset.
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while (null != (line = reader.readLine())) {
				lines.add(line);
			}
		} catch (Exception e) {
			// Lines are buffered before parsing, so a failure part-way still leaves the earlier
			// lines to be parsed.
			logger.error("Can't read " + BOTS_CONFIG_FILE + " - using the " + lines.size() + " line(s) read before the failure", e);
		} finally {
			// Reader before stream; each close swallows its own failure so the other still runs.
			close(reader);
			close(is);
		}

		// Declarations first, so a rule may refer to a type declared further down the file.
		VisitorTypes visitorTypes = declarations(lines, null);

		try {
			int lineNumber = 0;
			for (String line : lines) {
				lineNumber++;

				String trimmed = line.trim();
				// Blank and # lines are skipped but still counted, so logged line numbers match
				// the file.
				if (0 == trimmed.length() || trimmed.startsWith("#")) continue;
				// Declarations were already consumed by the earlier pass.
				if (VisitorTypes.isDeclaration(trimmed)) continue;

				// More than one field means name | condition | type; one field is a bare keyword,
				// e.g. "Googlebot" versus "g | ua-contains:x | bot".
				boolean isRule = 1 < GuardRuleParser.splitFields(trimmed).size();
				// With rules disabled, only the bare keywords load.
				if (isRule && !rulesEnabled) {
					logger.info("Skipping bot rule (" + BOTS_CONFIG_FILE + ":" + lineNumber + ") - "
							+ RULES_ENABLED_PROPERTY + "=false, bare keywords only");
					continue;
				}

				try {
					BotRule rule = BotRuleParser.parse(trimmed, visitorTypes);
					if (isRule) {
						rules.add(rule);
					} else {
						// Added only after the keyword parsed, so getKeywords never lists a
						// rejected token.
						keywords.add(trimmed);
						keywordRules.add(rule);
					}
				} catch (GuardConfigException e) {
					// A bad line is dropped alone; the lines after it still load.
					logger.error("Skipping bot rule (" + BOTS_CONFIG_FILE + ":" + lineNumber + "): " + e.getMessage());
				}
			}
		} catch (Exception e) {
			logger.error("Can't read " + BOTS_CONFIG_FILE + " - loaded " + (rules.size() + keywordRules.size()) + " rule(s) before the failure", e);
		}

		return visitorTypes;
	}

	/**
	 * Collects the {@code @type} declarations, in file order.
	 *
	 * <p>With {@code errors} set, declaration errors are collected there instead of logged, and
	 * warnings are dropped.
	 *
	 * @param errors the list to collect errors into, or {@code null} to log them
	 */
	private static VisitorTypes declarations(List<String> lines, List<String> errors) {
		VisitorTypes.Builder builder = VisitorTypes.builder();
		for (int i = 0; i < lines.size(); i++) {

			String trimmed = lines.get(i).trim();
			if (!VisitorTypes.isDeclaration(trimmed)) continue;

			try {
				// A warning means the declaration was accepted with a remark; null means nothing
				// to report. With errors set, the warning is dropped.
				String warning = builder.add(trimmed);
				if (null == warning) continue;
				if (null == errors) {
					// i + 1 turns the list index into the 1-based file line.
					logger.warn(BOTS_CONFIG_FILE + ":" + (i + 1) + ": " + warning);
				}
			} catch (GuardConfigException e) {
				if (null == errors) {
					logger.error("Skipping type declaration (" + BOTS_CONFIG_FILE + ":" + (i + 1) + "): " + e.getMessage());
				} else {
					errors.add("line " + (i + 1) + ": " + e.getMessage());
				}
			}

		}
		return builder.build();
	}

	/**
	 * Parses {@code bots.conf} content without touching the running configuration. Besides parse
	 * errors, every plugin predicate refused by {@code GuardRuleEngine} is reported.
	 *
	 * @return one description per problem, sorted by line number; empty for content that parses cleanly
	 */
	public static List<String> validate(String content) {
		List<String> errors = new ArrayList<>();
		// Null content yields no errors.
		if (null == content) return errors;

		// The -1 limit keeps trailing empty lines, so line numbers match the content; a trailing
		// \r from CRLF input is removed by trim.
		String[] lines = content.split("\n", -1);
		VisitorTypes visitorTypes = declarations(Arrays.asList(lines), errors);

		// Unlike load, rule lines are checked here whatever the rules-enabled property says.
		for (int i = 0; i < lines.length; i++) {
			String trimmed = lines[i].trim();
			if (0 == trimmed.length() || trimmed.startsWith("#")) continue;
			if (VisitorTypes.isDeclaration(trimmed)) continue;

			try {
				BotRule rule = BotRuleParser.parse(trimmed, visitorTypes);
				for (String refusal : GuardRuleEngine.pluginPredicateRefusals(rule.getPredicates())) {
					errors.add("line " + (i + 1) + ": " + refusal);
				}
			} catch (GuardConfigException e) {
				errors.add("line " + (i + 1) + ": " + e.getMessage());
			}
		}

		// The declarations form their own pass, so the per-line order has to be restored.
		errors.sort(Comparator.comparingInt(error -> Integer.parseInt(
				error.substring("line ".length(), error.indexOf(':')))));
		return errors;
	}

	static BotRule noUserAgentRule() {
		GuardPredicate noUserAgent = new GuardPredicate() {
			public boolean test(RequestContext request) {
				// Tests only for null from getUserAgent.
				return null == request.getUserAgent();
			}
			public String describe() {
				return "!header:User-Agent";
			}
		};
		return new BotRule(RULE_NO_USER_AGENT, Arrays.asList(noUserAgent), "bot", false);
	}

	/**
	 * Built anew on each call, so the fallback returned by classify carries a fresh counter and
	 * its hits are not accumulated anywhere.
	 */
	static BotRule defaultRule() {
		GuardPredicate always = new GuardPredicate() {
			public boolean test(RequestContext request) { return true; }
			public String describe() { return "(always)"; }
		};
		return new BotRule(RULE_DEFAULT, Arrays.asList(always), "guest", false);
	}

	private static void close(Closeable closeable) {
		if (null == closeable) return;
		try {
			closeable.close();
		} catch (Exception ignored) {
			// another close() may still have to run
		}
	}
}
