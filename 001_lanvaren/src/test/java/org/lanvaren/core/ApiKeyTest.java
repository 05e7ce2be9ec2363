/*
 * Checks ApiKey against a temp home whose conf/lanvaren.properties each test writes. The
 * lanvaren.home property points there only for the length of a test. Requests are proxies from
 * ProxyRequests carrying just the given headers.
 */
package org.lanvaren.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The management API key, configured in lanvaren.properties. */
class ApiKeyTest {

	@TempDir
	Path home;

	@BeforeEach
	void home() throws IOException {
		Files.createDirectories(home.resolve("conf"));
		System.setProperty("lanvaren.home", home.toString());
	}

	@AfterEach
	void clear() {
		System.clearProperty("lanvaren.home");
	}

	private void configure(String properties) throws IOException {
		Path file = home.resolve("conf/lanvaren.properties");
		Files.writeString(file, properties);
		// a later stamp, so the rewrite is seen even within the same millisecond
		file.toFile().setLastModified(System.currentTimeMillis() + 2000);
	}

	private static HttpServletRequest presenting(Map<String, String> headers) {
		return ProxyRequests.request("10.0.0.1", headers);
	}

	@Test
	void aConfiguredKeyGatesReadsAndWrites() throws IOException {
		configure("front-cache.api-key=s3cret\n");
		assertTrue(ApiKey.isAuthorized(presenting(Map.of("Authorization", "Bearer s3cret"))));
		// The scheme word matches regardless of case.
		assertTrue(ApiKey.isAuthorizedToWrite(presenting(Map.of("Authorization", "bearer s3cret"))));
		// The key is also taken bare from the x-lanvaren-site-key header.
		assertTrue(ApiKey.isAuthorized(presenting(Map.of("x-lanvaren-site-key", "s3cret"))));
		assertFalse(ApiKey.isAuthorized(presenting(Map.of("Authorization", "Bearer wrong"))));
		// Once a key is set, a request with no header at all is refused.
		assertFalse(ApiKey.isAuthorized(presenting(Map.of())));
	}

	@Test
	void withoutAKeyReadsAreOpenAndWritesRefused() throws IOException {
		// A value of only spaces counts as no key: reads are open and writes are refused whatever
		// is presented.
		configure("front-cache.api-key=  \n");
		assertTrue(ApiKey.isAuthorized(presenting(Map.of())));
		assertFalse(ApiKey.isAuthorizedToWrite(presenting(Map.of("Authorization", "Bearer anything"))));
	}
}
