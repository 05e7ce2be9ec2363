package org.lanvaren.core;

import jakarta.servlet.FilterChain;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.lanvaren.FCConfig;

/**
 * What the node knows about one request while it serves it: the request as received, its
 * classification, and what the guard and the fallback path set on it.
 *
 * {@link #fromRequest} fills one from a servlet request; a context made with the no-arg
 * constructor (a guard probe) has no servlet request.
 */
public class RequestContext {

	/** The public host, when the node is reached under another name (behind a proxy). */
	public static final String PUBLIC_HOST_PROPERTY = "front-cache.public-host";
	/** The public protocol, http or https. */
	public static final String PUBLIC_PROTOCOL_PROPERTY = "front-cache.public-protocol";
	/** The public http port, used with the public host. */
	public static final String HTTP_PORT_PROPERTY = "front-cache.http-port";
	/** The public https port, used with the public host. */
	public static final String HTTPS_PORT_PROPERTY = "front-cache.https-port";

	public static final String REQUEST_TYPE_TOPLEVEL = "toplevel";
	public static final String REQUEST_TYPE_INCLUDE = "include";
	public static final String REQUEST_TYPE_INCLUDE_ASYNC = "include-async";

	private HttpServletRequest request;
	private HttpServletResponse response;
	private FilterChain filterChain;

	private String requestId;
	private String lanvaRenProtocol;
	private String lanvaRenHost;
	private String requestURI;
	private String requestQueryString = "";
	private String userAgent;
	private Map<String, List<String>> cookies = new LinkedHashMap<>();
	private String resolvedClientIP;

	private String requestType;
	private String visitorType;
	private String clientType;
	private String clientTypeRule;
	private String warmRequest;

	private boolean guardProbe;
	private int guardRetryAfterSeconds;

	private boolean fallbackUsed;
	private String fallbackReason;

