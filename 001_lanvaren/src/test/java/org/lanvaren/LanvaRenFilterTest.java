/*
 * Runs LanvaRenFilter in front of a counting servlet in a single Jetty context, with a home
 * holding one guard rule. The tests check that the app is called once before the cache answers,
 * that a guarded path is rejected before the app runs, that a slow page still completes, and that
 * an error sent by the app reaches the client.
 */
package org.lanvaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Filter mode: the node as a filter in front of a web app in the same container. */
class LanvaRenFilterTest {

	@TempDir
	Path home;

	/**
	 * Counts app calls across Jetty's request threads, which is why it is atomic.
	 */
	private final AtomicInteger calls = new AtomicInteger();
	private Server server;
	private HttpClient client = HttpClient.newHttpClient();

	@BeforeEach
	void start() throws Exception {
		Files.createDirectories(home.resolve("conf"));
		// The rule is written and the home property set before the server starts, so the filter
		// finds them when it starts.
		Files.writeString(home.resolve("conf/guard-rules.conf"), "no-admin | uri~^/admin | reject:403 403 Forbidden\n");
		System.setProperty("lanvaren.home", home.toString());

		// The web app: one servlet that counts its calls and marks its page cacheable.
		ServletContextHandler app = new ServletContextHandler("/");
		// Mapped to every path, so each request that gets past the filter lands here.
		app.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
				calls.incrementAndGet();
				if (req.getRequestURI().startsWith("/nope")) {
					// Paths starting with /nope are answered by the container's error page, with
					// no cacheable body.
					res.sendError(404);
					return;
				}
				if (req.getRequestURI().startsWith("/slow")) {
					// The 1.2 second wait is longer than the one-second origin timeout.
					sleep(1200);
				}
				res.setContentType("text/html");
				// A max-age of 60 seconds makes the page cacheable.
				res.setHeader(LanvaRenEngine.MAXAGE_HEADER, "60");
				// The é checks that the character encoding survives both the first answer and the
				// cached one.
				res.getWriter().write("<p>caf\u00e9 " + req.getRequestURI() + "</p>");
			}
		}), "/*");
		// As a web.xml maps it: every path, REQUEST dispatch.
		app.addFilter(LanvaRenFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		// As <response-character-encoding> in its web.xml.
		app.setDefaultResponseCharacterEncoding("UTF-8");
		// Port 0 takes a free port, which get() later reads back through getURI.
		server = new Server(0);
		server.setHandler(app);
		server.start();
	}

	@AfterEach
	void stop() throws Exception {
		server.stop();
		System.clearProperty("lanvaren.home");
	}

	private static void sleep(long millis) throws IOException {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Wrapped so that it fits doGet's throws clause, which names only IOException.
			throw new IOException("interrupted", e);
		}
	}

	private HttpResponse<String> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getURI().getPort() + path)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void theAppIsCalledOnceThenTheCacheAnswersAndTheGuardRejectsBeforeTheApp() throws Exception {
		HttpResponse<String> first = get("/page");
		assertEquals(200, first.statusCode());
		assertEquals("<p>caf\u00e9 /page</p>", first.body());
		// The charset comes from the context's default response encoding.
		assertEquals("text/html;charset=utf-8", first.headers().firstValue("Content-Type").orElse("").toLowerCase());
		assertEquals(1, calls.get());

		HttpResponse<String> second = get("/page");
		assertEquals(200, second.statusCode());
		assertEquals("<p>caf\u00e9 /page</p>", second.body());
		// The count is still 1, so the second body and its é came from the cache.
		assertEquals(1, calls.get(), "served from the cache");

		assertEquals(403, get("/admin/x").statusCode());
		assertEquals(1, calls.get(), "rejected before the app");
	}

	@Test
	void aPageSlowerThanTheOriginTimeoutIsServedByTheContainersThread() throws Exception {
		// Beyond the built-in 1 s timeout: on a pool thread the app would be interrupted and the client get 502.
		HttpResponse<String> slow = get("/slow");
		assertEquals(200, slow.statusCode());
		// The full body arrives despite the wait.
		assertEquals("<p>caf\u00e9 /slow</p>", slow.body());
	}

	@Test
	void anErrorTheAppSendsReachesTheVisitorAsTheContainerRendersIt() throws Exception {
		HttpResponse<String> nope = get("/nope");
		assertEquals(404, nope.statusCode());
		// The text is the container's own error page, not a fallback or a cached page.
		assertTrue(nope.body().contains("HTTP ERROR 404"), nope.body());
	}
}
