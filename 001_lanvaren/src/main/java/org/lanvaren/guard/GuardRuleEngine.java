package org.lanvaren.guard;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.lanvaren.FCConfig;
import org.lanvaren.core.ClientIpResolver;
import org.lanvaren.core.EvidenceCookies;
import org.lanvaren.core.FCUtils;
import org.lanvaren.core.RequestContext;
import org.lanvaren.guard.ratelimit.GuardRateLimiterRegistry;
import org.lanvaren.guard.ratelimit.RateLimitPredicate;
import org.lanvaren.plugin.host.CoreEvents;
import org.lanvaren.plugin.host.PluginEndpoints;
import org.lanvaren.plugin.host.PluginPredicates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and evaluates the guard rules (rate limiting, bot reject, ...).
 *
 * The rules are read from guard-rules.conf and can be re-loaded at runtime.
 * The built-in rules (URI length, malformed query params) are always active
 * and placed BEFORE the file rules.
 */
public class GuardRuleEngine {

	public static final String GUARD_RULES_CONFIG_FILE = "guard-rules.conf";

	public static final String RULE_URI_TOO_LONG = "uri-too-long";
	public static final String RULE_BAD_REQUEST = "bad-request";

	private static Logger logger = LoggerFactory.getLogger(GuardRuleEngine.class);

	private final int maxRequestURILength;

	//the loaded rules - swapped atomically on reload
	private volatile List<GuardRule> rules = Collections.emptyList();

	//hosts redirect-action targets may point at (lower case)
	private volatile Set<String> redirectHostAllowlist = Collections.emptySet();

	//redirect-related warnings already written for (rule, host), so a persistently
	//bad request does not flush the log. Cleared wholesale on overflow (bounded
	//memory), so a long-lived bad host warns again after ~MAX_REMEMBERED_WARNINGS.
	private static final int MAX_REMEMBERED_WARNINGS = 256;
	/**
	 * A concurrent set because evaluate runs on many request threads at once.
	 */
	private final Set<String> warnedRedirectHosts = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	//problems from the last reload - skipped rules, unreadable file - for the
	//config:reloaded event
	private List<String> loadProblems = new ArrayList<String>();

	public GuardRuleEngine(int maxRequestURILength) {
		this.maxRequestURILength = maxRequestURILength;
		load();
	}

	/**
	 * Re-read guard-rules.conf. A broken or unreadable line is logged and
	 * skipped - guarding must keep running with the rules that did load.
	 */
	public void reload() {
		load();
	}

	public List<GuardRule> getRules() {
		return rules;
	}

	private void load() {
		//pick up trusted-proxies changes made at runtime
		ClientIpResolver.reload();

		// Set before any parsing because each GuardRuleParser is built with this allowlist.
		redirectHostAllowlist = Collections.unmodifiableSet(allowedRedirectHosts());

		// A new list per load, so problems from an earlier reload are not reported again.
		loadProblems = new ArrayList<String>();

		List<GuardRule> loaded = new ArrayList<GuardRule>();
		loaded.addAll(builtInRules());
		// Only the file rules can be switched off; the built-in rules were already added above.
		if(Boolean.parseBoolean(FCConfig.getProperty("front-cache.guard-rules.enabled", "true"))) {
		    loaded.addAll(loadConfiguredRules());
		} else {
		      logger.info("Guard rules from " + GUARD_RULES_CONFIG_FILE + " are disabled ("
		              + "front-cache.guard-rules.enabled" + "=false); built-in rules stay active");
		}

		rules = Collections.unmodifiableList(loaded);
		logger.info("Guard rules loaded: " + rules.size() + " (" + builtInRules().size() + " built-in)");
		for(GuardRule rule : rules) {
			logger.info("   " + rule);
		}

		//a config reload can delete a rate/concurrency rule - the limiters keyed
		//on its bucket must not survive it
		releaseUnusedRateLimitBuckets();

		warnOnMissingExemptions();
		warnOnRateLimitWithoutTrustedProxies();

		checkChallengeProviders();
		checkPluginPredicates();

		//after the other checks, so the event carries the rules AND the
		//problems they produce
		CoreEvents.configReloaded(GUARD_RULES_CONFIG_FILE, true, rules.size(), loadProblems);
	}

