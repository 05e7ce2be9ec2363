package org.lanvaren.core;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHost;
import org.lanvaren.bots.VisitorTypes;

/**
 * Static helpers shared by the engine, the HTTP client and the warmer.
 */
public final class FCUtils {

	private FCUtils() {
	}

	/**
	 * Adds X-Forwarded-For (the resolved client IP), X-Forwarded-Host (the public host, else the
	 * request's Host) and X-Forwarded-Proto (the public protocol, else the request's) to the
	 * caller's map, replacing any the client sent under any spelling.
	 */
	public static void addPublicForwardedHeaders(Map<String, List<String>> headers, RequestContext context) {
		if (null == headers || null == context) {
			return;
		}
		putHeader(headers, "X-Forwarded-For", context.getResolvedClientIP());

		String host = context.getPublicHost();
		if (null == host && null != context.getRequest()) {
			// the Host header keeps the port the client used
			host = context.getRequest().getHeader("Host");
		}
		putHeader(headers, "X-Forwarded-Host", null != host ? host : context.getLanvaRenHost());

		final String protocol = context.getPublicProtocol();
		putHeader(headers, "X-Forwarded-Proto", null != protocol ? protocol : context.getLanvaRenProtocol());
	}

	private static void putHeader(Map<String, List<String>> headers, String name, String value) {
		for (Iterator<String> it = headers.keySet().iterator(); it.hasNext();) {
			if (name.equalsIgnoreCase(it.next())) {
				it.remove();
			}
		}
		if (null != value) {
			final List<String> values = new ArrayList<>(1);
			values.add(value);
			headers.put(name, values);
		}
	}

	/**
	 * The URI of a URL string. Characters a URI does not allow, such as a space or '|', are quoted
	 * rather than refused.
	 *
	 * @throws IllegalArgumentException for a string that is no URL at all
	 */
	public static URI buildRequestURI(String url) {
		try {
			return new URI(url);
		} catch (URISyntaxException e) {
			try {
				final URL parsed = new URL(url);
				return new URI(parsed.getProtocol(), parsed.getUserInfo(), parsed.getHost(), parsed.getPort(),
						parsed.getPath(), parsed.getQuery(), parsed.getRef());
			} catch (Exception again) {
				throw new IllegalArgumentException("Not a URL: " + url, e);
			}
		}
	}

	/** The host to connect to for a URL; without a port in it, the protocol's default port. */
	public static HttpHost getHttpHost(URL url) {
		final int port = -1 == url.getPort() ? url.getDefaultPort() : url.getPort();
		return new HttpHost(url.getProtocol(), url.getHost(), port);
	}

	/** Response headers as a map of name to values, in arrival order; repeated headers share one entry. */
	public static Map<String, List<String>> revertHeaders(Header[] headers) {
		final Map<String, List<String>> map = new LinkedHashMap<>();
		if (null == headers) {
			return map;
		}
		for (Header header : headers) {
			map.computeIfAbsent(header.getName(), k -> new ArrayList<>(1)).add(header.getValue());
		}
		return map;
	}

	/** First value of a header, its name matched ignoring case. */
	public static String firstHeader(Map<String, List<String>> headers, String name) {
		if (null == headers) {
			return null;
		}
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			if (name.equalsIgnoreCase(header.getKey()) && null != header.getValue() && !header.getValue().isEmpty()) {
				return header.getValue().get(0);
			}
		}
		return null;
	}

	/**
	 * Whether a query string (with its leading '?') cannot be decoded: a '%' not followed by two hex
	 * digits. The guard answers such a request with its built-in 400.
	 */
	public static boolean hasMalformedQueryParams(String query) {
		if (null == query || 0 == query.length()) {
			return false;
		}
		final String params = query.startsWith("?") ? query.substring(1) : query;
		try {
			URLDecoder.decode(params, StandardCharsets.UTF_8);
			return false;
		} catch (IllegalArgumentException e) {
			return true;
		}
	}

	/** Whether the component has an expiry for the type: its own entry, else its root's (VisitorTypes.ttl). */
	public static boolean isWebComponentCacheableForClientType(Map<String, Long> expireTimeMap, String clientType) {
		return null != ttl(expireTimeMap, clientType);
	}

	/** Whether the component is expired for the type; one with no expiry for it counts as expired. */
	public static boolean isWebComponentExpired(Map<String, Long> expireTimeMap, String clientType) {
		final Long expires = ttl(expireTimeMap, clientType);
		return null == expires || expires <= System.currentTimeMillis();
	}

	private static Long ttl(Map<String, Long> expireTimeMap, String type) {
		// A declared type falls back to the entry of the root it is based on.
		return VisitorTypes.ttl(expireTimeMap, type, VisitorTypes.active().rootOf(type));
	}
}
