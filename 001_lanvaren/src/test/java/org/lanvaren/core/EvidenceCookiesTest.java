/*
 * Signs pass values with EvidenceCookies.sign and checks them with holds. The check runs against a
 * RequestContext built from a proxy request carrying a client IP, a User-Agent and a cookie named
 * "pass". The signing secret is read from the properties file that the before-each hook writes,
 * and the tests rewrite that file to change it. A signed value splits on dots into three parts,
 * and the tampering test treats the first as an expiry in epoch seconds.
 */
package org.lanvaren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.http.Cookie;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Passes signed for a challenge and checked by the guard. */
class EvidenceCookiesTest {

	@TempDir
	Path home;

	@BeforeEach
	void secret() throws IOException {
		Files.createDirectories(home.resolve("conf"));
		// A 32-character secret; the last test shows that a short one leaves signing unconfigured.
		write("front-cache.visitor.cookie-secret=0123456789abcdef0123456789abcdef\n");
		System.setProperty("lanvaren.home", home.toString());
	}

	@AfterEach
	void clear() {
		System.clearProperty("lanvaren.home");
	}

	private void write(String properties) throws IOException {
		Files.writeString(home.resolve("conf/lanvaren.properties"), properties);
	}

	private static RequestContext visitor(String ip, String ua, String value) {
		return RequestContext.fromRequest(ProxyRequests.request(ip, Map.of("User-Agent", ua),
				new Cookie("pass", value)), null, null);
	}

	private static long inAnHour() {
		// Expiries are in seconds, not milliseconds.
		return System.currentTimeMillis() / 1000L + 3600;
	}

	@Test
	void eachBindingHoldsForItsOwnClientOnly() {
		for (String bind : new String[] { null, "ip", "ua", "ip_ua" }) {
			String value = EvidenceCookies.sign("pass", inAnHour(), bind, "10.0.0.1", "UA-1");
			assertTrue(EvidenceCookies.holds(visitor("10.0.0.1", "UA-1", value), "pass"), "same client, bind " + bind);
			// Bindings starting with ip tie the pass to the address and those ending in ua tie it
			// to the agent. For "ua", another IP still holds but another agent does not.
			boolean ipBound = null != bind && bind.startsWith("ip");
			boolean uaBound = null != bind && bind.endsWith("ua");
			assertEquals(!ipBound, EvidenceCookies.holds(visitor("10.0.0.2", "UA-1", value), "pass"), "other IP, bind " + bind);
			assertEquals(!uaBound, EvidenceCookies.holds(visitor("10.0.0.1", "UA-2", value), "pass"), "other UA, bind " + bind);
		}
	}

	@Test
	void expiredTamperedOrMisnamedPassesDoNotHold() {
		String value = EvidenceCookies.sign("pass", inAnHour(), "ip", "10.0.0.1", "UA-1");
		String[] parts = value.split("\\.");
		assertFalse(EvidenceCookies.holds(visitor("10.0.0.1", "UA-1",
				EvidenceCookies.sign("pass", System.currentTimeMillis() / 1000L - 1, null, null, null)), "pass"));
		// Raising the expiry by 60 seconds without signing again must break the signature.
		assertFalse(EvidenceCookies.holds(visitor("10.0.0.1", "UA-1", (Long.parseLong(parts[0]) + 60) + "." + parts[1] + "." + parts[2]), "pass"));
		assertFalse(EvidenceCookies.holds(visitor("10.0.0.2", "UA-1", parts[0] + ".none." + parts[2]), "pass"));
		assertFalse(EvidenceCookies.holds(visitor("10.0.0.1", "UA-1", "garbage"), "pass"));
		// signed for another cookie
		assertFalse(EvidenceCookies.holds(visitor("10.0.0.1", "UA-1",
				EvidenceCookies.sign("other", inAnHour(), null, null, null)), "pass"));
	}

	@Test
	void aShortOrChangedSecretHoldsNothing() throws IOException {
		String value = EvidenceCookies.sign("pass", inAnHour(), null, null, null);
		// Rewriting the file is enough: the old pass no longer holds under the new secret.
		write("front-cache.visitor.cookie-secret=another-secret-of-32-characters-or-more\n");
		assertFalse(EvidenceCookies.holds(visitor("10.0.0.1", "UA-1", value), "pass"));
		write("front-cache.visitor.cookie-secret=short\n");
		assertFalse(EvidenceCookies.isConfigured());
	}
}