	/**
	 * Keep the rate-limit buckets that live rules name, release the rest.
	 */
	private void releaseUnusedRateLimitBuckets() {
		Set<String> inUse = new TreeSet<String>();
		for(GuardRule rule : rules) {
			for(GuardPredicate predicate : rule.getPredicates()) {
				if(predicate instanceof RateLimitPredicate) {
					inUse.add(((RateLimitPredicate)predicate).getBucket());
				}
			}
		}
		// Limiters for buckets that no rule names any more are dropped from the registry.
		GuardRateLimiterRegistry.retain(inUse);
	}

	/**
	 * All rate-limit/concurrency keys are client IPs. Behind a proxy everything
	 * shares the proxy's IP unless front-cache.client-ip.trusted-proxies points
	 * at the proxy - a site-wide limit instead of a per-visitor one.
	 */
	private void warnOnRateLimitWithoutTrustedProxies() {
		if(ClientIpResolver.getInstance().hasTrustedProxies()) {
			return;
		}
		for(GuardRule rule : rules) {
			for(GuardPredicate predicate : rule.getPredicates()) {
				if(predicate instanceof RateLimitPredicate) {
					logger.warn("Guard rule '" + rule.getName() + "' rate-limits per client IP, but "
							+ ClientIpResolver.TRUSTED_PROXIES_PROPERTY + " is empty, so the limiter keys on "
							+ "the socket peer and ignores every forwarding header. That is correct "
							+ "only if clients connect to this node DIRECTLY - behind nginx/a CDN it "
							+ "counts the whole site as one client. Set " + ClientIpResolver.TRUSTED_PROXIES_PROPERTY
							+ " to the proxy's address.");
					// One warning per load is enough; the first rate-limit rule found stands for
					// all.
					return;
				}
			}
		}
	}

	/**
	 * The built-in rules, length check before the bad-request check.
	 */
	private List<GuardRule> builtInRules() {
		List<GuardRule> builtIns = new ArrayList<GuardRule>(2);

		// A limit of zero or less leaves out the length rule altogether.
		if(0 < maxRequestURILength) {
			GuardPredicate tooLong = new GuardPredicate() {
				@Override
				public boolean test(RequestContext context) {
					String uri = context.getRequestURI();
					String query = context.getRequestQueryString();
					// Path and query lengths are summed, and a null part counts as 0; with a limit
					// of 10, "/search" (7) plus "?q=x" (4) gives 11 and is rejected with 414.
					int length = (null != uri ? uri.length() : 0) + (null != query ? query.length() : 0);
					return length > maxRequestURILength;
				}
				@Override
				public String describe() {
					return "uri-length>" + maxRequestURILength;
				}
			};
			builtIns.add(new GuardRule(RULE_URI_TOO_LONG, Arrays.asList(tooLong),
					GuardAction.reject(414, "414 Request-URI Too Long"), false));
		}

		// Leaving this property out keeps the rule on; only the literal "false" (any case) turns
		// it off.
		if(Boolean.parseBoolean(FCConfig.getProperty("front-cache.guard-rules.bad-request.enabled", "true"))) {
		      GuardPredicate malformed = new GuardPredicate() {
		            @Override
		            public boolean test(RequestContext context) {
		                return FCUtils.hasMalformedQueryParams(context.getRequestQueryString());
		            }
		            @Override
		            public String describe() {
		                return "malformed-query-params";
		            }
		        };
		        builtIns.add(new GuardRule(RULE_BAD_REQUEST, Arrays.asList(malformed),
		                GuardAction.reject(400, "400 Bad Request"), false));
		}

		return builtIns;
	}

	/**
	 * Parse a rule file WITHOUT activating it - one error line per line that
	 * does not parse, loops onto itself or holds a refused plugin predicate.
	 */
	public List<String> validate(String content) {
		List<String> errors = new ArrayList<String>();
		if(null == content) {
			return errors;
		}

		GuardRuleParser parser = new GuardRuleParser(redirectHostAllowlist);
		// Line numbers are 1-based, i + 1, so they match the numbers an editor shows.
		String[] lines = content.split("\n", -1);
		for(int i = 0; i < lines.length; i++) {
			String trimmed = lines[i].trim();
			if(0 == trimmed.length() || trimmed.startsWith("#")) {
				continue;
			}
			try {
				GuardRule rule = parser.parse(trimmed);
				checkNoSelfRedirect(rule);

				// Each refused plugin predicate adds its own error, so one line can produce
				// several. Loading does not run this check, only validate does.
				for(String refusal : pluginPredicateRefusals(rule.getPredicates())) {
					errors.add("line " + (i + 1) + ": " + refusal);
				}
			} catch(GuardConfigException e) {
				errors.add("line " + (i + 1) + ": " + e.getMessage());
			}
		}
		return errors;
	}

