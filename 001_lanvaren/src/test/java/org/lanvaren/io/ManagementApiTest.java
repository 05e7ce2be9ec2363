/*
 * Drives ManagementApi.handle directly, with request and response proxies built by call() in a
 * fresh temp home per test. call() takes an optional key, sent as a Bearer Authorization header,
 * an optional body, and parameters as name, value pairs. It returns an Answer with the status,
 * content type and bytes written. The tests cover the key rules for reads and writes, unknown
 * actions, a refused guard-rule set-config, a cache entry round trip through Java serialization,
 * the filter that refuses other serialized classes, and warmer lists. After each test the engine
 * is destroyed before the home folder is deleted.
 */
package org.lanvaren.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lanvaren.LanvaRenEngine;
import org.lanvaren.core.WebResponse;

/** The management dispatcher driven with in-test servlet requests, in a temp home. */
class ManagementApiTest {

    private static final String KEY = "the-key";

    private Path home;

    @BeforeEach
    void home() throws IOException {
        home = Files.createTempDirectory("lanvaren-home");
        Files.createDirectories(home.resolve("conf"));
        System.setProperty("lanvaren.home", home.toString());
    }

    @AfterEach
    void cleanUp() throws IOException {
        LanvaRenEngine.destroy();
        System.clearProperty("lanvaren.home");
        try (Stream<Path> files = Files.walk(home)) {
            // Reverse order removes files before their folders.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    void withoutAConfiguredKeyReadsAreOpenAndWritesRefused() throws IOException {
        // With no key sent and none configured, a read such as ping answers 200 with JSON.
        Answer ping = call(null, null, "action", "ping");
        assertEquals(200, ping.status);
        assertEquals("application/json", ping.contentType);
        assertTrue(ping.text().contains("\"responseStatus\":\"OK\""), ping.text());

        // Writes such as purge are refused while no key is configured.
        assertEquals(403, call(null, null, "action", "purge").status);
        Answer setConfig = call(null, null, "action", "set-config", "file", "dynamic-urls", "content", "^/x$");
        assertEquals(403, setConfig.status);
        // The refused set-config wrote nothing.
        assertTrue(Files.notExists(home.resolve("conf/dynamic-urls.conf")));
    }

    @Test
    void aConfiguredKeyMustBePresented() throws IOException {
        configureKey();

        // Once a key is configured even ping needs it, and a missing key is answered with Access
        // denied.
        assertEquals(403, call("wrong", null, "action", "ping").status);
        Answer unkeyed = call(null, null, "action", "ping");
        assertEquals(403, unkeyed.status);
        assertTrue(unkeyed.text().contains("Access denied"), unkeyed.text());
        assertEquals(200, call(KEY, null, "action", "ping").status);
    }

    @Test
    void anUnknownActionIsABadRequest() throws IOException {
        Answer unknown = call(null, null, "action", "no-such-action");
        assertEquals(400, unknown.status);
        // The 400 reply names the unknown action.
        assertTrue(unknown.text().contains("unknown action 'no-such-action'"), unknown.text());
    }

    @Test
    void setConfigRefusesABadGuardRuleAndLeavesTheFile() throws IOException {
        configureKey();
        Path file = home.resolve("conf/guard-rules.conf");
        Files.writeString(file, "old | uri~^/old$ | reject:403\n");
        // The engine is started with the old rule file in place before the change is sent.
        LanvaRenEngine.getLanvaRen();

        Answer refused = call(KEY, null, "action", "set-config", "file", "guard-rules", "apply", "true",
                "content", "broken | uri~^/a$ | no-such-action\n");

        assertEquals(400, refused.status);
        assertTrue(refused.text().contains("validationErrors"), refused.text());
        // With apply=true and an unknown action in the rule, the reply lists validationErrors and
        // the file keeps its old content byte for byte.
        assertEquals("old | uri~^/old$ | reject:403\n", Files.readString(file));
    }

    @Test
    void cacheEntriesArePutListedGotAndRemoved() throws Exception {
        configureKey();
        LanvaRenEngine.getLanvaRen();
        WebResponse page = new WebResponse("http://site/a", "<p>a</p>".getBytes(StandardCharsets.UTF_8));
        // A guest expiry of Long.MAX_VALUE, the largest value a long can hold.
        page.getExpireTimeMap().put("guest", Long.MAX_VALUE);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // put-to-cache takes the entry as a Java-serialized WebResponse in the request body.
        try (ObjectOutputStream out = new ObjectOutputStream(body)) {
            out.writeObject(page);
        }

        assertEquals(200, call(KEY, body.toByteArray(), "action", "put-to-cache", "key", "http://site/a").status);
        Answer stats = call(KEY, null, "action", "get-node-stats");
        // The trailing comma keeps a count such as 10 from matching.
        assertTrue(stats.text().contains("\"l1Entries\":1,"), stats.text());
        Answer dump = call(KEY, null, "action", "dump-keys");
        // The dump-keys reply names a file under warmer/keys-.
        assertTrue(dump.text().contains("/warmer/keys-"), dump.text());
        // get-cached-keys ends each key with a newline.
        assertEquals("http://site/a\n", call(KEY, null, "action", "get-cached-keys").text());
        Answer got = call(KEY, null, "action", "get-from-cache", "key", "http://site/a");
        // The entry comes back serialized, as an octet stream.
        assertEquals("application/octet-stream", got.contentType);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(got.body.toByteArray()))) {
            assertEquals("<p>a</p>", new String(((WebResponse) in.readObject()).getBody(), StandardCharsets.UTF_8));
        }
        assertEquals(200, call(KEY, null, "action", "remove-from-cache-all").status);
        // After remove-from-cache-all the same key is a 404.
        assertEquals(404, call(KEY, null, "action", "get-from-cache", "key", "http://site/a").status);
    }

    @Test
    void putToCacheReadsNothingButAWebResponse() throws IOException {
        configureKey();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(body)) {
            // A serializable class outside what the cache-entry filter accepts.
            out.writeObject(new Foreign());
        }

        Answer refused = call(KEY, body.toByteArray(), "action", "put-to-cache", "key", "http://site/a");

        assertEquals(400, refused.status);
        assertTrue(refused.text().contains("not a serialized WebResponse"), refused.text());
        // Foreign.read is still false, so the class was refused before its readObject could run.
        assertFalse(Foreign.read);
    }

    @Test
    void aWarmerListIsPutAndDownloadedRaw() throws IOException {
        configureKey();

        Answer put = call(KEY, "/a\n/b\n/c\n".getBytes(StandardCharsets.UTF_8),
                "action", "put-warmer-list", "name", "three.txt");
        assertEquals(200, put.status, put.text());

        // With a key configured, even a read of the raw list needs it.
        Answer raw = call(null, null, "action", "get-warmer-list-raw", "name", "three.txt");
        assertEquals(403, raw.status);
        raw = call(KEY, null, "action", "get-warmer-list-raw", "name", "three.txt");
        assertEquals(200, raw.status);
        // The list comes back exactly as put, newlines included.
        assertEquals("/a\n/b\n/c\n", raw.text());
    }

    /** A serializable class the cache-entry filter does not let in: it notes being read. */
    static class Foreign implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Static so the test can check it without the object. Nothing resets it, so it stays true
         * once any test reads a Foreign.
         */
        static boolean read;

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            read = true;
            in.defaultReadObject();
        }
    }

    private void configureKey() throws IOException {
        Files.writeString(home.resolve("conf/lanvaren.properties"), "front-cache.api-key=" + KEY + "\n");
    }

    /** What the dispatcher wrote. */
    private static class Answer {
        int status;
        String contentType;
        final ByteArrayOutputStream body = new ByteArrayOutputStream();

        String text() {
            return body.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Builds the request and response proxies, calls the dispatcher once and returns what it
     * wrote.
     */
    private static Answer call(String key, byte[] body, String... params) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            parameters.put(params[i], params[i + 1]);
        }
        ServletInputStream in = new ServletInputStream() {
            // A null body is read as empty; isFinished turns true once every byte is read.
            private final ByteArrayInputStream bytes = new ByteArrayInputStream(null == body ? new byte[0] : body);

            public int read() {
                return bytes.read();
            }

            public boolean isFinished() {
                return 0 == bytes.available();
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener listener) {
            }
        };
        // The request answers only parameters, the Authorization header, the body and the local
        // port. Everything else is null or, for boolean and int methods, false or zero.
        HttpServletRequest request = proxy(HttpServletRequest.class, (name, args) -> switch (name) {
            case "getParameter" -> parameters.get((String) args[0]);
            // Header names must match exactly, so only "Authorization" carries the key.
            case "getHeader" -> null != key && "Authorization".equals(args[0]) ? "Bearer " + key : null;
            case "getInputStream" -> in;
            case "getLocalPort" -> 8080;
            default -> null;
        });

        Answer answer = new Answer();
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) {
                answer.body.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }
        };
        // The response keeps status and content type and hands out the stream; every other call is
        // ignored.
        HttpServletResponse response = proxy(HttpServletResponse.class, (name, args) -> {
            switch (name) {
                case "setStatus" -> answer.status = (Integer) args[0];
                case "setContentType" -> answer.contentType = (String) args[0];
                case "getOutputStream" -> {
                    return out;
                }
                default -> {
                }
            }
            return null;
        });

        // The third argument is passed as null throughout.
        ManagementApi.handle(request, response, null);
        return answer;
    }

    private interface Calls {
        /**
         * Takes the method name and arguments and returns the answer, null included.
         */
        Object call(String method, Object[] args);
    }

    /** An interface whose methods answer through calls; a primitive null becomes its zero. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Calls calls) {
        // If an InvocationHandler returns null for a primitive return type, the proxy throws
        // NullPointerException. So null becomes false for boolean methods and 0 for int methods;
        // other primitive types are passed through as they are.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object result = calls.call(method.getName(), args);
            if (null == result && boolean.class == method.getReturnType()) {
                return false;
            }
            if (null == result && int.class == method.getReturnType()) {
                return 0;
            }
            return result;
        });
    }
}
