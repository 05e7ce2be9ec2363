/*
 * Checks how configuration is found under the home folder named by the lanvaren.home system
 * property, which each test points at a fresh temp folder and clears afterwards. A file under the
 * home's conf folder shadows the file of the same relative path bundled on the classpath. A
 * rewritten properties file is read again once its modification time moves on. Dynamic-URL
 * patterns are read line by line, and only the usable ones are counted.
 */
package org.lanvaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Configuration from the home's conf folder over the bundled defaults. */
class FCConfigTest {

	/** A file bundled on the classpath root. */
	private static final String BUNDLED = "org/lanvaren/build-info.properties";

	/**
	 * A new empty folder for each test, so no conf folder exists until a test creates one.
	 */
	@TempDir
	Path home;

	@BeforeEach
	void setHome() {
		// Set before each test, so that FCConfig looks in this test's own folder.
		System.setProperty("lanvaren.home", home.toString());
	}

	@AfterEach
	void clear() {
		// Cleared so that later tests do not resolve files against a folder JUnit has already
		// deleted.
		System.clearProperty("lanvaren.home");
	}

	private static String read(String name) throws IOException {
		try (InputStream is = FCConfig.getConfigInputStream(name)) {
			// A missing file comes back as a null stream, and try-with-resources skips closing a
			// null resource, so null passes straight through as the result.
			return null == is ? null : new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void aConfFileShadowsTheBundledDefault() throws IOException {
		// Before the conf folder exists, no writable file is offered, not even for a name that
		// could be created.
		assertNull(FCConfig.getWritableConfigFile("x.conf"), "no conf folder yet");
		assertTrue(read(BUNDLED).contains("version"));
		Files.createDirectories(home.resolve("conf/org/lanvaren"));
		// The same relative path as the bundled file, but under conf, so this copy is the one read
		// from now on.
		Files.writeString(home.resolve("conf/" + BUNDLED), "mine");
		assertEquals("mine", read(BUNDLED));
		assertNull(read("absent.conf"));
	}

	@Test
	void aChangedPropertyIsPickedUp() throws IOException {
		Path file = home.resolve("conf/lanvaren.properties");
		Files.createDirectories(file.getParent());
		Files.writeString(file, "front-cache.id=one\n");
		assertEquals("one", FCConfig.getProperty("front-cache.id"));
		Files.writeString(file, "front-cache.id=two\n");
		// The second write can fall in the same timestamp tick as the first, so moving the time
		// two seconds ahead makes the file look changed.
		file.toFile().setLastModified(System.currentTimeMillis() + 2000);
		assertEquals("two", FCConfig.getProperty("front-cache.id"));
		// A key the file lacks gives back the supplied default.
		assertEquals("d", FCConfig.getProperty("front-cache.unset", "d"));
	}

	@Test
	void dynamicURLPatternsFindAMatchAnywhere() throws IOException {
		Files.createDirectories(home.resolve("conf"));
		// Five lines: a comment, a blank line, two patterns and a malformed regex. The count of 2
		// shows that only the two patterns are kept.
		Files.writeString(home.resolve("conf/dynamic-urls.conf"), "# comment\n\n^/api/\nnocache=1\n([broken\n");
		assertEquals(2, FCConfig.reloadDynamicURLs());
		assertTrue(FCConfig.isDynamicURL("/api/items"));
		// The pattern without an anchor is found inside the query string, not just at the start.
		assertTrue(FCConfig.isDynamicURL("/page?x=2&nocache=1"));
		// The anchored pattern does not match /api/ in the middle of the path, and a null URL is
		// never dynamic.
		assertFalse(FCConfig.isDynamicURL("/page/api/"));
		assertFalse(FCConfig.isDynamicURL(null));
	}
}
