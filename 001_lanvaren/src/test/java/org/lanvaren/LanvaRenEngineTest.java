/*
 * Sends real requests through TestNode, which runs the servlet in embedded Jetty in front of a
 * counting origin. The origin's per-path call counts show whether an answer came from the cache or
 * from the origin. Each test passes its conf files to the TestNode constructor and closes the node
 * through try-with-resources, which also clears the home property.
 */
package org.lanvaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lanvaren.TestNode.status;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pages through the engine as the servlet joins it: cache, dynamic URLs, fallbacks, bots, guard rules. */
class LanvaRenEngineTest {

	@TempDir
	Path home;

	@Test
	void aMissIsFetchedOnceThenHitAndANoStoreTypeIsNotStored() throws Exception {
		// The bots file declares a visitor type marked no-store and a rule giving it to user
		// agents that contain "preview".
		try (TestNode node = new TestNode(home, "", "bots.conf",
				"@type preview like guest no-store\npreview | ua-contains:preview | preview\n")) {
			// The first GET misses and the second is served from the cache, so the origin sees the
			// path once. The body "page /page" is the origin's own text.
			assertEquals(200, status(node.get("/page")));
			assertTrue(node.get("/page").endsWith("page /page"));
			assertEquals(1, node.calls("/page"));

			// Both requests carry the preview user agent. The two origin calls show that the
			// answer for the no-store type was never kept.
			node.request("/shown", "User-Agent: preview");
			node.request("/shown", "User-Agent: preview");
			assertEquals(2, node.calls("/shown"));
		}
	}

	@Test
	void aDynamicURLReachesTheOriginEveryTime() throws Exception {
		// A plain "/dyn/" pattern with no anchor matches the path, so the cache is skipped on both
		// requests.
		try (TestNode node = new TestNode(home, "", "dynamic-urls.conf", "# live\n/dyn/\n")) {
			node.get("/dyn/now");
			assertTrue(node.get("/dyn/now").endsWith("page /dyn/now"));
			assertEquals(2, node.calls("/dyn/now"));
		}
	}

	@Test
	void anOptionsRequestGoesOnToTheOrigin() throws Exception {
		try (TestNode node = new TestNode(home, "")) {
			// An OPTIONS request from the JDK HTTP client, which goes to the origin once and
			// answers 200.
			HttpResponse<Void> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
					URI.create("http://127.0.0.1:" + node.port() + "/page")).method("OPTIONS", BodyPublishers.noBody()).build(),
					BodyHandlers.discarding());
			assertEquals(200, answer.statusCode());
			assertEquals(1, node.calls("/page"));
		}
	}

	@Test
	void aFailingOrStoppedOriginAnswersTheFallbackPage() throws Exception {
		// The fallback page lives under conf/fallbacks, and fallbacks.conf maps a path regex to it
		// by a path relative to conf.
		Files.createDirectories(home.resolve("conf/fallbacks"));
		Files.writeString(home.resolve("conf/fallbacks/sorry.html"), "back soon");
		try (TestNode node = new TestNode(home, "", "fallbacks.conf", "^/news fallbacks/sorry.html\n")) {
			// The origin answers 500 for any path holding "fail". The node replaces that answer
			// with a 503 that carries the fallback body.
			String failed = node.get("/news/fail");
			assertEquals(503, status(failed));
			assertTrue(failed.endsWith("back soon"));

			// With the origin stopped the connection itself fails, and the same fallback is
			// served.
			node.origin.stop(0);
			assertTrue(node.get("/news/today").endsWith("back soon"));
		}
	}

	@Test
	void aRequestWithoutUserAgentIsABot() throws Exception {
		// request() with no header lines sends no User-Agent and gets 403. get() sends a browser
		// agent and reaches the page.
		try (TestNode node = new TestNode(home, "", "guard-rules.conf",
				"no-bots | uri~^/members ; client-type:bot | reject:403 no bots\n")) {
			assertEquals(403, status(node.request("/members")));
			assertEquals(200, status(node.get("/members")));
		}
	}

	@Test
	void guardRulesRejectRedirectAndLimitRate() throws Exception {
		// Four rules: a reject, a redirect, a redirect to the same path, and a reject that applies
		// past a rate of 2 per 60 seconds.
		try (TestNode node = new TestNode(home, "", "guard-rules.conf",
				"no-admin | uri~^/admin | reject:403 403 Forbidden\n"
				+ "old-home | uri~^/old-home$ | redirect:301 /\n"
				+ "loop | uri~^/a$ | redirect:302 /a\n"
				+ "burst | uri~^/api/ ; rate:2/60s | reject:429 429 Too Many Requests\n")) {
			assertEquals(403, status(node.get("/admin/x")));
			String moved = node.get("/old-home");
			assertEquals(301, status(moved));
			assertTrue(moved.contains("\r\nLocation: "));
			// The rule would send /a to /a forever, so it is skipped and the page itself is
			// served.
			assertEquals(200, status(node.get("/a")), "a redirect to itself is skipped");

			// Two /api/ requests use up the rate, so the third is answered 429 with a Retry-After
			// header.
			node.get("/api/one");
			node.get("/api/two");
			String limited = node.get("/api/three");
			assertEquals(429, status(limited));
			assertTrue(limited.contains("\r\nRetry-After: "));

			// A malformed percent escape in the query is answered 400.
			assertEquals(400, status(node.get("/page?q=%zz")));
		}
	}

	@Test
	void redirectsThatLeaveTheAllowedHostsAreRefusedOrRewritten() throws Exception {
		// Redirects may leave only for allowed.tld. Hosts found elsewhere in a target are replaced
		// with the default domain.
		try (TestNode node = new TestNode(home, "front-cache.guard-rules.allowed-redirect-hosts=allowed.tld\n"
				+ "front-cache.default-domain=www.public.tld\n", "guard-rules.conf",
				"slashes | uri~^/r1$ | redirect:302 //evil.tld/\n"
				+ "backslash | uri~^/r2$ | redirect:302 /\\evil.tld/\n"
				+ "placeholder | uri~^/evil | redirect:302 /${uri}\n"
				+ "param | uri~^/r3$ | redirect:302 /go?next=https%3A%2F%2Fevil.tld%40evil.tld%2Fx\n")) {
			// "//evil.tld/" would point at another host, so the rule is dropped when the file is
			// read and the page answers 200.
			assertEquals(200, status(node.get("/r1")), "a protocol-relative target is refused at load");
			// The slash-backslash form is refused the same way.
			assertEquals(200, status(node.get("/r2")));
			// /evil.tld fills ${uri} to give //evil.tld, and that target is not sent.
			assertEquals(200, status(node.get("/evil.tld")), "nor sent when a placeholder makes one");
			String rewritten = node.get("/r3");
			assertTrue(rewritten.contains("\r\nLocation: /go?next=https%3A%2F%2Fevil.tld%40www.public.tld%2Fx\r\n"), rewritten);
		}
	}
}