	/**
	 * One refusal per plugin predicate that PluginPredicates.validate refuses.
	 */
	public static List<String> pluginPredicateRefusals(List<GuardPredicate> predicates) {
		List<String> refusals = new ArrayList<String>();
		for(GuardPredicate predicate : predicates) {
			ExtPredicate ext = predicate.pluginPredicate();
			if(null == ext) {
				continue;
			}
			String refusal = PluginPredicates.validate(ext);
			if(null != refusal) {
				refusals.add(refusal);
			}
		}
		return refusals;
	}

	/**
	 * Let the running plugin host check every plugin predicate of the loaded
	 * rules.
	 */
	public void checkPluginPredicates() {
		if(!PluginPredicates.isRunning()) {
			return;
		}

		for(GuardRule rule : rules) {
			for(GuardPredicate predicate : rule.getPredicates()) {
				ExtPredicate ext = predicate.pluginPredicate();
				if(null == ext) {
					continue;
				}
				PluginPredicates.check(ext, GUARD_RULES_CONFIG_FILE + ": " + rule.getName());
			}
		}
	}

	/**
	 * Read rules from guard-rules.conf. Blank lines and #-comments are skipped.
	 * Every parsed rule is checked for a self-contradicting redirect - a rule
	 * that would capture the very URL it redirects to is an infinite loop.
	 */
	private List<GuardRule> loadConfiguredRules() {
		List<GuardRule> loaded = new ArrayList<GuardRule>();

		InputStream is = null;
		try {
			is = FCConfig.getConfigInputStream(GUARD_RULES_CONFIG_FILE);
		} catch(Throwable e) {
			logger.info("No " + GUARD_RULES_CONFIG_FILE + " found - only built-in guard rules are active");
			return loaded;
		}
		if(null == is) {
			return loaded;
		}

		GuardRuleParser parser = new GuardRuleParser(redirectHostAllowlist);
		BufferedReader reader = null;
		try {
			// Read as UTF-8 whatever the platform default charset is.
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			int lineNumber = 0;
			while(null != (line = reader.readLine())) {
				lineNumber++;
				String trimmed = line.trim();
				if(0 == trimmed.length() || trimmed.startsWith("#")) {
					continue;
				}
				try {
					GuardRule rule = parser.parse(trimmed);
					checkNoSelfRedirect(rule);
					loaded.add(rule);
				} catch(GuardConfigException e) {
					logger.error("Skipping guard rule (" + GUARD_RULES_CONFIG_FILE + ":" + lineNumber + "): " + e.getMessage());
					loadProblems.add(GUARD_RULES_CONFIG_FILE + ":" + lineNumber + ": " + e.getMessage());
				}
			}
		} catch(Exception e) {
			//keep the rules that DID load: guarding must not die on a broken file
			logger.error("Can't read " + GUARD_RULES_CONFIG_FILE + " - loaded " + loaded.size() + " rule(s) before the failure", e);
			loadProblems.add("can't read " + GUARD_RULES_CONFIG_FILE + ": " + e.getMessage());
		} finally {
			close(reader);
			// Closing the reader closes the stream too; closing the stream again also covers a
			// reader that failed to be created.
			close(is);
		}

		return loaded;
	}

	/**
	 * Hosts the engine will redirect to - the public domain this node serves
	 * plus front-cache.guard-rules.allowed-redirect-hosts.
	 */
	private Set<String> allowedRedirectHosts() {
		Set<String> hosts = new HashSet<String>();
		addHosts(hosts, publicDomain());
		addHosts(hosts, FCConfig.getProperty("front-cache.guard-rules.allowed-redirect-hosts", ""));
		return hosts;
	}

	/**
	 * The public domain this node serves - null when none is configured (a dev
	 * box on localhost). Used for the redirect allowlist and as the host a
	 * leaking redirect parameter is rewritten onto.
	 */
	public static String publicDomain() {
	    // The fallback value marks an unset property, so a configured value of "default-domain"
	    // also counts as no public domain.
	    final String DEFAULT_DOMAIN = "default-domain";
	    String domain = FCConfig.getProperty("front-cache.default-domain", DEFAULT_DOMAIN);
	    if(null == domain) {
	        return null;
	    }
	    domain = domain.trim();
	    if(0 == domain.length() || DEFAULT_DOMAIN.equals(domain)) {
	        return null;
	    }
	    return domain;
	}

