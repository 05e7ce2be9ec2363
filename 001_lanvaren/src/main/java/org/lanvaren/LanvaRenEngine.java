/*
 * Runs the node as one lazily created engine and answers each request through a fixed path.
 * getLanvaRen builds the engine under the class lock, publishes it, then starts the plugin host
 * and metrics export, and destroy tears the same pieces down and clears the shared instance.
 * processRequest tags the visitor (unless a warm request already did), applies the guard rules,
 * serves the node's own URLs, and otherwise hands over to servePage. servePage tries the cache,
 * fetches from the origin on a miss, stamps and stores cacheable answers, resolves includes and
 * writes the page. The running flag and the dashboard semaphore are shared with every open
 * dashboard stream.
 */
package org.lanvaren;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.util.Timeout;
import org.lanvaren.bots.BotClassifier;
import org.lanvaren.bots.BotRule;
import org.lanvaren.bots.VisitorTypeRequests;
import org.lanvaren.bots.VisitorTypes;
import org.lanvaren.cache.CacheManager;
import org.lanvaren.cache.CacheProcessor;
import org.lanvaren.core.ApacheFcHttpClient;
import org.lanvaren.core.FCUtils;
import org.lanvaren.core.FcHttpClient;
import org.lanvaren.core.LanvaRenException;
import org.lanvaren.core.RequestContext;
import org.lanvaren.core.WebResponse;
import org.lanvaren.guard.GuardAction;
import org.lanvaren.guard.GuardOutcome;
import org.lanvaren.guard.GuardRule;
import org.lanvaren.guard.GuardRuleEngine;
import org.lanvaren.include.DefaultIncludeProcessor;
import org.lanvaren.include.IncludeProcessor;
import org.lanvaren.io.ManagementApi;
import org.lanvaren.license.BuildInfo;
import org.lanvaren.metrics.FcMetricsExport;
import org.lanvaren.plugin.host.CoreEvents;
import org.lanvaren.plugin.host.LanvarenPlugins;
import org.lanvaren.plugin.host.PluginEndpoints;
import org.lanvaren.reqlog.RequestLogger;
import org.lanvaren.resilience.FcCommandException;
import org.lanvaren.resilience.FcResilienceConfig;
import org.lanvaren.resilience.fr.FallbackResolverFactory;
import org.lanvaren.resilience.stream.FcDashboardJson;
import org.lanvaren.warmer.WarmRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node: one instance per web app, shared by the servlet (standalone mode) and the filter
 * (filter mode). Starts the guard rules, the bot classifier, the origin client, the cache, the
 * fallbacks, the plugin host and the metrics export, and answers every request.
 */
public class LanvaRenEngine {

	private static final Logger logger = LoggerFactory.getLogger(LanvaRenEngine.class);

	/** Base URL of the origin in standalone mode; the request's path and query are appended. */
	public static final String ORIGIN_PROPERTY = "front-cache.origin";

	/** Longer request URIs are answered 414 by the built-in guard rule. */
	static final int MAX_REQUEST_URI_LENGTH = 4096;

	/** Seconds of freshness the origin gives a cacheable page or fragment. */
	public static final String MAXAGE_HEADER = "x-lanvaren-component-maxage";

	/**
	 * These paths are compared with equals against the request URI, after the guard rules, so the
	 * guard rules also apply to them.
	 */
	static final String MANAGEMENT_URI = "/lanvaren-io";
	static final String PING_URI = "/fc-ping.jsp";
	static final String METRICS_URI = "/fc-metrics";
	static final String DASHBOARD_URI = "/fc-dashboard.stream";
	/**
	 * Served by the same stream as DASHBOARD_URI.
	 */
	static final String LEGACY_DASHBOARD_URI = "/hystrix.stream";

	/** Milliseconds between two rounds of dashboard frames. */
	static final long DASHBOARD_INTERVAL_MS = 500;

	//headers that belong to one connection or one answer of the origin, never copied from a cached or
	//fetched response: the container writes its own
	private static final Set<String> HOP_BY_HOP = Set.of("connection", "keep-alive", "transfer-encoding",
			"content-length", "te", "trailer", "upgrade", "proxy-authenticate", "proxy-authorization", "date", "server");

