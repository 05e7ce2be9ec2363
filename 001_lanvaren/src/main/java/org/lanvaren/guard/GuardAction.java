package org.lanvaren.guard;

import jakarta.servlet.http.HttpServletRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.lanvaren.core.RequestContext;

/**
 * Read product of a guard rule's action: reject, redirect, challenge or allow.
 */
public class GuardAction {

	public static final String DISPOSITION_REJECTED = "rejected";
	public static final String DISPOSITION_REDIRECTED = "redirected";
	public static final String DISPOSITION_DRY_RUN = "dry-run";
	public static final String DISPOSITION_CHALLENGED = "challenged";

	/** the guard action types */
	public enum Type { REJECT, REDIRECT, ALLOW, CHALLENGE }

	/** allow is stateless - one instance serves everything */
	private static final GuardAction ALLOW = new GuardAction(Type.ALLOW, 0, null, null, null, null);

	private final Type type;
	private final int status;
	private final String body;
	private final String target;
	private final String provider;
	private final GuardAction otherwise;

	private GuardAction(final Type type, final int status, final String body, final String target, final String provider,
			final GuardAction otherwise) {
		this.type = type;
		this.status = status;
		this.body = body;
		this.target = target;
		this.provider = provider;
		this.otherwise = otherwise;
	}

	public static GuardAction reject(final int status, final String body) {
		return new GuardAction(Type.REJECT, status, body, null, null, null);
	}

	public static GuardAction redirect(final int status, final String target) {
		return new GuardAction(Type.REDIRECT, status, null, target, null, null);
	}

	/** the guard's own verdict 302 - do the challenge at <provider>, with <otherwise> as the companion verdict */
	public static GuardAction challenge(final String provider, final GuardAction otherwise) {
		// A challenge always renders 302, whatever the companion verdict's status.
		return new GuardAction(Type.CHALLENGE, 302, null, null, provider, otherwise);
	}

	public static GuardAction allow() {
		return ALLOW;
	}

	public Type getType() {
		return type;
	}

	/** the http status the action renders */
	public int getStatus() {
		return status;
	}

	/** the reject body - may be null (an empty body) */
	public String getBody() {
		return body;
	}

	/** the redirect target template - may carry ${url}, ${url:enc}, ${uri}, ${query} and ${host} (resolveTarget) */
	public String getTarget() {
		return target;
	}

	/** the challenge plugin name */
	public String getProvider() {
		return provider;
	}

	/** the challenge's companion verdict - may be null */
	public GuardAction getOtherwise() {
		return otherwise;
	}

	/**
	 * The disposition of this action:
	 * GuardAction.DISPOSITION_REJECTED / GuardAction.DISPOSITION_REDIRECTED /
	 * GuardAction.DISPOSITION_CHALLENGED - or null (allow decides nothing).
	 */
	public String getDisposition() {
		switch (type) {
			case REJECT:
				return DISPOSITION_REJECTED;
			case REDIRECT:
				return DISPOSITION_REDIRECTED;
			case CHALLENGE:
				return DISPOSITION_CHALLENGED;
			default:
				return null;
		}
	}

	/**
	 * Renders the redirect target against the request: a target without a ${ placeholder is
	 * returned as is, templates get ${url} (the absolute original URL), ${url:enc} (its
	 * URL-encoded form), ${uri}, ${query} and ${host} substituted.
	 */
	public String resolveTarget(final RequestContext context) {
		// A null target, as on reject, allow and challenge actions, or a target with no "${", is
		// returned unchanged.
		if ((null != target) && (-1 != target.indexOf("${"))) {
			final String url = requestURL(context);
			String resolved = target;
			resolved = replace(resolved, "${url:enc}", urlEncode(url));
			resolved = replace(resolved, "${url}", url);
			resolved = replace(resolved, "${uri}", nullToEmpty(context.getRequestURI()));
			resolved = replace(resolved, "${query}", nullToEmpty(context.getRequestQueryString()));
			resolved = replace(resolved, "${host}", publicHost(context));
			return resolved;
		}
		return target;
	}

	/** the configured public host when set, else the serving host */
	private static String publicHost(final RequestContext context) {
		final String publicHost = context.getPublicHost();
		// An empty public host counts as unset and falls back to the serving host.
		if ((null != publicHost) && (0 < publicHost.length())) {
			return publicHost;
		}
		return nullToEmpty(context.getLanvaRenHost());
	}

	/**
	 * The absolute original URL of a request: the public protocol (else the serving protocol,
	 * else http), the public host (else the serving host), the port segment, URI and query.
	 */
	public static String requestURL(final RequestContext context) {
		String protocol = context.getPublicProtocol();
		if (null == protocol) {
			protocol = context.getLanvaRenProtocol();
		}
		if (null == protocol) {
			protocol = "http";
		}
		final String configuredHost = context.getPublicHost();
		final boolean isPublicHost = (null != configuredHost) && (0 < configuredHost.length());
		final String host = isPublicHost ? configuredHost : nullToEmpty(context.getLanvaRenHost());
		return protocol + "://" + host + port(context, protocol, isPublicHost) + nullToEmpty(context.getRequestURI()) + nullToEmpty(context.getRequestQueryString());
	}

	/**
	 * Port segment, empty for the protocol's default port: the configured ports when a public
	 * host is set, otherwise the port the request came in on.
	 */
	private static String port(final RequestContext context, final String protocol, final boolean isPublicHost) {
		// Only the exact string "https" counts as secure; any other protocol is checked against
		// port 80.
		final boolean secure = "https".equals(protocol);
		if (isPublicHost) {
			final String configured = secure ? context.getLanvaRenHttpsPort() : context.getLanvaRenHttpPort();
			// A blank configured port leaves out the port segment entirely.
			if ((null == configured) || (0 == configured.trim().length())) {
				return "";
			}
			final String port = configured.trim();
			// Example: https with "443" gives "", https with "8443" gives ":8443", http with "80"
			// gives "".
			return ((secure && "443".equals(port)) || (!secure && "80".equals(port))) ? "" : ":" + port;
		}
		final HttpServletRequest request = context.getRequest();
		// Without a servlet request there is no port to read, so the segment is left out.
		if (null == request) {
			return "";
		}
		try {
			final int port = request.getServerPort();
			return ((80 == port) && !secure) || ((443 == port) && secure) ? "" : ":" + port;
		} catch (final Exception e) {
			return "";
		}
	}

	/**
	 * Replaces every occurrence, scanning left to right past each inserted value. Example:
	 * "a${x}b${x}" with "1" gives "a1b1".
	 */
	private static String replace(final String value, final String placeholder, final String replacement) {
		int idx = value.indexOf(placeholder);
		if (-1 == idx) {
			return value;
		}
		final StringBuilder sb = new StringBuilder();
		int from = 0;
		while (-1 < idx) {
			sb.append(value, from, idx).append(replacement);
			from = idx + placeholder.length();
			idx = value.indexOf(placeholder, from);
		}
		sb.append(value, from, value.length());
		return sb.toString();
	}

	private static String urlEncode(final String value) {
		try {
			// Every Java platform must support UTF-8, so the raw-value fallback below is not
			// reached in practice.
			return URLEncoder.encode(value, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			return value;
		}
	}

	private static String nullToEmpty(final String value) {
		return (null != value) ? value : "";
	}

	@Override
	public String toString() {
		switch (type) {
			case REJECT:
				return "reject:" + status;
			case REDIRECT:
				return "redirect:" + status + " " + target;
			case CHALLENGE:
				return "challenge " + provider + ((null != otherwise) ? " else " + otherwise : "");
			default:
				return "allow";
		}
	}

}