	private void addHosts(Set<String> hosts, String commaSeparated) {
		if(null == commaSeparated) {
			return;
		}
		for(String host : commaSeparated.split(",")) {
			// Stored lower case; every lookup lower-cases the host before contains().
			String trimmed = host.trim().toLowerCase();
			if(0 < trimmed.length()) {
				hosts.add(trimmed);
			}
		}
	}

	/**
	 * A redirect whose target matches the rule's own condition never lets the
	 * request escape it - that is an infinite loop, refused at config time.
	 */
	private void checkNoSelfRedirect(GuardRule rule) {
		GuardAction action = rule.getAction();

		//a redirect on the else path of a challenge loops just the same
		if(GuardAction.Type.CHALLENGE == action.getType() && null != action.getOtherwise()) {
			action = action.getOtherwise();
		}
		if(GuardAction.Type.REDIRECT != action.getType()) {
			return;
		}

		String target = action.getTarget();
		if(null == target) {
			return;
		}

		RequestContext probe = probeContext(stripPlaceholders(target));
		if(null == probe) {
			return; //relative target - not probed
		}

		// The probe carries only protocol, host, path and query, so only conditions on those can
		// match it here.
		if(rule.matches(probe)) {
			throw new GuardConfigException("rule '" + rule.getName() + "' redirects to a URL its own condition matches (" + target + ") - that is an infinite redirect loop");
		}
	}

	/**
	 * Warn about rules that would refuse the endpoints the console, health
	 * checks and monitoring rely on.
	 */
	private void warnOnMissingExemptions() {
		checkReachable("http://127.0.0.1/fc-ping.jsp", "GSLB health check (/fc-ping.jsp)");
		checkReachable("http://127.0.0.1/lanvaren-io?action=ping", "management API (/lanvaren-io) used by lanvaren-agent, the console and replication");
		checkReachable("http://127.0.0.1/fc-dashboard.stream", "dashboard stream (/fc-dashboard.stream) read by the console");
		checkReachable("http://127.0.0.1/hystrix.stream", "dashboard stream on its pre-2.7 path (/hystrix.stream)");
		checkReachable("http://127.0.0.1/fc-metrics", "Prometheus scrape endpoint (/fc-metrics)");
	}

	/**
	 * Evaluate a probe for the URL without counting hits and warn if a rule
	 * would end the request.
	 */
	private void checkReachable(String url, String what) {
		RequestContext probe = probeContext(url);
		if(null == probe) {
			return;
		}
		// countHits false keeps probes from inflating hit counters and from using up a rule's
		// one-time unavailable report.
		GuardOutcome outcome = evaluate(probe, false);
		if(outcome.isTerminal()) {
			logger.warn("Guard rule '" + outcome.getRule().getName() + "' would "
					+ outcome.getAction() + " the " + what + " - add an 'allow' rule for it ABOVE that rule in "
					+ GUARD_RULES_CONFIG_FILE);
		}
	}

	/**
	 * Build a RequestContext equivalent to a request for the given URL - used
	 * only for config checks, never for a real request.
	 */
	static RequestContext probeContext(String url) {
		if(null == url) {
			return null;
		}

		int schemeIdx = url.indexOf("://");
		if(-1 == schemeIdx) {
			return null;
		}

		String protocol = url.substring(0, schemeIdx);
		String rest = url.substring(schemeIdx + 3); //host[:port][path..]

		int pathIdx = rest.indexOf('/');
		String hostPort = -1 < pathIdx ? rest.substring(0, pathIdx) : rest;
		String pathAndQuery = -1 < pathIdx ? rest.substring(pathIdx) : "/";

		String host = hostPort;
		int portIdx = hostPort.lastIndexOf(':');
		// A host with "]" keeps its port: "[::1]:8080" stays whole, while "h.tld:8080" becomes
		// "h.tld".
		if(-1 < portIdx && -1 == hostPort.indexOf(']')) { //skip IPv6 literals
			host = hostPort.substring(0, portIdx);
		}

		String uri = pathAndQuery;
		String query = "";
		int queryIdx = pathAndQuery.indexOf('?');
		if(-1 < queryIdx) {
			uri = pathAndQuery.substring(0, queryIdx);
			query = pathAndQuery.substring(queryIdx);
		}

		//no live request - match only dispatch-time fields (host, uri, query)
		RequestContext context = new RequestContext();
		context.setGuardProbe();
		context.setLanvaRenProtocol(protocol);
		context.setLanvaRenHost(host);
		context.setRequestURI(uri);
		context.setRequestQueryString(query);
		return context;
	}