	//request headers not forwarded to the origin, so its answer can be stored and served to anyone
	private static final Set<String> CLIENT_ONLY = Set.of("accept-encoding", "if-none-match", "if-modified-since");

	/**
	 * Set only under the class lock; volatile so the unlocked read in getLanvaRen sees a fully
	 * built engine.
	 */
	private static volatile LanvaRenEngine instance;

	private final GuardRuleEngine guardRuleEngine;
	private final CloseableHttpClient httpClient;
	private final FcHttpClient fcHttpClient;
	private final IncludeProcessor includeProcessor;
	/**
	 * Caps the open dashboard streams; a permit is taken by tryAcquire and always given back in
	 * streamDashboard's finally block.
	 */
	private final Semaphore dashboardConnections;
	/**
	 * Cleared by destroy, so every open dashboard loop stops within one DASHBOARD_INTERVAL_MS
	 * round.
	 */
	private volatile boolean running = true;

	private LanvaRenEngine() {
		logger.info("LanvaRen " + BuildInfo.current() + " starting - home " + FCConfig.getHome());
		logger.info("Dynamic URLs: " + FCConfig.reloadDynamicURLs() + " pattern(s)");
		logger.info("Bots: " + BotClassifier.getInstance().getRules().size() + " rule(s), visitor types "
				+ VisitorTypes.active().describeKnown());
		this.guardRuleEngine = new GuardRuleEngine(MAX_REQUEST_URI_LENGTH);
		logger.info("Guard rules: " + guardRuleEngine.getRules().size() + " rule(s)");

		// Pool of 200 connections, 100 per origin host, with a 10 s wait for a free one. Redirects
		// are not followed, so an origin 3xx reaches the client as is; cookies are not kept
		// between visitors, and a failed call is not retried.
		this.httpClient = HttpClients.custom()
				.setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
						.setMaxConnTotal(200).setMaxConnPerRoute(100).build())
				.setDefaultRequestConfig(RequestConfig.custom().setConnectionRequestTimeout(Timeout.ofSeconds(10)).build())
				.disableRedirectHandling()
				.disableCookieManagement()
				.disableAutomaticRetries()
				.build();
		this.fcHttpClient = new ApacheFcHttpClient(httpClient);
		logger.info("Origin: " + FCConfig.getProperty(ORIGIN_PROPERTY, "(none - filter mode only)"));

		CacheProcessor cache = CacheManager.getInstance();
		logger.info("Cache: " + cache.getClass().getSimpleName());
		// The fallback resolvers use the same pooled origin client as page fetches.
		FallbackResolverFactory.init(fcHttpClient);

		this.includeProcessor = new DefaultIncludeProcessor();
		// The include processor gets a copy of the properties as they are now, so later edits of
		// the file do not reach it until the engine is recreated.
		includeProcessor.init(FCConfig.getProperties());

