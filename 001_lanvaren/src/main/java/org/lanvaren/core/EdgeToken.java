package org.lanvaren.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.lanvaren.FCConfig;

/**
 * The shared token an edge (a CDN or proxy in front of the node) sends with every request it
 * forwards, configured with {@code front-cache.edge-token}.
 */
public final class EdgeToken {

	public static final String EDGE_TOKEN_PROPERTY = "front-cache.edge-token";

	/** The request header that carries the token. */
	public static final String HEADER = "x-lanvaren-edge-token";

	private EdgeToken() {
	}

	/** The configured token, trimmed; empty when none. Read per call so a change is picked up. */
	private static String configured() {
		final String token = FCConfig.getProperty(EDGE_TOKEN_PROPERTY, "");
		return null == token ? "" : token.trim();
	}

	public static boolean isConfigured() {
		return 0 < configured().length();
	}

	/** Whether the presented header value is the configured token; never true when none is configured. */
	public static boolean isValid(String presented) {
		final String expected = configured();
		if (0 == expected.length() || null == presented) {
			return false;
		}
		// Constant-time, like the API key.
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), presented.trim().getBytes(StandardCharsets.UTF_8));
	}
}