	/**
	 * Placeholders (${...}) are not parts of the final location - strip them
	 * before probing for self-matching redirects.
	 */
	private static String stripPlaceholders(String target) {
		if(null == target || -1 == target.indexOf("${")) {
			return target;
		}
		// Removes every ${...} group, including its braces; an unclosed "${" is left as it is.
		return target.replaceAll("\\$\\{[^}]*\\}", "");
	}

	/**
	 * Evaluate the rules against the request - first match, top-down.
	 */
	public GuardOutcome evaluate(RequestContext context) {
	    return evaluate(context, true);
	}

	GuardOutcome evaluate(RequestContext context, boolean countHits) {
		// Reads the volatile list once so a reload swapping rules mid-evaluation cannot mix the
		// old and new lists within one request.
		List<GuardRule> rulesNow = rules;
		if(rulesNow.isEmpty()) {
			return GuardOutcome.CONTINUE;
		}

		//dry-run rules that matched, handed on with the outcome
		List<GuardRule> dryRunMatches = null;
		for(GuardRule rule : rulesNow) {
			boolean matched;
			try {
				matched = rule.matches(context);
			} catch(Throwable e) {
				//a broken rule must not take guarding down with it
				logger.error("Guard rule '" + rule.getName() + "' failed to evaluate - ignoring it for this request", e);
				continue;
			}

			if(!matched) {
				continue;
			}

			GuardAction action = rule.getAction();
			PluginEndpoints.Challenge challenge = null;
			if(GuardAction.Type.CHALLENGE == action.getType()) {
				//no answer page for a non-toplevel request or a reserved endpoint
				if(!isChallengeable(context)) {
					continue;
				}
				challenge = PluginEndpoints.challenge(action.getProvider());

				//a visitor that already answered the question passes straight by
				if(null != challenge && holdsPass(context, challenge)) {
					continue;
				}
			}

		    // Counted before the dry-run check, so dry-run rules gather hits too; challenged
		    // visitors holding a pass and skipped challenges never reach this line.
		    if(countHits) {
		        rule.countHit();
		    }

			if(rule.isDryRun()) {
				if(null == dryRunMatches) {
					dryRunMatches = new ArrayList<GuardRule>(2);
				}
				dryRunMatches.add(rule);
				// A dry-run match never decides the request; evaluation goes on and the match
				// rides along with whatever outcome a later rule gives.
				continue;
			}

			if(GuardAction.Type.ALLOW == action.getType()) {
				return GuardOutcome.cont(dryRunMatches);
			}

			if(GuardAction.Type.CHALLENGE == action.getType()) {
				if(null != challenge) {
					//only GET/HEAD can be redirected to the answer page; anything
					//else is refused with a Retry-After
					if(!isRedirectable(context)) {
						// Zero means no Retry-After has been set on this request yet; a value set
						// earlier is kept rather than overwritten with 60.
						if(0 == context.getGuardRetryAfterSeconds()) {
							context.setGuardRetryAfterSeconds(CHALLENGE_RETRY_AFTER_SECONDS);
						}
						return GuardOutcome.terminal(rule, CHALLENGE_NOT_REDIRECTABLE, null, dryRunMatches);
					}
					return GuardOutcome.challenge(rule, challengeTarget(challenge.plugin(), action.getProvider(), context), challenge.plugin(), dryRunMatches);
				}
				//no plugin offers the provider
				reportUnavailable(rule, countHits);

				// With no else action the rule is recorded like a dry run, so the request carries
				// on to the next rule.
				if(null == action.getOtherwise()) {
					//no fallback: the rule acts as a dry run
					if(null == dryRunMatches) {
						dryRunMatches = new ArrayList<GuardRule>(2);
					}
					dryRunMatches.add(rule);
					continue;
				}
				// The else action falls through to the redirect handling and terminal outcome
				// below, exactly as if it were the rule's own action.
				action = action.getOtherwise();
			}

			String resolvedTarget = null;
			if(GuardAction.Type.REDIRECT == action.getType()) {
				String expanded = action.resolveTarget(context);
				resolvedTarget = sanitizeTarget(rule, expanded);
				// Null from sanitizeTarget with a non-null input means a disallowed host; a null
				// expansion gives a terminal outcome with a null target instead.
				if(null == resolvedTarget && null != expanded) {
					//target host not allowed - the rule does not apply to this request
					continue;
				}

				//a redirect to the request's own URL would loop in the browser - a relative
				//target is compared with the request's path and query
				if(null != resolvedTarget && resolvedTarget.equals(-1 < resolvedTarget.indexOf("://") ? GuardAction.requestURL(context)
						: Objects.toString(context.getRequestURI(), "") + Objects.toString(context.getRequestQueryString(), ""))) {
					logger.warn("Guard rule '" + rule.getName() + "' resolved to the request's own URL (" + resolvedTarget + ") - skipping it");
					continue;
				}
			}

			return GuardOutcome.terminal(rule, action, resolvedTarget, dryRunMatches);
		}

		return GuardOutcome.cont(dryRunMatches);
	}

