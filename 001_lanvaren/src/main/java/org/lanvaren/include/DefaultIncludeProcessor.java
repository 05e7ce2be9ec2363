package org.lanvaren.include;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lanvaren.FCConfig;
import org.lanvaren.LanvaRenEngine;
import org.lanvaren.bots.ClientSelector;
import org.lanvaren.bots.VisitorTypes;
import org.lanvaren.cache.CacheManager;
import org.lanvaren.cache.CacheProcessor;
import org.lanvaren.core.FCUtils;
import org.lanvaren.core.FcHttpClient;
import org.lanvaren.core.LanvaRenException;
import org.lanvaren.core.RequestContext;
import org.lanvaren.core.WebResponse;
import org.lanvaren.include.combine.CombineEnvelope;
import org.lanvaren.include.combine.CombinePart;
import org.lanvaren.include.combine.CombineProtocol;
import org.lanvaren.include.combine.CombineUnsupportedMemo;
import org.lanvaren.include.combine.FcCombineMetrics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces each {@code <fc:include src="..." client="..."/>} of a page with the fragment the origin
 * serves for {@code src}, fragments cached like pages.
 *
 * <p>{@code src} is a path on the page's site (starting with {@code /}, query allowed). An element whose
 * {@code client} does not select the visitor is dropped, as is one that cannot be fetched. Includes inside
 * fragments are followed up to {@link #MAX_RECURSION_LEVEL} levels. Several includes of one endpoint
 * (same path, other queries) are fetched as one combined request ({@link CombineProtocol}); an endpoint
 * whose origin does not answer with {@code x-lanvaren-combine} is fetched part by part for a while.
 *
 * <p>{@code requestFlags}: no flag is defined, callers pass 0.
 */
public class DefaultIncludeProcessor implements IncludeProcessor {

	private static final Logger logger = LoggerFactory.getLogger(DefaultIncludeProcessor.class);

	/** The element, self-closing or with an empty closing tag; group 1 holds its attributes. */
	private static final Pattern INCLUDE = Pattern.compile("<fc:include\\b([^>]*?)/>");
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");
	private static final String MARKER = "<fc:include";


	/** How long an endpoint that did not answer the combine protocol is fetched part by part. */
	static final long UNSUPPORTED_TTL_MILLIS = 10 * 60 * 1000L;

	private final CombineUnsupportedMemo unsupported = new CombineUnsupportedMemo();

	/** Origin base URL without trailing '/'; null fetches from the page's own prefix (filter mode). */
	private volatile String originBase;

	@Override
	public void init(Properties properties) {
		String origin = null == properties ? null : properties.getProperty(LanvaRenEngine.ORIGIN_PROPERTY);
		if (null != origin) {
			origin = origin.trim();
			while (origin.endsWith("/")) {
				origin = origin.substring(0, origin.length() - 1);
			}
		}
		originBase = (null == origin || origin.isEmpty()) ? null : origin;
	}

	@Override
	public void destroy() {
		unsupported.clear();
	}

	@Override
	public boolean hasIncludes(WebResponse response, int requestFlags) {
		byte[] body = response.getBody();
		return null != body && text(body).contains(MARKER);
	}

	@Override
	public WebResponse processIncludes(WebResponse response, String urlPrefix, Map<String, List<String>> headers,
									FcHttpClient httpClient, RequestContext context, int requestFlags) {
		String page = expand(text(response.getBody()), urlPrefix, headers, httpClient, context, 0);
		WebResponse result = new WebResponse(response.getUrl(), page.getBytes(StandardCharsets.ISO_8859_1));
		result.setStatusCode(response.getStatusCode());
		// the body changed length: the origin's Content-Length no longer holds
		Map<String, List<String>> resultHeaders = new LinkedHashMap<>();
		if (null != response.getHeaders()) {
			for (Map.Entry<String, List<String>> header : response.getHeaders().entrySet()) {
				if (!"Content-Length".equalsIgnoreCase(header.getKey())) {
					resultHeaders.put(header.getKey(), header.getValue());
				}
			}
		}
		result.setHeaders(resultHeaders);
		result.getExpireTimeMap().putAll(response.getExpireTimeMap());
		return result;
	}

	//------------------------------------------------------------------

	/**
	 * Bytes as ISO-8859-1 text: one char per byte, so fragments are spliced byte for byte whatever the
	 * page's charset (the element itself is ASCII).
	 */
	private static String text(byte[] body) {
		return null == body ? "" : new String(body, StandardCharsets.ISO_8859_1);
	}

	/** Replaces the includes of one page or fragment; {@code level} is its depth below the page. */
	private String expand(String content, String urlPrefix, Map<String, List<String>> headers,
							FcHttpClient httpClient, RequestContext context, int level) {
		if (!content.contains(MARKER)) {
			return content;
		}
		Matcher matcher = INCLUDE.matcher(content);
		List<int[]> spans = new ArrayList<>();
		List<String> srcs = new ArrayList<>();
		while (matcher.find()) {
			spans.add(new int[] {matcher.start(), matcher.end()});
			srcs.add(selectedSrc(matcher.group(1), context, level));
		}
		List<String> wanted = new ArrayList<>();
		for (String src : srcs) {
			if (null != src && !wanted.contains(src)) {
				wanted.add(src);
			}
		}
		Map<String, String> fragments = resolve(wanted, urlPrefix, headers, httpClient, context);

		StringBuilder sb = new StringBuilder(content.length() + 1024);
		int last = 0;
		for (int idx = 0; idx < spans.size(); idx++) {
			sb.append(content, last, spans.get(idx)[0]);
			String fragment = null == srcs.get(idx) ? null : fragments.get(srcs.get(idx));
			if (null != fragment) {
				sb.append(expand(fragment, urlPrefix, headers, httpClient, context, level + 1));
			}
			last = spans.get(idx)[1];
		}
		sb.append(content, last, content.length());
		return sb.toString();
	}

	/** The {@code src} of an element to fetch, or null when the element is dropped. */
	private static String selectedSrc(String attributes, RequestContext context, int level) {
		Map<String, String> attrs = new HashMap<>();
		Matcher matcher = ATTRIBUTE.matcher(attributes);
		while (matcher.find()) {
			attrs.put(matcher.group(1).toLowerCase(Locale.ROOT), matcher.group(2));
		}
		ClientSelector selector = ClientSelector.parse(attrs.get("client"), VisitorTypes.active());
		if (null != selector && !selector.selects(context.getVisitorType(), context.getClientType())) {
			return null;
		}
		String src = attrs.get("src");
		if (null != src) {
			src = src.trim();
		}
		if (null == src || !src.startsWith("/") || MAX_INCLUDE_LENGTH < src.length()) {
			logger.warn("Include dropped, src must be a path of at most " + MAX_INCLUDE_LENGTH + " characters: " + src);
			return null;
		}
		if (MAX_RECURSION_LEVEL <= level) {
			logger.warn("Include " + src + " dropped, includes nest deeper than " + MAX_RECURSION_LEVEL + " levels");
			return null;
		}
		return src;
	}

	/** Fragment text by src, from the cache, else from the origin; a src that failed has no entry. */
	private Map<String, String> resolve(List<String> srcs, String urlPrefix, Map<String, List<String>> headers,
										FcHttpClient httpClient, RequestContext context) {
		Map<String, String> fragments = new HashMap<>();
		CacheProcessor cache = CacheManager.existingInstance();
		String base = null == originBase ? urlPrefix : originBase;

		// groups of includes of one endpoint, in page order
		Map<String, List<String>> groups = new LinkedHashMap<>();
		for (String src : srcs) {
			WebResponse cached = fromCache(cache, urlPrefix + src, context);
			if (null != cached) {
				fragments.put(src, text(cached.getBody()));
				FcCombineMetrics.record(FcCombineMetrics.Member.CACHED);
				continue;
			}
			// a query that holds fc- parameters cannot travel as a part
			String group = CombineProtocol.hasReservedParam(CombineProtocol.queryOf(src))
					? src : CombineProtocol.groupKey(base + src, null);
			groups.computeIfAbsent(group, g -> new ArrayList<>()).add(src);
		}

		for (Map.Entry<String, List<String>> group : groups.entrySet()) {
			List<String> members = group.getValue();
			Map<String, WebResponse> fetched = null;
			FcCombineMetrics.Member outcome = FcCombineMetrics.Member.INDIVIDUAL;
			if (1 < members.size() && !unsupported.isUnsupported(group.getKey())) {
				fetched = fetchCombined(group.getKey(), members, base, urlPrefix, headers, httpClient, context);
				outcome = FcCombineMetrics.Member.FALLBACK;
			}
			if (null == fetched) {
				fetched = new HashMap<>();
				for (String src : members) {
					fetched.put(src, fetch(httpClient, base + src, headers, childContext(context, src)));
					FcCombineMetrics.record(outcome);
				}
			}
			for (String src : members) {
				WebResponse fragment = fetched.get(src);
				if (null == fragment || 200 != fragment.getStatusCode()) {
					logger.warn("Include " + urlPrefix + src + " dropped: "
							+ (null == fragment ? "not fetched" : "status " + fragment.getStatusCode()));
					continue;
				}
				fragments.put(src, text(fragment.getBody()));
				toCache(cache, urlPrefix + src, fragment, context);
			}
		}
		return fragments;
	}

	/**
	 * One request for all members of a group. Null when the batch did not work out (the members are then
	 * fetched one by one); a group whose origin did not answer the protocol is marked unsupported.
	 */
	private Map<String, WebResponse> fetchCombined(String group, List<String> members, String base, String urlPrefix,
													Map<String, List<String>> headers, FcHttpClient httpClient, RequestContext context) {
		List<String> queries = new ArrayList<>(members.size());
		for (String src : members) {
			queries.add(CombineProtocol.queryOf(src));
		}
		String path = CombineProtocol.endpointOf(members.get(0));
		String query = CombineProtocol.buildCombinedQuery(queries);
		WebResponse combined = fetch(httpClient, base + path + query, headers, childContext(context, path + query));
		if (null == combined) {
			FcCombineMetrics.record(FcCombineMetrics.Batch.FAILED);
			return null;
		}
		if (null == FCUtils.firstHeader(combined.getHeaders(), CombineProtocol.HEADER_COMBINE)) {
			logger.info("Origin did not combine " + base + path + ", its includes are fetched one by one for "
					+ (UNSUPPORTED_TTL_MILLIS / 1000) + "s");
			unsupported.mark(group, UNSUPPORTED_TTL_MILLIS);
			FcCombineMetrics.record(FcCombineMetrics.Batch.UNSUPPORTED);
			return null;
		}
		if (200 != combined.getStatusCode()) {
			FcCombineMetrics.record(FcCombineMetrics.Batch.FAILED);
			return null;
		}
		CombineEnvelope envelope;
		try {
			envelope = CombineEnvelope.fromJson(combined.getBody());
		}
		catch (IOException e) {
			return combineError(FcCombineMetrics.Error.PARSE, base + path + query);
		}
		List<CombinePart> parts = envelope.getParts();
		if (null == parts || members.size() != parts.size()) {
			return combineError(FcCombineMetrics.Error.COUNT, base + path + query);
		}
		Map<String, WebResponse> fetched = new HashMap<>();
		for (int idx = 0; idx < members.size(); idx++) {
			CombinePart part = parts.get(idx);
			// a part without q echoes nothing; one with q must be its own member's
			if (null != part.getQ() && !part.getQ().equals(queries.get(idx))) {
				return combineError(FcCombineMetrics.Error.ECHO, base + path + query);
			}
			WebResponse fragment = new WebResponse(urlPrefix + members.get(idx),
					null == part.getBody() ? new byte[0] : part.getBody().getBytes(StandardCharsets.UTF_8));
			fragment.setStatusCode(part.getStatus());
			fragment.setHeaders(null == part.getHeaders() ? new LinkedHashMap<>() : part.getHeaders());
			fetched.put(members.get(idx), fragment);
		}
		FcCombineMetrics.record(FcCombineMetrics.Batch.OK);
		FcCombineMetrics.record(FcCombineMetrics.Member.COMBINED, members.size());
		return fetched;
	}

	private static Map<String, WebResponse> combineError(FcCombineMetrics.Error kind, String url) {
		logger.warn("Combined response of " + url + " rejected (" + kind.getKind() + ")");
		FcCombineMetrics.record(kind);
		FcCombineMetrics.record(FcCombineMetrics.Batch.ERROR);
		return null;
	}

	/** Fetches from the origin as an {@code Include-Request}; null when that failed. */
	private static WebResponse fetch(final FcHttpClient httpClient, final String url,
									final Map<String, List<String>> headers, final RequestContext child) {
		// forwarded headers are added to the map in place: each fetch gets its own copy
		final Map<String, List<String>> requestHeaders = new LinkedHashMap<>();
		if (null != headers) {
			for (Map.Entry<String, List<String>> header : headers.entrySet()) {
				requestHeaders.put(header.getKey(), new ArrayList<>(header.getValue()));
			}
		}
		try {
			// over HTTP even in filter mode: the filter chain only serves the page itself; the
			// origin client runs it as an Include-Request command
			return httpClient.fetchOverHttp(url, requestHeaders, child);
		}
		catch (LanvaRenException | RuntimeException e) {
			logger.warn("Include " + url + " failed: " + e.getMessage());
			return null;
		}
	}

	/** The page's context as one for the include of {@code src}. */
	private static RequestContext childContext(RequestContext parent, String src) {
		RequestContext child = parent.copy();
		child.setRequestType(RequestContext.REQUEST_TYPE_INCLUDE);
		child.setRequestURI(CombineProtocol.endpointOf(src));
		int idx = src.indexOf('?');
		child.setRequestQueryString(-1 == idx ? "" : src.substring(idx));
		return child;
	}

	/** A cached fragment still fresh for the visitor, else null; a dynamic URL is never read from the cache. */
	private static WebResponse fromCache(CacheProcessor cache, String key, RequestContext context) {
		if (null == cache || FCConfig.isDynamicURL(key)) {
			return null;
		}
		WebResponse cached = cache.getFromCache(key, context);
		return null != cached && !FCUtils.isWebComponentExpired(cached.getExpireTimeMap(), context.getVisitorType()) ? cached : null;
	}

	/**
	 * Stores a fragment the origin marked with a maxage, as the engine stores a page; never for a
	 * no-store visitor type or a dynamic URL.
	 */
	private static void toCache(CacheProcessor cache, String key, WebResponse fragment, RequestContext context) {
		if (null != cache && !FCConfig.isDynamicURL(key) && !VisitorTypes.active().isNoStore(context.getVisitorType())
				&& LanvaRenEngine.stamp(fragment)) {
			cache.putToCache(key, fragment, context);
		}
	}
}
