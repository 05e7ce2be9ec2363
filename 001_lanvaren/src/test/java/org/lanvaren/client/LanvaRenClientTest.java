/*
 * Exercises LanvaRenClient against an in-process JDK HttpServer that serves /lanvaren-io, reads
 * the action, key and filter query parameters, and keeps cache entries as raw bytes in a
 * concurrent map keyed by URL. Actions whose names start with "get-" are answered without a key.
 * Every other action needs the header "Bearer node-key" and otherwise gets a 403 with an error
 * JSON. Each test starts the server through start(), which keeps it in a field for the after-each
 * hook to stop, and then checks both the client's results and the map itself.
 */
package org.lanvaren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lanvaren.core.WebResponse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** LanvaRenClient against a stand-in node that answers the cache actions of the management API from a map. */
class LanvaRenClientTest {

	private static final String KEY = "node-key";

	/**
	 * The server's handler threads write this map and the test thread reads it, hence the
	 * concurrent map.
	 */
	private final Map<String, byte[]> entries = new ConcurrentHashMap<String, byte[]>();
	private HttpServer node;

	@AfterEach
	void stop() {
		if (null != node) {
			node.stop(0);
		}
	}

	@Test
	void listsGetsPutsAndRemovesEntries() {
		// The base URL is given with a trailing slash here and bare in the other tests, so both
		// forms are used.
		final LanvaRenClient client = new LanvaRenClient(start() + "/", KEY);
		final WebResponse page = new WebResponse("http://site/a?x=1", "<p>a</p>".getBytes(StandardCharsets.UTF_8));
		page.getHeaders().put("Content-Type", new ArrayList<String>(List.of("text/html")));
		page.getExpireTimeMap().put("guest", 1234L);

		assertTrue(client.putToCache("http://site/a?x=1", page));
		assertTrue(client.putToCache("http://site/b", page));
		assertEquals(Set.of("http://site/a?x=1", "http://site/b"), client.getCachedKeysSet());
		final ByteArrayOutputStream keys = new ByteArrayOutputStream();
		assertTrue(client.getCachedKeys(keys));
		assertEquals(2, keys.toString(StandardCharsets.UTF_8).trim().split("\n").length);

		final WebResponse copy = client.getFromCache("http://site/a?x=1");
		assertEquals("<p>a</p>", new String(copy.getBody(), StandardCharsets.UTF_8));
		assertEquals(List.of("text/html"), copy.getHeaders().get("Content-Type"));
		// Body, headers and the per-visitor expiry all come back from the bytes the put stored.
		assertEquals(Long.valueOf(1234L), copy.getExpireTimeMap().get("guest"));
		// An unknown key gets a 404 with no body, which the client turns into null.
		assertNull(client.getFromCache("http://site/none"));

		assertTrue(client.removeFromCache("/a").contains("\"OK\""));
		assertEquals(Set.of("http://site/b"), client.getCachedKeysSet());
	}

	@Test
	void aRefusedKeyGetsTheNodesReply() {
		final LanvaRenClient client = new LanvaRenClient(start(), "wrong");
		entries.put("http://site/a", new byte[0]);

		// With the wrong key the client returns the node's 403 text as the reply, and the later
		// assert shows that neither the clear nor the put touched the map.
		assertTrue(client.removeFromCacheAll().contains("Access denied"));
		assertFalse(client.putToCache("http://site/b", new WebResponse("http://site/b", new byte[0])));
		assertEquals(Set.of("http://site/a"), entries.keySet());
	}

	@Test
	void invalidatesEveryNodeAndReportsTheOneDown() throws IOException {
		final String up = start();
		final String down;
		// Binding a free port and closing it at once leaves an address that refuses connections.
		try (ServerSocket gone = new ServerSocket(0)) {
			down = "http://127.0.0.1:" + gone.getLocalPort();
		}
		entries.put("http://site/a", new byte[0]);

		final List<InvalidationResponse> responses = LanvaRenClient.invalidate(
				List.of(new LanvaRenClient(up, KEY), new LanvaRenClient(down, KEY)), null);

		assertEquals(2, responses.size());
		// Replies come back in the order of the client list; the unreachable node's reply starts
		// with ERROR.
		assertTrue(responses.get(0).getReply().contains("\"OK\""));
		assertTrue(responses.get(1).getReply().startsWith("ERROR"));
		assertEquals(down, responses.get(1).getNodeUrl());
		assertTrue(entries.isEmpty());
		// An unreachable node makes the stream variant return false but the set variant throw.
		assertFalse(new LanvaRenClient(down, KEY).getCachedKeys(new ByteArrayOutputStream()));
		assertThrows(RuntimeException.class, () -> new LanvaRenClient(down, KEY).getCachedKeysSet());
	}

	/** Starts the stand-in node and returns its URL. Writes need the node's key, as on a real node. */
	private String start() {
		try {
			// Port 0 lets the system pick a free port, which is read back when the URL is built.
			node = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		node.createContext("/lanvaren-io", exchange -> {
			final Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
			final String action = params.get("action");
			if (!action.startsWith("get-") && !("Bearer " + KEY).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				answer(exchange, 403, "{\"responseStatus\":\"ERROR\",\"errorDescription\":\"Access denied\"}".getBytes());
				return;
			}
			switch (action) {
				case "get-cached-keys" -> answer(exchange, 200, String.join("\n", entries.keySet()).getBytes(StandardCharsets.UTF_8));
				case "get-from-cache" -> {
					final byte[] entry = entries.get(params.get("key"));
					// A miss answers 404 with no body.
					answer(exchange, null == entry ? 404 : 200, null == entry ? new byte[0] : entry);
					return;
				}
				case "put-to-cache" -> entries.put(params.get("key"), exchange.getRequestBody().readAllBytes());
				case "remove-from-cache" -> entries.keySet().removeIf(k -> k.contains(params.get("filter")));
				case "remove-from-cache-all" -> entries.clear();
			}
			// Each get action has already answered in its case, so only writes get the shared OK
			// JSON naming the action.
			if (!action.startsWith("get-")) {
				answer(exchange, 200, ("{\"action\":\"" + action + "\",\"responseStatus\":\"OK\"}").getBytes());
			}
		});
		node.start();
		return "http://127.0.0.1:" + node.getAddress().getPort();
	}

	private static Map<String, String> params(String query) {
		final Map<String, String> params = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			final String[] nameValue = pair.split("=", 2);
			// Every parameter is expected as name=value; a pair without '=' would fail on the
			// missing value.
			params.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
		}
		return params;
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		// A length of -1 tells HttpExchange there is no body at all.
		exchange.sendResponseHeaders(status, 0 == body.length ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