	/**
	 * The answer to a challenged request that cannot be redirected.
	 */
	static final GuardAction CHALLENGE_NOT_REDIRECTABLE = GuardAction.reject(429, "429 Too Many Requests");

	/**
	 * Seconds sent as Retry-After with the 429 for a challenged request that cannot be redirected.
	 */
	static final int CHALLENGE_RETRY_AFTER_SECONDS = 60;

	/**
	 * Only toplevel requests outside the plugin's reserved endpoints get an
	 * answer page.
	 */
	private static boolean isChallengeable(RequestContext context) {
		String requestType = context.getRequestType();
		// A request without a type counts as toplevel.
		return (null == requestType || RequestContext.REQUEST_TYPE_TOPLEVEL.equals(requestType))
				&& !PluginEndpoints.isReserved(context.getRequestURI());
	}

	/**
	 * A GET or a HEAD - the only methods sent to the answer page by redirect.
	 */
	private static boolean isRedirectable(RequestContext context) {
		//no live request (management path, probe): nothing can be replayed either
		HttpServletRequest request = context.getRequest();
		// With no live request the method is unknown, and the request is treated as redirectable.
		if(null == request) {
			return true;
		}
		try {
			String method = request.getMethod();
			return "GET".equals(method) || "HEAD".equals(method);
		} catch(Exception e) {
			return true;
		}
	}

