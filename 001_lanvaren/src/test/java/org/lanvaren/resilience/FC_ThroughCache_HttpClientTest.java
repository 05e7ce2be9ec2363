/*
 * Exercises FC_ThroughCache_HttpClient against a loopback origin that echoes the X-Visitor request
 * header into its body, adds X-Origin, and answers 500 for paths under /broken. The fallback
 * resolver is set up once for the class from a home whose fallbacks.conf maps only ^/broken/shop
 * to sorry.html, so /broken/news has no fallback page. One test checks that a plain miss returns
 * the origin's status, body and headers. The other checks that an origin 500 with no fallback
 * surfaces as FcCommandException carrying that status.
 */
package org.lanvaren.resilience;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lanvaren.core.LanvaRenException;
import org.lanvaren.core.RequestContext;
import org.lanvaren.core.WebResponse;
import org.lanvaren.resilience.fr.FallbackResolverFactory;

import com.sun.net.httpserver.HttpServer;

class FC_ThroughCache_HttpClientTest {

	private static Path home;
	private static HttpServer origin;
	private static String base;
	/**
	 * One Apache client is shared by both tests for the whole class.
	 */
	private static final HttpClient client = HttpClients.createDefault();

	@BeforeAll
	static void start() throws Exception {
		origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", exchange -> {
			boolean broken = exchange.getRequestURI().getPath().startsWith("/broken");
			// With the X-Visitor value from headers() the body reads "page for ann".
			byte[] page = ("page for " + exchange.getRequestHeaders().getFirst("X-Visitor")).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("X-Origin", "yes");
			exchange.sendResponseHeaders(broken ? 500 : 200, page.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(page);
			}
		});
		origin.start();
		base = "http://127.0.0.1:" + origin.getAddress().getPort();
		home = Files.createTempDirectory("lanvaren-origin");
		Files.createDirectories(home.resolve("conf"));
		Files.writeString(home.resolve("conf/sorry.html"), "sorry");
		// The pattern covers /broken/shop only, leaving /broken/news without a page.
		Files.writeString(home.resolve("conf/fallbacks.conf"), "^/broken/shop sorry.html\n");
		System.setProperty("lanvaren.home", home.toString());
		// Called after lanvaren.home is set, so the resolver reads this home's fallbacks.conf.
		FallbackResolverFactory.init(null);
	}

	@AfterAll
	static void stop() throws Exception {
		FallbackResolverFactory.destroy();
		origin.stop(0);
		System.clearProperty("lanvaren.home");
		try (Stream<Path> files = Files.walk(home)) {
			// Reverse order deletes files before their directories.
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	private static Map<String, List<String>> headers() {
		// A fresh, mutable map and list for each command.
		Map<String, List<String>> headers = new HashMap<>();
		headers.put("X-Visitor", new ArrayList<>(List.of("ann")));
		return headers;
	}

	@Test
	void fetchesThePageFromTheOriginWithTheRequestHeaders() {
		FC_ThroughCache_HttpClient command = new FC_ThroughCache_HttpClient(base + "/a?b=1", headers(), client, new RequestContext());

		WebResponse response = command.execute();

		assertEquals("Cache-Miss", command.getCommandKey());
		assertEquals(200, response.getStatusCode());
		assertEquals("page for ann", new String(response.getBody(), StandardCharsets.UTF_8));
		// Header names are compared ignoring case.
		assertTrue(response.getHeaders().keySet().stream().anyMatch("X-Origin"::equalsIgnoreCase));
	}

	@Test
	void anOriginErrorWithoutAFallbackPageFailsWithTheOriginStatus() {
		RequestContext context = new RequestContext();
		FC_ThroughCache_HttpClient command = new FC_ThroughCache_HttpClient(base + "/broken/news", headers(), client, context);

		FcCommandException e = assertThrows(FcCommandException.class, command::execute);

		// The cause must be a LanvaRenException holding the origin's 500, and the context must
		// record that no fallback was used.
		assertEquals(500, assertInstanceOf(LanvaRenException.class, e.getCause()).getOriginStatus());
		assertFalse(context.isFallbackUsed());
	}
}
