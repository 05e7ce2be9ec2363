/*
 * Builds a home whose fallbacks.conf lines hold a URI pattern, a page path under conf and an
 * optional URL, then checks what the resolver from FallbackResolverFactory makes of them. A page
 * that is missing on disk but has a URL is fetched from the origin and written to its file. Lines
 * that are malformed, or whose page is neither on disk nor fetchable, are dropped.
 */
package org.lanvaren.resilience.fr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lanvaren.core.ApacheFcHttpClient;
import org.lanvaren.core.WebResponse;

import com.sun.net.httpserver.HttpServer;

class DefaultFallbackResolverTest {

	private Path home;
	private HttpServer origin;

	@AfterEach
	void cleanUp() throws Exception {
		// Runs after every test, even one that fails; the origin is stopped only if it was
		// created.
		FallbackResolverFactory.destroy();
		if (null != origin) origin.stop(0);
		System.clearProperty("lanvaren.home");
		try (Stream<Path> files = Files.walk(home)) {
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	@Test
	void servesTheFirstMatchingPageAndFillsInitUrlPagesFromTheOrigin() throws Exception {
		origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/offline", exchange -> {
			byte[] page = "offline from origin".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(page);
			}
		});
		origin.start();
		home = Files.createTempDirectory("lanvaren-fr");
		Files.createDirectories(home.resolve("conf/fallbacks"));
		Files.writeString(home.resolve("conf/fallbacks/shop.html"), "shop is resting");
		// Lines: a comment, a local shop page, a four-field line, a news page missing on disk but
		// with an origin URL, and a gone page missing with no URL. Only shop and news remain,
		// giving 2 entries.
		Files.writeString(home.resolve("conf/fallbacks.conf"), "# pages\n"
				+ "^/shop/ fallbacks/shop.html\n"
				+ "one two three four\n"
				+ "^/news/ fallbacks/news.html http://127.0.0.1:" + origin.getAddress().getPort() + "/offline\n"
				+ "^/gone/ fallbacks/missing.html\n");
		System.setProperty("lanvaren.home", home.toString());

		// Initialised after lanvaren.home is set; the Apache client passed here is what fetches
		// the news page from its URL.
		FallbackResolverFactory.init(new ApacheFcHttpClient(HttpClients.createDefault()));
		FallbackResolver resolver = FallbackResolverFactory.getFallbackResolver();

		// the bad line and the line without its page are skipped
		assertEquals(2, resolver.getFallbackEntries().size());
		// The pattern matches the path even with a query; the page is served with status 503 and
		// the file's body.
		WebResponse shop = resolver.getFallback("/shop/cart?id=1", "timeout");
		assertEquals(503, shop.getStatusCode());
		assertEquals("shop is resting", new String(shop.getBody(), StandardCharsets.UTF_8));
		assertEquals("offline from origin", new String(resolver.getFallback("/news/today", "failure").getBody(), StandardCharsets.UTF_8));
		// the fetched page is kept in its file for a start while the origin is down
		assertEquals("offline from origin", Files.readString(home.resolve("conf/fallbacks/news.html")));
		// No pattern matches /about, so the resolver returns null rather than a page.
		assertNull(resolver.getFallback("/about", "timeout"));
	}
}