	private static boolean holdsPass(RequestContext context, PluginEndpoints.Challenge challenge) {
		for(String cookie : challenge.cookies()) {
			if(EvidenceCookies.holds(context, cookie)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The plugin's answer page, with the provider and the URL to return to.
	 */
	static String challengeTarget(String plugin, String provider, RequestContext context) {
		String uri = context.getRequestURI();
		String query = context.getRequestQueryString();
		// An empty or null path returns to "/"; a null query adds nothing. Path "/cart" with no
		// query gives "/fc-x/<plugin>/?p=<provider>&return=%2Fcart".
		String back = (null != uri && 0 < uri.length() ? uri : "/") + (null != query ? query : "");
		return PluginEndpoints.PREFIX + plugin + "/?p=" + encode(provider) + "&return=" + encode(back);
	}

	/**
	 * Logged once per rule, not per request.
	 */
	private void reportUnavailable(GuardRule rule, boolean countHits) {
		// Probes pass countHits false, so they never log here; firstUnavailableReport limits real
		// requests to one error per rule.
		if(countHits && rule.firstUnavailableReport()) {
			logger.error("Guard rule '" + rule.getName() + "' challenges with '"
					+ rule.getAction().getProvider() + "', which " + unavailableReason(rule.getAction().getProvider())
					+ " - the rule acts as "
					+ (null != rule.getAction().getOtherwise()
							? "its else action, " + rule.getAction().getOtherwise()
							: "a dry run (logged, nothing refused)"));
		}
	}

	/**
	 * Why a provider is unavailable - the two causes have different fixes.
	 */
	private static String unavailableReason(String provider) {
		if(!EvidenceCookies.isConfigured()) {
			return "cannot be passed: " + EvidenceCookies.SECRET_PROPERTY
					+ " is not set, so no pass can be signed";
		}
		return "no started plugin offers (a plugin names its providers in its manifest's 'challenges')";
	}

	/**
	 * Report at load time which plugin serves each challenge rule, and the
	 * challenges no plugin can answer.
	 */
	public void checkChallengeProviders() {
		if(!PluginEndpoints.isRunning()) {
			//no plugin manager on this node - no verdict to give
			return;
		}

		for(GuardRule rule : rules) {
			if(GuardAction.Type.CHALLENGE != rule.getAction().getType()) {
				continue;
			}
			String provider = rule.getAction().getProvider();

			PluginEndpoints.Challenge challenge = PluginEndpoints.challenge(provider);
			if(null != challenge) {
				logger.info("Guard rule '" + rule.getName() + "' challenges with '" + provider
						+ "', served by plugin '" + challenge.plugin() + "' at /fc-x/" + challenge.plugin() + "/");
				continue;
			}

			if(rule.isDryRun()) {
				logger.warn("Guard rule '" + rule.getName() + "' (dry-run) challenges with '" + provider
						+ "', which " + unavailableReason(provider));
				continue;
			}

			// Passing true uses up the rule's one-time report at load, so the first matching
			// request does not log it again.
			reportUnavailable(rule, true);
		}
	}

	/**
	 * A redirect-action target is allowed when it is a site-relative path
	 * (single slash - "//host" is protocol-relative and anything but same-host)
	 * or an absolute URL whose host is in the allowlist. Anything else -
	 * javascript:, data:, other well-known schemes and all remaining
	 * off-site targets - is rejected.
	 */
	public boolean isAllowedRedirectTarget(String target) {
		if(null == target || 0 == target.length()) {
			return false;
		}

		//0x5c refused like controls: a browser normalizes "\" to "/", so
		//"/\evil.tld" is "//evil.tld", a protocol-relative off-site target
		for(int i = 0; i < target.length(); i++) {
			char c = target.charAt(i);
			if(c <= 0x20 || c == 0x7f || c == '\\') {
				return false;
			}
		}

		if(target.startsWith("/")) {
			// "/cart" is allowed; "//h.tld/cart" is refused.
			return !target.startsWith("//");
		}

		String host = hostOf(target);
		// hostOf gives null for every scheme but http and https, so javascript:, data: and the
		// rest are refused here.
		return null != host && redirectHostAllowlist.contains(host.toLowerCase());
	}

	/**
	 * Whether a target is a path on this site: one leading "/", as "//h.tld" and "/\h.tld" name
	 * another host to a browser.
	 */
	public static boolean isSiteRelative(String target) {
		return target.startsWith("/") && !target.startsWith("//") && !target.startsWith("/\\");
	}

	/**
	 * Screen a resolved redirect target: null when its host is not allowed,
	 * otherwise the target with query parameters that point at a host outside
	 * the allowlist rewritten onto the public domain (or dropped without one).
	 */
	String sanitizeTarget(GuardRule rule, String target) {
		if(null == target || 0 == target.length()) {
			return target;
		}

		try {
			Set<String> allowed = redirectHostAllowlist;

			String targetHost = hostOf(target);
			// A relative target has no host and passes this check; only its query is screened.
			if(null != targetHost && !allowed.contains(targetHost.toLowerCase())) {
				warnOnce(rule, targetHost, "redirect target host '" + targetHost + "' is not allowed - skipping the rule for requests that resolve to it");
				return null;
			}
			// A placeholder can resolve to "//h.tld" or "/\h.tld", which a browser reads as another host.
			if(null == targetHost && target.startsWith("/") && !isSiteRelative(target)) {
				warnOnce(rule, target, "redirect target '" + target + "' names another host - skipping the rule for requests that resolve to it");
				return null;
			}

			int queryIdx = target.indexOf('?');
			if(-1 == queryIdx) {
				return target;
			}

			String query = target.substring(queryIdx + 1);
			int fragmentIdx = query.indexOf('#');
			String fragment = "";
			if(-1 < fragmentIdx) {
				fragment = query.substring(fragmentIdx);
				query = query.substring(0, fragmentIdx);
			}

			String sanitizedQuery = sanitizeQuery(rule, query, allowed);
			// Returned as given when nothing changed, so its original encoding is kept.
			if(sanitizedQuery.equals(query)) {
				return target;
			}
			if(0 == sanitizedQuery.length()) {
				// When every parameter is dropped, the "?" goes too and only the fragment stays.
				return target.substring(0, queryIdx) + fragment;
			}
			return target.substring(0, queryIdx + 1) + sanitizedQuery + fragment;
		} catch(Exception e) {
			//unexpected input must never turn an off-host check into an outage
			logger.error("Guard rule '" + rule.getName() + "': could not check the redirect target - sending it unchanged", e);
			return target;
		}
	}

	private String sanitizeQuery(GuardRule rule, String query, Set<String> allowed) {
		StringBuilder sb = new StringBuilder(query.length());
		boolean first = true;

		// The -1 keeps empty pairs, so "a=1&&b=2" is rebuilt with both separators.
		for(String pair : query.split("&", -1)) {
			int eq = pair.indexOf('=');
			String name = -1 < eq ? pair.substring(0, eq) : pair;
			String rawValue = -1 < eq ? pair.substring(eq + 1) : null;

			String replacement = pair;
			// The value is decoded first, so "https%3A%2F%2Fh.tld" is seen as an http URL with
			// host "h.tld".
			if(null != rawValue && 0 < rawValue.length()) {
				String decoded = decode(rawValue);
				String embeddedHost = hostOf(decoded);
				if(null != embeddedHost && !allowed.contains(embeddedHost.toLowerCase())) {
					//nowhere public to point it at => drop it
					String publicDomain = publicDomain();
					if(null == publicDomain) {
						warnOnce(rule, embeddedHost, "redirect parameter '" + name + "' points at '" + embeddedHost + "', which is not an allowed redirect host, and "
								+ "front-cache.default-domain" + " names no public host to put there instead - dropping the parameter. See "
								+ "docs/release-notes/2.9.0.md");
						continue;
					}

					//point it at the public domain
					warnOnce(rule, embeddedHost, "redirect parameter '" + name + "' points at '" + embeddedHost + "', which is not an allowed redirect host - rewriting it onto '"
							+ publicDomain + "'. See " + "docs/release-notes/2.9.0.md");
					// The name is kept raw; only the rewritten value is encoded again.
					replacement = name + "=" + encode(replaceHost(decoded, embeddedHost, publicDomain));
				}
			}

			if(!first) {
				sb.append('&');
			}
			sb.append(replacement);
			first = false;
		}

		return sb.toString();
	}

	/**
	 * The host of an absolute http(s) URL - null for anything else (relative
	 * paths, hosts without a scheme, javascript:, mailto:, ...).
	 */
	static String hostOf(String url) {
		if(null == url) {
			return null;
		}

		String lower = url.toLowerCase();
		int schemeEnd;
		if(lower.startsWith("http://")) {
			schemeEnd = 7;
		} else if(lower.startsWith("https://")) {
			schemeEnd = 8;
		} else {
			return null;
		}

		int hostEnd = url.length();
		for(int i = schemeEnd; i < url.length(); i++) {
			char c = url.charAt(i);
			if('/' == c || '?' == c || '#' == c) {
				hostEnd = i;
				break;
			}
		}

		String authority = url.substring(schemeEnd, hostEnd);
		int at = authority.lastIndexOf('@');
		if(-1 < at) {
			authority = authority.substring(at + 1); //drop userinfo
		}
		int portIdx = authority.lastIndexOf(':');
		if(-1 < portIdx && -1 == authority.indexOf(']')) { //skip IPv6 literals
			authority = authority.substring(0, portIdx);
		}

		return 0 < authority.length() ? authority : null;
	}

	private static String replaceHost(String url, String host, String replacement) {
		// Replaces the first case-insensitive occurrence of the host after the authority's last
		// "@", where hostOf found it, so a copy in the userinfo is not taken for it.
		int authorityEnd = url.indexOf("//") + 2;
		while(authorityEnd < url.length() && -1 == "/?#".indexOf(url.charAt(authorityEnd))) {
			authorityEnd++;
		}
		int idx = url.toLowerCase().indexOf(host.toLowerCase(), url.lastIndexOf('@', authorityEnd - 1) + 1);
		if(-1 == idx) {
			return url;
		}
		return url.substring(0, idx) + replacement + url.substring(idx + host.length());
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch(Exception e) {
			// A value that cannot be decoded, such as a lone "%", is screened as it stands.
			return value;
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch(Exception e) {
			return value;
		}
	}

	//once per (rule, host), until the remembered set overflows and is cleared
	private void warnOnce(GuardRule rule, String host, String message) {
		// One key per rule name and lower-cased host, so the same host warns once for each rule.
		String key = rule.getName() + "#" + host.toLowerCase();
		if(!warnedRedirectHosts.add(key)) {
			return;
		}
		// The set is cleared once it holds more than 256 keys, which bounds its memory.
		if(MAX_REMEMBERED_WARNINGS < warnedRedirectHosts.size()) {
			warnedRedirectHosts.clear();
		}
		logger.warn("Guard rule '" + rule.getName() + "': " + message);
	}

	private void close(Closeable closeable) {
		if(null == closeable) {
			return;
		}
		try {
			closeable.close();
		} catch(IOException e) {}
	}

}
