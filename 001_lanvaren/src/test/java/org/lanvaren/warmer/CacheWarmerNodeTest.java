/*
 * Runs LanvaRenServlet in embedded Jetty in front of a loopback origin that counts calls per path,
 * sleeps 400 ms per request, and marks each page cacheable for 60 s through MAXAGE_HEADER. The
 * tests drive the warmer only through /lanvaren-io actions: uploading a list, starting a run
 * against the node's own URLs, raising concurrency mid-run, and polling warmer-status until it is
 * idle. They also check that the api-key, list-write and enabled settings refuse changes; those
 * settings are rewritten within one test without restarting Jetty. CacheWarmer keeps a static
 * instance, so it is cleared by reflection around each test.
 */
package org.lanvaren.warmer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanvaren.LanvaRenEngine;
import org.lanvaren.LanvaRenServlet;

/** The warmer driven over /lanvaren-io of the servlet in embedded Jetty, warming over loopback from an in-test origin. */
class CacheWarmerNodeTest {

    /**
     * Parses the JSON bodies the actions answer with.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Prefixed to each configuration that should accept keyed changes; calls then send "k" as the
     * Bearer token.
     */
    private static final String KEYED = "front-cache.api-key=k\n";

    @TempDir
    Path home;

    /**
     * Concurrent because the origin serves each request on its own virtual thread.
     */
    private final Map<String, AtomicInteger> originCalls = new ConcurrentHashMap<>();
    private final HttpClient http = HttpClient.newHttpClient();
    private HttpServer origin;
    private Server jetty;
    private String node;

    @BeforeEach
    void start() throws Exception {
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            originCalls.computeIfAbsent(exchange.getRequestURI().getPath(), p -> new AtomicInteger()).incrementAndGet();
            // slow enough that a warm request waiting behind three others for one connection times out
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "page".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add(LanvaRenEngine.MAXAGE_HEADER, "60");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // One virtual thread per request lets several 400 ms sleeps overlap once concurrency is
        // raised to 4.
        origin.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        origin.start();
        // Needs the origin's port, so it runs after origin.start().
        configure(KEYED + "front-cache.warmer.request-timeout-ms=1000\n");
        System.setProperty("lanvaren.home", home.toString());
        // the warmer lives as long as the JVM, with the home it was made in: an earlier test's is gone
        resetWarmer();

        jetty = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        // Init order 0 loads the servlet when Jetty starts rather than on its first request.
        context.addServlet(LanvaRenServlet.class, "/*").setInitOrder(0);
        jetty.setHandler(context);
        jetty.start();
        // Jetty bound port 0, so the real port is read from its connector; this URL is the
        // keyBase, making warmed keys the node's own URLs.
        node = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    @AfterEach
    void stop() throws Exception {
        jetty.stop();
        origin.stop(0);
        resetWarmer();
        System.clearProperty("lanvaren.home");
    }

    @Test
    void aListIsWarmedIntoTheCacheWhileItsConcurrencyIsRaised() throws Exception {
        StringBuilder list = new StringBuilder();
        // Twelve paths, /p1 to /p12, one per line.
        for (int i = 1; i <= 12; i++) {
            list.append("/p").append(i).append('\n');
        }
        assertEquals(200, call("put-warmer-list&name=l.txt", "k", list.toString()).statusCode());

        // Concurrency 1 with a 100 ms delay is about 12 × 500 ms = 6 s of work, so the run is
        // still going when the next calls arrive.
        assertEquals(200, call("warmer-start&list=l.txt&keyBase=" + node + "&delayMs=100&concurrency=1", "k", null).statusCode());
        // a missing name is a clear refusal while a run holds a list too
        HttpResponse<String> noName = call("delete-warmer-list", "k", null);
        assertEquals(400, noName.statusCode());
        assertEquals("no list name", JSON.readTree(noName.body()).get("errorDescription").asText());
        // the connections must cover the raised concurrency, or entries time out waiting for one
        assertEquals(200, call("warmer-update&concurrency=4", "k", null).statusCode());

        JsonNode warmer = JSON.readTree(call("warmer-status", "k", null).body()).get("warmer");
        // Polls up to 100 times at 100 ms, about ten seconds, until the state reads idle.
        for (int i = 0; i < 100 && !"idle".equals(warmer.get("state").asText()); i++) {
            Thread.sleep(100);
            warmer = JSON.readTree(call("warmer-status", "k", null).body()).get("warmer");
        }
        JsonNode lastRun = warmer.get("lastRun");
        assertEquals("completed", lastRun.get("outcome").asText());
        // All 12 entries stored, and /p7 reached the origin exactly once, so raising concurrency
        // did not fetch any entry twice.
        assertEquals(12, lastRun.get("counters").get("stored").asLong(), lastRun.toString());
        assertEquals(1, originCalls.get("/p7").get());
        // Cached keys come back newline-separated as the node URL plus path.
        assertTrue(call("get-cached-keys", "k", null).body().contains(node + "/p12\n"));
    }

    @Test
    void changesAreRefusedUnkeyedWithListWriteOffAndWhenDisabled() throws Exception {
        // without a configured key the node is readable, not writable
        configure("");
        // configure("") leaves only the origin line, so the unkeyed call is refused with 403 and a
        // body naming the missing setting.
        HttpResponse<String> unkeyed = call("warmer-start&list=l.txt", null, null);
        assertEquals(403, unkeyed.statusCode());
        assertTrue(unkeyed.body().contains("front-cache.api-key"), unkeyed.body());

        configure(KEYED + "front-cache.warmer.list-write=false\n");
        HttpResponse<String> readOnly = call("put-warmer-list&name=l.txt", "k", "/a\n");
        assertEquals(400, readOnly.statusCode());
        assertTrue(readOnly.body().contains("read-only"), readOnly.body());

        configure(KEYED + "front-cache.warmer.enabled=false\n");
        HttpResponse<String> disabled = call("get-warmer-list&name=l.txt", "k", null);
        assertEquals(400, disabled.statusCode());
        assertTrue(disabled.body().contains("disabled"), disabled.body());
    }

    private void configure(String properties) throws Exception {
        Files.createDirectories(home.resolve("conf"));
        Files.writeString(home.resolve("conf/lanvaren.properties"), "front-cache.origin=http://127.0.0.1:"
                + origin.getAddress().getPort() + "\n" + properties);
    }

    private HttpResponse<String> call(String action, String key, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(node + "/lanvaren-io?action=" + action));
        if (null != key) {
            request.header("Authorization", "Bearer " + key);
        }
        if (null != body) {
            request.header("Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Nulls the static instance field by reflection so the next use builds a new warmer with the
     * current home.
     */
    private static void resetWarmer() throws Exception {
        java.lang.reflect.Field instance = CacheWarmer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
