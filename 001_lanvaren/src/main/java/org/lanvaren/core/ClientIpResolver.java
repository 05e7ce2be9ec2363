package org.lanvaren.core;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.lanvaren.FCConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves the real client IP when LanvaRen sits behind a reverse proxy.
 *
 * A forwarded-header value is only believed when the immediate peer is one of the configured
 * trusted proxies; from any other peer the header is ignored and the peer address is used.
 *
 * The header trusted for attribution is configurable ('front-cache.client-ip.header', default
 * X-Forwarded-For). The LanvaRen-internal x-lanvaren-client-ip header is consulted first.
 */
public class ClientIpResolver {

	public static final String TRUSTED_PROXIES_PROPERTY = "front-cache.client-ip.trusted-proxies";
	public static final String HEADER_PROPERTY = "front-cache.client-ip.header";
	private static final String DEFAULT_HEADER = "X-Forwarded-For";

	private static Logger logger = LoggerFactory.getLogger(ClientIpResolver.class);

	private static volatile ClientIpResolver instance;

	private final List<Cidr> trustedProxies;
	private final String headerName;

	public ClientIpResolver(String trustedProxiesCsv, String headerName) {
		this.trustedProxies = parseCidrs(trustedProxiesCsv);
		// A null or blank header name falls back to X-Forwarded-For.
		this.headerName = null != headerName && 0 < headerName.trim().length() ? headerName.trim() : DEFAULT_HEADER;
	}

	/**
	 * Double-checked lazy creation; the volatile field makes the constructed resolver visible to
	 * other threads.
	 */
	public static ClientIpResolver getInstance() {
		ClientIpResolver current = instance;
		if (null == current) {
			synchronized (ClientIpResolver.class) {
				current = instance;
				if (null == current) {
					current = instance = fromConfig();
				}
			}
		}
		return current;
	}

	/** Re-reads the properties. */
	public static void reload() {
		// The instance is replaced whole. Its fields are final, so readers see either the old or
		// the new configuration.
		instance = fromConfig();
	}

	/** Installs a resolver directly. */
	public static void install(ClientIpResolver resolver) {
		instance = resolver;
	}

	private static ClientIpResolver fromConfig() {
		return new ClientIpResolver(
			FCConfig.getProperty(TRUSTED_PROXIES_PROPERTY, ""),
			FCConfig.getProperty(HEADER_PROPERTY, DEFAULT_HEADER));
	}

	public boolean hasTrustedProxies() {
		return !trustedProxies.isEmpty();
	}

	/**
	 * Whether the request's immediate peer is one of the trusted proxies, i.e. whether a forwarded
	 * header sent along with it can be believed at all.
	 */
	public boolean isTrustedPeer(HttpServletRequest request) {
		// With no trusted proxies, no peer is trusted and forwarded headers are never believed.
		if (null == request || trustedProxies.isEmpty()) {
			return false;
		}
		try {
			final InetAddress peer = parseAddress(request.getRemoteAddr());
			return null != peer && isTrusted(peer);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return the canonical client IP literal, or null when none can be established (null request,
	 *         unparseable peer, resolver error).
	 */
	public String resolve(HttpServletRequest request) {
		if (null == request) {
			return null;
		}
		try {
			final InetAddress peer = parseAddress(request.getRemoteAddr());
			if (null == peer) {
				return null;
			}
			// From an untrusted peer both headers are ignored, including the internal one.
			if (!isTrusted(peer)) {
				return canonical(peer);
			}
			// The internal header wins; the configured header is read only when it yields no
			// client.
			InetAddress forwarded = firstUntrustedFromHeader(request, "x-lanvaren-client-ip");
			if (null == forwarded) {
				forwarded = firstUntrustedFromHeader(request, headerName);
			}
			// When headers are absent, malformed or list only trusted hops, the result is the
			// peer, which is a trusted proxy.
			return canonical(null != forwarded ? forwarded : peer);
		} catch (Exception e) {
			return null; // a guard must fail closed, never fail open on a resolver error
		}
	}

	private InetAddress firstUntrustedFromHeader(HttpServletRequest request, String name) {
		final List<String> entries = new ArrayList<>();
		final Enumeration<String> values = request.getHeaders(name);
		// The servlet API allows null here when the container does not expose headers.
		if (null == values) {
			return null;
		}
		while (values.hasMoreElements()) {
			final String value = values.nextElement();
			if (null == value) {
				continue;
			}
			// Repeated header lines are joined in arrival order, then split on commas.
			for (String entry : value.split(",")) {
				final String trimmed = entry.trim();
				if (0 < trimmed.length()) {
					entries.add(trimmed);
				}
			}
		}
		// Right to left: the last entry was appended by the nearest proxy and is the only one it
		// could vouch for. Trusted proxies on the chain are walked past; the first untrusted entry
		// is the client. A single malformed entry abandons the header entirely.
		for (int i = entries.size() - 1; 0 <= i; i--) {
			final InetAddress address = parseAddress(entries.get(i));
			if (null == address) {
				// The caller then tries the next header or falls back to the peer.
				return null;
			}
			if (!isTrusted(address)) {
				return address;
			}
		}
		return null; // every entry was a trusted proxy: no client identity behind them
	}

	private boolean isTrusted(InetAddress address) {
		for (Cidr proxy : trustedProxies) {
			if (proxy.contains(address)) {
				return true;
			}
		}
		return false;
	}

	private static String canonical(InetAddress address) {
		// Differently written literals of one address give the same string. For example, "::1" and
		// "0:0::1" both yield "0:0:0:0:0:0:0:1".
		return address.getHostAddress();
	}

	static InetAddress parseAddress(String text) {
		return Cidr.parseAddress(text);
	}

	private static List<Cidr> parseCidrs(String commaSeparated) {
		final List<Cidr> cidrs = new ArrayList<>();
		if (null == commaSeparated) {
			return cidrs;
		}
		for (String token : commaSeparated.split(",")) {
			final String trimmed = token.trim();
			if (0 == trimmed.length()) {
				continue;
			}
			final Cidr cidr = Cidr.parse(trimmed);
			// A bad entry is skipped and the rest still apply; an entirely bad list leaves no
			// trusted proxies.
			if (null == cidr) {
				logger.error("Ignoring unparseable entry '" + trimmed + "' in " + TRUSTED_PROXIES_PROPERTY
					+ " - expected an address or address/prefix, e.g. 10.0.0.0/8");
				continue;
			}
			cidrs.add(cidr);
		}
		return cidrs;
	}
}
