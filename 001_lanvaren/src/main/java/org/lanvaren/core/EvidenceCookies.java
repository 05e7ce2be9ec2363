package org.lanvaren.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.lanvaren.FCConfig;
import org.lanvaren.plugin.PluginManifest;

/**
 * Signed evidence cookies: the pass a challenge plugin hands a visitor, checked by the guard.
 *
 * A value is {@code <expiry epoch seconds>.<binding>.<HMAC-SHA256>}, the binding being
 * {@code none}, {@code ip}, {@code ua} or {@code ip_ua}. The MAC, keyed with
 * {@code front-cache.visitor.cookie-secret}, covers the cookie name, the expiry, the binding and the
 * bound client IP and user agent, so a value holds only for its own cookie and client.
 */
public final class EvidenceCookies {

	public static final String SECRET_PROPERTY = "front-cache.visitor.cookie-secret";

	/** The shortest secret accepted. */
	public static final int MIN_SECRET_LENGTH = 32;

	/** What a cookie name may look like - the same as a plugin manifest's cookies. */
	public static final Pattern NAME = PluginManifest.COOKIE_NAME;

	private static final String UNBOUND = "none";

	private EvidenceCookies() {
	}

	/** The secret, trimmed; empty when none. Read per call so a change is picked up. */
	private static String secret() {
		final String secret = FCConfig.getProperty(SECRET_PROPERTY, "");
		return null == secret ? "" : secret.trim();
	}

	public static boolean isConfigured() {
		return MIN_SECRET_LENGTH <= secret().length();
	}

	/**
	 * The signed value of a pass in {@code cookie}, valid until {@code expEpochSec}.
	 *
	 * @param bind null, {@code ip}, {@code ua} or {@code ip_ua}: what of the client the pass is tied to
	 */
	public static String sign(String cookie, long expEpochSec, String bind, String ip, String ua) {
		final String secret = secret();
		if (MIN_SECRET_LENGTH > secret.length()) {
			throw new IllegalStateException(SECRET_PROPERTY + " is not set - no pass can be signed");
		}
		final String binding = null == bind ? UNBOUND : bind;
		if (!isBinding(binding)) {
			throw new IllegalArgumentException("unknown binding '" + bind + "' - expected ip, ua or ip_ua");
		}
		return expEpochSec + "." + binding + "." + mac(secret, cookie, expEpochSec, binding, ip, ua);
	}

	/** Whether the request carries a valid, unexpired pass in {@code cookie} whose binding matches it. */
	public static boolean holds(RequestContext context, String cookie) {
		if (null == context || null == cookie) {
			return false;
		}
		final String secret = secret();
		if (MIN_SECRET_LENGTH > secret.length()) {
			return false;
		}
		final long now = System.currentTimeMillis() / 1000L;
		// Any one of several cookies of the name may hold the pass.
		for (String value : context.getCookieValues(cookie)) {
			if (verifies(secret, cookie, value, now, context.getResolvedClientIP(), context.getUserAgent())) {
				return true;
			}
		}
		return false;
	}

	private static boolean verifies(String secret, String cookie, String value, long now, String ip, String ua) {
		if (null == value) {
			return false;
		}
		final String[] parts = value.split("\\.", -1);
		if (3 != parts.length || !isBinding(parts[1])) {
			return false;
		}
		final long exp;
		try {
			exp = Long.parseLong(parts[0]);
		} catch (NumberFormatException e) {
			return false;
		}
		if (exp <= now) {
			return false;
		}
		// A bound fact the request lacks never matches.
		final String binding = parts[1];
		if ((binding.startsWith("ip") && null == ip) || (binding.endsWith("ua") && null == ua)) {
			return false;
		}
		final String expected = mac(secret, cookie, exp, binding, ip, ua);
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), parts[2].getBytes(StandardCharsets.US_ASCII));
	}

	private static boolean isBinding(String binding) {
		return UNBOUND.equals(binding) || "ip".equals(binding) || "ua".equals(binding) || "ip_ua".equals(binding);
	}

	private static String mac(String secret, String cookie, long exp, String binding, String ip, String ua) {
		// Only the bound facts enter the MAC; an unbound pass can be shared.
		final String boundIp = binding.startsWith("ip") ? String.valueOf(ip) : "";
		final String boundUa = binding.endsWith("ua") ? String.valueOf(ua) : "";
		final String data = cookie + "\n" + exp + "\n" + binding + "\n" + boundIp + "\n" + boundUa;
		try {
			final Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			// HmacSHA256 is in every JDK.
			throw new IllegalStateException(e);
		}
	}
}
