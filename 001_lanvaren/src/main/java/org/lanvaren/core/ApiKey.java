package org.lanvaren.core;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

import org.lanvaren.FCConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The LanvaRen REST API key and how to check it.
 *
 * The key is configured with the {@code front-cache.api-key} property and presented by callers as
 * {@code Authorization: Bearer <key>}; the older {@code x-lanvaren-site-key} header is still
 * accepted.
 */
public class ApiKey {

	/** Configuration property that holds the key. Its presence is what turns the gate on. */
	public static final String API_KEY_PROPERTY = "front-cache.api-key";

	private static final String BEARER = "Bearer ";

	private static final Logger logger = LoggerFactory.getLogger(ApiKey.class);

	/**
	 * Logs the deprecated header once per JVM, rather than on every request.
	 */
	static final AtomicBoolean legacyHeaderLogged = new AtomicBoolean(false);

	private ApiKey() {
	}

	/** The configured key, trimmed. Empty when none is set. Read on every call so a change is picked up. */
	public static String configured() {
		final String key = FCConfig.getProperty(API_KEY_PROPERTY, "");
		// Guards against a null from configuration despite the "" default.
		return null == key ? "" : key.trim();
	}

	/** Whether a key is configured. */
	public static boolean isConfigured() {
		// A whitespace-only key trims to empty and counts as not configured.
		return 0 < configured().length();
	}

	/**
	 * Whether the request may use the API.
	 *
	 * Open when no key is configured; fails closed on a key mismatch.
	 */
	public static boolean isAuthorized(HttpServletRequest request) {
		final String expected = configured();
		// With no key configured, every request, even one without credentials, is let through.
		if (0 == expected.length()) {
			return true;
		}
		return matches(expected, presented(request));
	}

	/**
	 * Whether the request may perform a state-changing call.
	 *
	 * Unlike {@link #isAuthorized}, this is refused when no key is configured.
	 */
	public static boolean isAuthorizedToWrite(HttpServletRequest request) {
		// Writes need a configured key, even though reads are open without one.
		if (!isConfigured()) {
			return false;
		}
		return isAuthorized(request);
	}

	/**
	 * The key the request presents, or null. The standard {@code Authorization: Bearer} wins; the old
	 * {@code x-lanvaren-site-key} header is read as a fallback.
	 */
	public static String presented(HttpServletRequest request) {
		if (null == request) {
			return null;
		}
		final String authorization = request.getHeader("Authorization");
		// The scheme match ignores case, so "bearer abc" is accepted. "Bearer" with blank
		// credentials falls through to the legacy header instead of being refused.
		if (null != authorization && authorization.regionMatches(true, 0, BEARER, 0, BEARER.length())) {
			final String credentials = authorization.substring(BEARER.length()).trim();
			if (0 < credentials.length()) {
				return credentials;
			}
		}
		return legacyHeader(request);
	}

	private static String legacyHeader(HttpServletRequest request) {
		final String header = request.getHeader("x-lanvaren-site-key");
		if (null == header || 0 == header.trim().length()) {
			return null;
		}
		// compareAndSet lets only one thread log, even when several requests use the old header at
		// once.
		if (legacyHeaderLogged.compareAndSet(false, true)) {
			logger.warn("A caller is authenticating with the deprecated x-lanvaren-site-key header (User-Agent: "
					+ request.getHeader("User-Agent") + ", from " + request.getRemoteAddr()
					+ "). Send 'Authorization: Bearer <api-key>' instead; the old header is accepted for one more release.");
		}
		// Trimmed like the configured key, so surrounding whitespace does not cause a mismatch.
		return header.trim();
	}

	/** Constant-time, so a caller cannot read the key back one character at a time over the network. */
	private static boolean matches(String expected, String presented) {
		if (null == presented) {
			return false;
		}
		// Keys of different byte length never match.
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), presented.getBytes(StandardCharsets.UTF_8));
	}
}
