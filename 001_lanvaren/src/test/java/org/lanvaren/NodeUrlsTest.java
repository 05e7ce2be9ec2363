/*
 * Checks the URLs the node answers by itself: the ping page, the Prometheus scrape, an OTLP push
 * to a local listener, and the dashboard event stream with its connection cap. Each test starts a
 * TestNode with the export or resilience setting it needs.
 */
package org.lanvaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lanvaren.TestNode.status;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The URLs the node answers itself: health check, metrics, dashboard stream. */
class NodeUrlsTest {

	@TempDir
	Path home;

	@Test
	void pingAnswersOk() throws Exception {
		try (TestNode node = new TestNode(home, "")) {
			// The ping page answers 200 with a body ending in OK.
			String ping = node.get("/fc-ping.jsp");
			assertEquals(200, status(ping));
			assertTrue(ping.endsWith("OK"));
		}
	}

	@Test
	void metricsShowTheCacheTheOriginCommandAndGuardActions() throws Exception {
		// Both rules are named "moved". The redirect is counted under its own result label, apart
		// from the two rejects.
		try (TestNode node = new TestNode(home, "front-cache.metrics.export=prometheus\n", "guard-rules.conf",
				"moved | uri~^/gone$ | reject:410 gone\nmoved | uri~^/moved$ | redirect:301 /\n")) {
			// Two /page requests give a miss and then a hit, /gone is rejected twice, and /moved
			// is redirected once.
			node.get("/page");
			node.get("/page");
			node.get("/gone");
			node.get("/gone");
			node.get("/moved");
			String scrape = node.get("/fc-metrics");
			assertEquals(200, status(scrape));
			assertTrue(scrape.contains("lanvaren_cache_reads"), scrape);
			assertTrue(scrape.contains("command=\"Cache-Miss\""), scrape);
			// The single redirect shows as 1.0, separate from the rejects that share the name.
			assertTrue(scrape.contains("lanvaren_guard_actions_total{name=\"moved\",result=\"redirected\"} 1.0"), scrape);
		}
	}

	@Test
	void metricsAreNotFoundWithoutExport() throws Exception {
		// With export set to none, no scrape URL exists.
		try (TestNode node = new TestNode(home, "front-cache.metrics.export=none\n")) {
			assertEquals(404, status(node.get("/fc-metrics")));
		}
	}

	@Test
	void otlpPushesWithinAStep() throws Exception {
		// Released by the first POST that carries a body.
		CountDownLatch posted = new CountDownLatch(1);
		HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		listener.createContext("/v1/metrics", exchange -> {
			if ("POST".equals(exchange.getRequestMethod()) && 0 < exchange.getRequestBody().readAllBytes().length) {
				posted.countDown();
			}
			// A length of -1 sends the 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		listener.start();
		// A one-second step means a push is due well within the five-second wait.
		try (TestNode node = new TestNode(home, "front-cache.metrics.export=otlp\nfront-cache.metrics.otlp.step=1s\n"
				+ "front-cache.metrics.otlp.url=http://127.0.0.1:" + listener.getAddress().getPort() + "/v1/metrics\n")) {
			assertTrue(posted.await(5, TimeUnit.SECONDS), "no metrics post");
			// Exporting to OTLP does not open the Prometheus scrape.
			assertEquals(404, status(node.get("/fc-metrics")), "no scrape without prometheus");
		} finally {
			listener.stop(0);
		}
	}

	@Test
	void dashboardStreamsCacheMissFramesUpToItsCap() throws Exception {
		// The stream cap is set to a single connection.
		try (TestNode node = new TestNode(home, "", "resilience.properties",
				"resilience.config.stream.maxConcurrentConnections=1\n")) {
			// A miss first, so the stream has a Cache-Miss command to report.
			node.get("/page");
			try (Socket stream = node.open("/fc-dashboard.stream", TestNode.BROWSER)) {
				// Reads until both an event line and the Cache-Miss command have arrived, while
				// the socket stays open.
				String frames = TestNode.readUntil(stream, "data: ", "\"Cache-Miss\"");
				assertEquals(200, status(frames));
				// While the first stream is held open, a second stream on the other path is
				// refused with 503, so both paths share the cap.
				assertEquals(503, status(node.get("/hystrix.stream")), "over the cap");
			}
		}
	}
}