		// The cap is read once here; a changed setting applies only to a new engine.
		this.dashboardConnections = new Semaphore(FcResilienceConfig.getInstance().streamMaxConcurrentConnections());
	}

	/** The plugin host and the metrics need the engine published, so they start after it. */
	private void startPlugins() {
		// The rules are passed as a method reference, so the plugin host reads the engine's
		// current rule list at each use. The plugin predicate and challenge provider checks run
		// only after the host has started.
		LanvarenPlugins.start(GuardRuleEngine.publicDomain(), guardRuleEngine::getRules);
		guardRuleEngine.checkChallengeProviders();
		guardRuleEngine.checkPluginPredicates();
		BotClassifier.getInstance().checkPluginPredicates();
		logger.info("Plugin host started - running: " + LanvarenPlugins.ids() + ", found: " + LanvarenPlugins.loadedIds());
		FcMetricsExport.start();
	}

	/** The engine, created on first call. */
	public static LanvaRenEngine getLanvaRen() {
		// Fast path without the lock once an engine exists.
		LanvaRenEngine local = instance;
		if (null != local) {
			return local;
		}
		synchronized (LanvaRenEngine.class) {
			if (null == instance) {
				LanvaRenEngine created = new LanvaRenEngine();
				// Published before startPlugins, so a caller on the unlocked fast path may see the
				// engine while its plugins are still starting; callers waiting at the lock get it
				// only afterwards.
				instance = created;
				created.startPlugins();
				logger.info("LanvaRen engine started");
			}
			return instance;
		}
	}

	/** The engine, or null when none runs; never creates one. */
	public static LanvaRenEngine existingInstance() {
		return instance;
	}

	/** Stops the engine and everything it started; a later getLanvaRen() starts a new one. */
	public static synchronized void destroy() {
		// destroy and the creation block share the class lock, so a stop and a start never
		// interleave.
		LanvaRenEngine local = instance;
		if (null == local) {
			return;
		}
		// Cleared first, so a later getLanvaRen builds a new engine rather than returning this
		// stopping one.
		instance = null;
		local.running = false;
		FcMetricsExport.stop();
		LanvarenPlugins.stop(true);
		local.includeProcessor.destroy();
		FallbackResolverFactory.destroy();
		CacheManager.destroy();
		try {
			// The origin client is closed last.
			local.httpClient.close();
		} catch (IOException e) {
			logger.warn("Can't close the origin client", e);
		}
		logger.info("LanvaRen engine stopped");
	}

	public GuardRuleEngine getGuardRuleEngine() {
		return guardRuleEngine;
	}

	public FcHttpClient getFcHttpClient() {
		return fcHttpClient;
	}

	public CacheProcessor getCacheProcessor() {
		// Null after destroy; the constructor created it through CacheManager.getInstance.
		return CacheManager.existingInstance();
	}

	/**
	 * Answers one request: classification, guard rules, the node's own URLs, then the page from
	 * the cache or the origin (the filter chain in filter mode, when chain is not null).
	 */
	public void processRequest(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		long started = System.currentTimeMillis();
		RequestContext context = RequestContext.fromRequest(request, response, chain);
		String url = GuardAction.requestURL(context);

		// A warm request that resolves fills the context itself and skips bot classification and
		// the visitor count.
		if (!WarmRequest.resolve(request, context)) {
			BotRule rule = BotClassifier.getInstance().classify(context);
			// A rule with no visitor type classifies into its client type: a rule with client type
			// "bot" and no visitor type gives visitor type "bot".
			context.setVisitorType(null == rule.getVisitorType() ? rule.getClientType() : rule.getVisitorType(), rule.getClientType());
			context.setClientTypeRule(rule.getName());
			VisitorTypeRequests.count(context.getVisitorType());
		}

		GuardOutcome outcome = guardRuleEngine.evaluate(context);
		// Dry-run matches are only logged and reported with status 0; they never change the
		// answer.
		for (GuardRule dryRun : outcome.getDryRunMatches()) {
			logger.info("Guard dry-run " + dryRun.logReason(context, true) + " " + url);
			CoreEvents.guardMatched(context, dryRun.getName(), GuardAction.DISPOSITION_DRY_RUN, 0);
		}
		// A terminal outcome ends the request here, before the node's own URLs and the cache.
		if (outcome.isTerminal()) {
			answerGuard(outcome, context, url, started);
			return;
		}

		String uri = context.getRequestURI();
		if (MANAGEMENT_URI.equals(uri)) {
			ManagementApi.handle(request, response, context);
			// -1 as byte count: the size of this answer is not measured.
			RequestLogger.logServedRequest(url, "management", response.getStatus(), System.currentTimeMillis() - started, -1, context);
			return;
		}
		if (PING_URI.equals(uri)) {
			long bytes = writeText(response, HttpServletResponse.SC_OK, "OK");
			RequestLogger.logServedRequest(url, "ping", HttpServletResponse.SC_OK, System.currentTimeMillis() - started, bytes, context);
			return;
		}
		if (METRICS_URI.equals(uri)) {
			String scrape = FcMetricsExport.scrape();
			// A null scrape answers 404.
			int status = null == scrape ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_OK;
			response.setContentType("text/plain; version=0.0.4; charset=utf-8");
			long bytes = writeText(response, status, null == scrape ? "404 Not Found" : scrape);
			RequestLogger.logServedRequest(url, "metrics", status, System.currentTimeMillis() - started, bytes, context);
			return;
		}
		if (DASHBOARD_URI.equals(uri) || LEGACY_DASHBOARD_URI.equals(uri)) {
			streamDashboard(response);
			RequestLogger.logServedRequest(url, "dashboard", response.getStatus(), System.currentTimeMillis() - started, -1, context);
			return;
		}
		// Plugin endpoints write no request log line here.
		if (null != uri && uri.startsWith(PluginEndpoints.PREFIX)) {
			PluginEndpoints.serve(context, guardRuleEngine::isAllowedRedirectTarget);
			return;
		}

		servePage(request, response, context, url, started);
	}

	/** A page from the cache, else from the origin, stored when the origin marks it cacheable. */
	private void servePage(HttpServletRequest request, HttpServletResponse response, RequestContext context,
			String url, long started) throws IOException {
		String method = request.getMethod();
		// Only GET and HEAD can be cached; any other method, or a URL matching a dynamic URL
		// pattern, always goes to the origin.
		boolean readOnly = "GET".equals(method) || "HEAD".equals(method);
		boolean cacheable = readOnly && !FCConfig.isDynamicURL(url);
		String warmMode = context.getWarmRequest();
		CacheProcessor cache = getCacheProcessor();

		WebResponse page = null;
		String tag = cacheable ? "hit" : "bypass";
		// Refresh mode skips the lookup, forcing a fetch that replaces the stored copy.
		if (cacheable && !WarmRequest.MODE_REFRESH.equals(warmMode)) {
			WebResponse cached = cache.getFromCache(url, context);
			// Freshness is per visitor type; a stored entry expired for this type counts as a miss
			// and is fetched again.
			if (null != cached && !FCUtils.isWebComponentExpired(cached.getExpireTimeMap(), context.getVisitorType())) {
				page = cached;
			}
		}

		String warmResult = null;
		if (null != page) {
			warmResult = WarmRequest.RESULT_FRESH;
		} else {
			if (cacheable) {
				// The tag stays "bypass" for uncacheable requests; only a cacheable fetch becomes
				// "miss".
				tag = "miss";
			}
			try {
				page = fcHttpClient.fetch(originURL(context), requestHeaders(request), context);
			} catch (LanvaRenException | FcCommandException e) {
				//no fallback page: the origin's own failure status, else 502
				logger.warn("Origin failed for " + url + ": " + e.getMessage());
				// The origin failure may arrive directly or as the cause of an FcCommandException.
				LanvaRenException failure = e instanceof LanvaRenException ? (LanvaRenException) e
						: e.getCause() instanceof LanvaRenException ? (LanvaRenException) e.getCause() : null;
				// An origin answer of 503 is passed on as "503 Origin Unavailable"; with no status
				// (0 or no LanvaRenException) it is 502.
				int status = null != failure && 0 < failure.getOriginStatus() ? failure.getOriginStatus() : HttpServletResponse.SC_BAD_GATEWAY;
				long bytes = writeText(response, status, status + " Origin Unavailable");
				finish(context, url, "error", status, started, bytes, false);
				return;
			}
			FcMetricsExport.refresh();
			if (context.isFallbackUsed()) {
				tag = "fallback";
				warmResult = WarmRequest.RESULT_FALLBACK;
			} else if (cacheable && stamp(page) && !VisitorTypes.active().isNoStore(context.getVisitorType())) {
				cache.putToCache(url, page, context);
				warmResult = WarmRequest.RESULT_STORED;
			} else {
				warmResult = WarmRequest.RESULT_NOT_CACHEABLE;
			}
		}

		// The warm result and key headers are set only for warm requests, so a cache warmer can
		// read what happened.
		if (null != warmMode) {
			response.setHeader("x-lanvaren-warm-result", warmResult);
			response.setHeader("x-lanvaren-warm-key", url);
		}

		// Includes are resolved after the store step and on cache hits as well, starting at depth
		// 0.
		if (includeProcessor.hasIncludes(page, 0)) {
			page = includeProcessor.processIncludes(page, urlPrefix(url), requestHeaders(request), fcHttpClient, context, 0);
		}
		long bytes = writePage(response, page, "HEAD".equals(method));
		// Only hits and misses are reported as cacheable in the completion event.
		finish(context, url, tag, page.getStatusCode(), started, bytes, "hit".equals(tag) || "miss".equals(tag));
	}

	/**
	 * Marks a fetched response with its freshness: a 200 with {@value #MAXAGE_HEADER} seconds is
	 * fresh that long for every known visitor type. Returns whether it is cacheable.
	 */
	public static boolean stamp(WebResponse page) {
		// Only a 200 can be cached; every other status returns false.
		if (HttpServletResponse.SC_OK != page.getStatusCode()) {
			return false;
		}
		String maxAge = FCUtils.firstHeader(page.getHeaders(), MAXAGE_HEADER);
		long seconds;
		try {
			// A missing header counts as 0 seconds, so the page is not cacheable.
			seconds = null == maxAge ? 0 : Long.parseLong(maxAge.trim());
		} catch (NumberFormatException e) {
			return false;
		}
		if (0 >= seconds) {
			return false;
		}
		// With header "60" at time T, every type gets T + 60000 ms.
		long expires = System.currentTimeMillis() + seconds * 1000;
		Map<String, Long> expireTimeMap = page.getExpireTimeMap();
		VisitorTypes types = VisitorTypes.active();
		// The two root types come first, then each declared type; no-store types get no entry, so
		// the page is never fresh for them.
		List<String> names = new ArrayList<>(List.of("guest", "bot"));
		names.addAll(types.declared().keySet());
		for (String name : names) {
			if (!types.isNoStore(name)) {
				expireTimeMap.put(name, expires);
			}
		}
		return true;
	}

	private void finish(RequestContext context, String url, String tag, int status, long started, long bytes, boolean cacheable) {
		long millis = System.currentTimeMillis() - started;
		RequestLogger.logServedRequest(url, tag, status, millis, bytes, context);
		CoreEvents.requestCompleted(context, cacheable, tag, millis, bytes);
	}

	/** The origin URL of this request: front-cache.origin with the request's path and query. */
	private static String originURL(RequestContext context) {
		// Unset origin gives an empty base, so the URL is the path and query alone.
		String origin = FCConfig.getProperty(ORIGIN_PROPERTY, "");
		if (origin.endsWith("/")) {
			origin = origin.substring(0, origin.length() - 1);
		}
		return origin + context.getRequestURI() + context.getRequestQueryString();
	}

	/** scheme://host[:port] of a URL. */
	private static String urlPrefix(String url) {
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return -1 == path ? url : url.substring(0, path);
	}

	/**
	 * The request's headers, in a mutable map the origin call may add to; without the ones that
	 * would make the origin answer one client only (an encoding, a 304).
	 */
	private static Map<String, List<String>> requestHeaders(HttpServletRequest request) {
		// Insertion order keeps the client's header order; names are matched against CLIENT_ONLY
		// in lower case.
		Map<String, List<String>> headers = new LinkedHashMap<>();
		for (String name : Collections.list(request.getHeaderNames())) {
			if (CLIENT_ONLY.contains(name.toLowerCase())) {
				continue;
			}
			headers.put(name, new ArrayList<>(Collections.list(request.getHeaders(name))));
		}
		return headers;
	}

	private static long writePage(HttpServletResponse response, WebResponse page, boolean headOnly) throws IOException {
		// An error the web app sent in filter mode: the container renders it.
		if (response.isCommitted()) {
			return 0;
		}
		response.setStatus(page.getStatusCode());
		if (null != page.getHeaders()) {
			for (Map.Entry<String, List<String>> header : page.getHeaders().entrySet()) {
				// A null header name is skipped along with the hop-by-hop ones, compared in lower
				// case.
				if (null == header.getKey() || HOP_BY_HOP.contains(header.getKey().toLowerCase())) {
					continue;
				}
				for (String value : header.getValue()) {
					response.addHeader(header.getKey(), value);
				}
			}
		}
		byte[] body = null == page.getBody() ? new byte[0] : page.getBody();
		// The length is set for HEAD too, so the client learns the size, but 0 bytes are reported
		// as written.
		response.setContentLength(body.length);
		if (!headOnly) {
			response.getOutputStream().write(body);
		}
		return headOnly ? 0 : body.length;
	}

	private static long writeText(HttpServletResponse response, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		response.setStatus(status);
		// A content type set earlier, such as the metrics one, is kept.
		if (null == response.getContentType()) {
			response.setContentType("text/plain;charset=UTF-8");
		}
		response.setContentLength(body.length);
		response.getOutputStream().write(body);
		return body.length;
	}

	/** Reject, redirect or challenge, as the matched rule says. */
	private void answerGuard(GuardOutcome outcome, RequestContext context, String url, long started) throws IOException {
		HttpServletResponse response = context.getResponse();
		GuardRule rule = outcome.getRule();
		GuardAction action = outcome.getAction();
		int status;
		long bytes = 0;
		// A challenge plugin overrides the rule's own action: always a 302 to the resolved target.
		if (null != outcome.getChallengePlugin()) {
			status = HttpServletResponse.SC_FOUND;
			response.setStatus(status);
			response.setHeader("Location", outcome.getResolvedTarget());
			CoreEvents.challengeIssued(context, rule.getName(), action.getProvider(), outcome.getChallengePlugin());
		} else if (GuardAction.Type.REDIRECT == action.getType()) {
			status = action.getStatus();
			response.setStatus(status);
			if (null != outcome.getResolvedTarget()) {
				response.setHeader("Location", outcome.getResolvedTarget());
			}
		} else {
			status = action.getStatus();
			// Retry-After is sent only for a positive value.
			if (0 < context.getGuardRetryAfterSeconds()) {
				response.setHeader("Retry-After", String.valueOf(context.getGuardRetryAfterSeconds()));
			}
			bytes = writeText(response, status, null == action.getBody() ? "" : action.getBody());
		}
		// A challenge is reported with the challenged disposition instead of the action's.
		String disposition = null == outcome.getChallengePlugin() ? action.getDisposition() : GuardAction.DISPOSITION_CHALLENGED;
		logger.info("Guard " + disposition + " " + rule.logReason(context, false) + " " + url);
		CoreEvents.guardMatched(context, rule.getName(), disposition, status);
		finish(context, url, "guard:" + rule.getName(), status, started, bytes, false);
	}

	/**
	 * Server-sent events: a round of command and pool frames every {@value #DASHBOARD_INTERVAL_MS}
	 * ms until the client leaves; connections over the configured cap are refused.
	 */
	private void streamDashboard(HttpServletResponse response) throws IOException {
		// Does not wait: with every permit taken the client gets 503 at once.
		if (!dashboardConnections.tryAcquire()) {
			writeText(response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "MaxConcurrentConnections reached: "
					+ FcResilienceConfig.getInstance().streamMaxConcurrentConnections());
			return;
		}
		try {
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType("text/event-stream;charset=UTF-8");
			response.setHeader("Cache-Control", "no-cache");
			OutputStream out = response.getOutputStream();
			while (running) {
				FcMetricsExport.refresh();
				List<String> frames = FcDashboardJson.frames();
				// A comment line on an empty round keeps the stream writing, so a departed client
				// shows up as an IOException.
				if (frames.isEmpty()) {
					out.write("ping: \n\n".getBytes(StandardCharsets.UTF_8));
				}
				for (String frame : frames) {
					out.write(("data: " + frame + "\n\n").getBytes(StandardCharsets.UTF_8));
				}
				out.flush();
				Thread.sleep(DASHBOARD_INTERVAL_MS);
			}
		} catch (IOException e) {
			//the client went away
		} catch (InterruptedException e) {
			// Restores the interrupt flag and ends the stream; the permit is released in finally.
			Thread.currentThread().interrupt();
		} finally {
			dashboardConnections.release();
		}
	}
}