	private final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<>());

	public RequestContext() {
	}

	/**
	 * A toplevel request's context, filled from the servlet request. {@code chain} is the filter
	 * chain in filter mode, null in standalone mode.
	 */
	public static RequestContext fromRequest(HttpServletRequest request, HttpServletResponse response, FilterChain chain) {
		final RequestContext context = new RequestContext();
		context.request = request;
		context.response = response;
		context.filterChain = chain;
		context.requestId = UUID.randomUUID().toString();
		context.requestType = REQUEST_TYPE_TOPLEVEL;
		context.lanvaRenProtocol = request.getScheme();
		// the name without the port
		context.lanvaRenHost = request.getServerName();
		context.requestURI = request.getRequestURI();
		final String query = request.getQueryString();
		context.requestQueryString = null == query ? "" : "?" + query;

		final String ua = request.getHeader("User-Agent");
		// An empty User-Agent counts as none.
		context.userAgent = null == ua || ua.isEmpty() ? null : ua;

		final Cookie[] received = request.getCookies();
		if (null != received) {
			for (Cookie cookie : received) {
				context.cookies.computeIfAbsent(cookie.getName(), k -> new ArrayList<>(1)).add(cookie.getValue());
			}
		}

		context.resolvedClientIP = ClientIpResolver.getInstance().resolve(request);
		return context;
	}

	/**
	 * A copy to fetch an include of this request with: the same request, client and classification,
	 * with attributes of its own.
	 */
	public RequestContext copy() {
		final RequestContext copy = new RequestContext();
		copy.request = request;
		copy.response = response;
		copy.filterChain = filterChain;
		copy.requestId = requestId;
		copy.lanvaRenProtocol = lanvaRenProtocol;
		copy.lanvaRenHost = lanvaRenHost;
		copy.requestURI = requestURI;
		copy.requestQueryString = requestQueryString;
		copy.userAgent = userAgent;
		copy.cookies = cookies;
		copy.resolvedClientIP = resolvedClientIP;
		copy.requestType = requestType;
		copy.visitorType = visitorType;
		copy.clientType = clientType;
		copy.clientTypeRule = clientTypeRule;
		copy.warmRequest = warmRequest;
		copy.guardProbe = guardProbe;
		copy.guardRetryAfterSeconds = guardRetryAfterSeconds;
		copy.fallbackUsed = fallbackUsed;
		copy.fallbackReason = fallbackReason;
		return copy;
	}

	/** The servlet request; null for a guard probe. */
	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	/** The filter chain in filter mode, else null. */
	public FilterChain getFilterChain() {
		return filterChain;
	}

	/** In filter mode the filter chain, not an HTTP call, gives the origin's response. */
	public boolean isFilterMode() {
		return null != filterChain;
	}

	public String getRequestId() {
		return requestId;
	}

	/** The scheme the request came in with (http or https). */
	public String getLanvaRenProtocol() {
		return lanvaRenProtocol;
	}

	public void setLanvaRenProtocol(String lanvaRenProtocol) {
		this.lanvaRenProtocol = lanvaRenProtocol;
	}

	/** The host the request came in for, without a port. */
	public String getLanvaRenHost() {
		return lanvaRenHost;
	}

	public void setLanvaRenHost(String lanvaRenHost) {
		this.lanvaRenHost = lanvaRenHost;
	}

	public String getRequestURI() {
		return requestURI;
	}

	public void setRequestURI(String requestURI) {
		this.requestURI = requestURI;
	}

	/** The query with its leading '?', or empty. */
	public String getRequestQueryString() {
		return requestQueryString;
	}

	public void setRequestQueryString(String requestQueryString) {
		this.requestQueryString = requestQueryString;
	}

	/** Null when the request has no (or an empty) User-Agent. */
	public String getUserAgent() {
		return userAgent;
	}

	/** Never null. */
	public Set<String> getCookieNames() {
		return cookies.keySet();
	}

	/** The values of the cookies of that name, in arrival order; never null. */
	public List<String> getCookieValues(String name) {
		final List<String> values = cookies.get(name);
		return null == values ? Collections.emptyList() : values;
	}

	/** The client's IP, through the trusted proxies (ClientIpResolver); null when none can be established. */
	public String getResolvedClientIP() {
		return resolvedClientIP;
	}

	/** The key rate limits count by: the client IP. Null means never limited. */
	public String getRateLimitKey() {
		return resolvedClientIP;
	}

	/** Whether the request carries the configured edge token. */
	public boolean isEdgeTokenValid() {
		return null != request && EdgeToken.isValid(request.getHeader(EdgeToken.HEADER));
	}

	/** {@code toplevel}, {@code include}, {@code include-async}, or null (counts as toplevel). */
	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	/** The visitor type: a declared type or a root. */
	public String getVisitorType() {
		return visitorType;
	}

	/** The root family, bot or guest. */
	public String getClientType() {
		return clientType;
	}

	/** Sets the visitor type and the root it is based on. */
	public void setVisitorType(String visitorType, String clientType) {
		this.visitorType = visitorType;
		this.clientType = clientType;
	}

	/** The name of the bot rule that classified the request. */
	public String getClientTypeRule() {
		return clientTypeRule;
	}

	public void setClientTypeRule(String clientTypeRule) {
		this.clientTypeRule = clientTypeRule;
	}

	/** The warming mode of a warm request, null for any other request. */
	public String getWarmRequest() {
		return warmRequest;
	}

	public void setWarmRequest(String warmRequest) {
		this.warmRequest = warmRequest;
	}

	/** A synthetic context the guard tests rules with; never counted. */
	public boolean isGuardProbe() {
		return guardProbe;
	}

	public void setGuardProbe() {
		this.guardProbe = true;
	}

	/** The Retry-After a guard rule set; 0 when none. */
	public int getGuardRetryAfterSeconds() {
		return guardRetryAfterSeconds;
	}

	public void setGuardRetryAfterSeconds(int guardRetryAfterSeconds) {
		this.guardRetryAfterSeconds = guardRetryAfterSeconds;
	}

	public boolean isFallbackUsed() {
		return fallbackUsed;
	}

	public void setFallbackUsed(boolean fallbackUsed) {
		this.fallbackUsed = fallbackUsed;
	}

	public String getFallbackReason() {
		return fallbackReason;
	}

	public void setFallbackReason(String fallbackReason) {
		this.fallbackReason = fallbackReason;
	}

	/** A per-request attribute, or null. */
	public Object get(String name) {
		return attributes.get(name);
	}

	public void put(String name, Object value) {
		attributes.put(name, value);
	}

	/** Configured ({@value #PUBLIC_HOST_PROPERTY}), else null: the serving host is used. */
	public String getPublicHost() {
		return configured(PUBLIC_HOST_PROPERTY);
	}

	/** Configured ({@value #PUBLIC_PROTOCOL_PROPERTY}), else null: the serving protocol is used. */
	public String getPublicProtocol() {
		return configured(PUBLIC_PROTOCOL_PROPERTY);
	}

	/** Configured ({@value #HTTP_PORT_PROPERTY}), else null. */
	public String getLanvaRenHttpPort() {
		return configured(HTTP_PORT_PROPERTY);
	}

	/** Configured ({@value #HTTPS_PORT_PROPERTY}), else null. */
	public String getLanvaRenHttpsPort() {
		return configured(HTTPS_PORT_PROPERTY);
	}

	/** A property's trimmed value; null when unset or blank. Read per call so a change is picked up. */
	private static String configured(String property) {
		final String value = FCConfig.getProperty(property);
		return null == value || value.isBlank() ? null : value.trim();
	}
}
