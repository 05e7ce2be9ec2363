/*
 * Starts a loopback origin and an embedded Jetty node running LanvaRenServlet, then checks the
 * plugin host from end to end over HTTP. start() first writes everything under the temporary home:
 * a jar holding the Demo class and a plugin manifest, a META-INF/services entry naming Echo on an
 * extra classpath, node properties pinning the jar's SHA-256, and guard rules. Only then does it
 * set lanvaren.home, install what LanvarenPlugins.loadAll finds through that classpath, and start
 * the node. The tests cover node stats and pin refusal, the plugin endpoint and its challenge
 * cookie, an ext predicate, and event counting with a list written by a management action. A
 * legacy module's raw action is checked too. stop() destroys the engine and reinstalls plain
 * classpath discovery, so later tests do not inherit this home's plugins.
 */
package org.lanvaren.plugin.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanvaren.LanvaRenEngine;
import org.lanvaren.LanvaRenServlet;
import org.lanvaren.io.ActionResponse;
import org.lanvaren.module.LanvarenModule;
import org.lanvaren.module.ModuleContext;
import org.lanvaren.plugin.LanvarenPlugin;
import org.lanvaren.plugin.ManagementAction;
import org.lanvaren.plugin.ManagementRequest;
import org.lanvaren.plugin.PluginContext;
import org.lanvaren.plugin.decide.GuardPredicateProvider;
import org.lanvaren.plugin.decide.PluginPredicate;
import org.lanvaren.plugin.event.EventListener;
import org.lanvaren.plugin.event.FcEvent;
import org.lanvaren.plugin.event.RequestCompleted;
import org.lanvaren.plugin.serve.PluginEndpoint;
import org.lanvaren.plugin.serve.PluginRequest;
import org.lanvaren.plugin.serve.PluginResponse;

/**
 * The plugin host joined to a running node: a plugin dropped in as a pinned jar, and a legacy module found
 * by ServiceLoader, served by the node's servlet in front of a stand-in origin.
 */
class PluginHostTest {

    /**
     * Written as front-cache.api-key and sent as a Bearer token on /lanvaren-io calls; get() with
     * a null key sends no Authorization header.
     */
    private static final String KEY = "the-key";
    /**
     * Stored as META-INF/lanvaren-plugin.properties. Its id matches front-cache.plugins and the
     * pin key, class names Demo, and kinds lists the four roles Demo implements. The fcdemo cookie
     * and the demo-check challenge are the ones the endpoint signs and the members guard rule
     * names.
     */
    private static final String MANIFEST = "id = demo\nclass = " + Demo.class.getName() + "\nversion = 1\n"
            + "plugin-api = 1\nkinds = observe, serve, decide, manage\ncookies = fcdemo\nchallenges = demo-check\n";

    /**
     * A fresh directory for each test, used as lanvaren.home.
     */
    @TempDir
    Path home;

    private HttpServer origin;
    private Server node;
    /**
     * Sees home/classpath on top of the test's own loader, so ServiceLoader discovery finds the
     * Echo registration written there; the refusal test reloads through it after changing the pin.
     */
    private ClassLoader core;
    private final HttpClient client = HttpClient.newHttpClient();

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the OS pick a free port, which properties() reads back for
        // front-cache.origin. Every path answers 200 with the four bytes of "page", matching the
        // declared length.
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("page".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        origin.start();

        // The jar goes in plugins/demo, the folder named after the plugin id.
        Path jar = Files.createDirectories(home.resolve("plugins/demo")).resolve("demo.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            put(out, "META-INF/lanvaren-plugin.properties", MANIFEST.getBytes(StandardCharsets.UTF_8));
            // Copies the compiled nested class from the test classpath into the jar under its
            // binary-name path, so the jar alone can supply Demo; the resource name is resolved
            // relative to this package.
            try (InputStream in = Demo.class.getResourceAsStream("PluginHostTest$Demo.class")) {
                put(out, Demo.class.getName().replace('.', '/') + ".class", in.readAllBytes());
            }
        }
        // the legacy module is registered the old way: META-INF/services on the node's classpath
        Path services = Files.createDirectories(home.resolve("classpath/META-INF/services"));
        Files.writeString(services.resolve(LanvarenModule.class.getName()), Echo.class.getName() + "\n");
        core = new URLClassLoader(new URL[] {home.resolve("classpath").toUri().toURL()}, getClass().getClassLoader());

        Files.createDirectories(home.resolve("conf"));
        // Pins the digest of the jar that has just been closed; the digest is taken only after the
        // try block, so it covers the jar's final bytes.
        properties(PluginDirectory.sha256(jar.toFile()));
        // Each rule is name | condition | outcome. The node's own /lanvaren-io is allowed first,
        // so management calls are not caught by later rules. Demo.parse receives /private/ from
        // the ext rule, and the client-ip rule reads the list the demo action writes. The trailing
        // empty string ends the file with a newline.
        Files.writeString(home.resolve("conf/guard-rules.conf"), String.join("\n",
                "node-urls | uri~^/lanvaren-io$ | allow",
                "ext | ext:demo-path:/private/ | reject:403 by ext",
                "listed | client-ip:@lists/demo.txt | reject:403 by list",
                "members | uri~^/members | challenge demo-check", ""));
        // Set before install and node start, so both read their configuration from this home.
        System.setProperty("lanvaren.home", home.toString());

        LanvarenPlugins.install(LanvarenPlugins.loadAll(core));
        node = new Server(0);
        ServletContextHandler context = new ServletContextHandler("/");
        context.addServlet(LanvaRenServlet.class, "/*");
        node.setHandler(context);
        node.start();
    }

    @AfterEach
    void stop() throws Exception {
        node.stop();
        // Runs after the server stops, so the next test's node builds its engine from its own
        // home.
        LanvaRenEngine.destroy();
        origin.stop(0);
        System.clearProperty("lanvaren.home");
        // back to what discovery finds on the test classpath, for the tests after this one
        LanvarenPlugins.install(LanvarenPlugins.loadAll(LanvarenPlugin.class.getClassLoader()));
    }

    @Test
    void aPinnedJarStartsWithTheNodeAndAnotherPinRefusesIt() throws Exception {
        // The stats JSON must show demo as started and as dropped-in, i.e. loaded from the pinned
        // jar rather than from the classpath.
        String stats = get("/lanvaren-io?action=get-node-stats", KEY).body();
        assertTrue(stats.contains("\"id\":\"demo\"") && stats.contains("\"state\":\"started\"")
                && stats.contains("\"source\":\"dropped-in\""), stats);

        // Rewrites the pin to a value the test expects not to match the jar. Calling loadAll(core)
        // again, with no node restart, yields a demo slot that is REFUSED, and its reason names
        // the pin property.
        properties("0".repeat(64));
        LanvarenPlugins.Slot refused = LanvarenPlugins.loadAll(core).stream().filter(s -> "demo".equals(s.id)).findFirst().get();
        assertEquals(LanvarenPlugins.State.REFUSED, refused.state);
        assertTrue(refused.reason.contains("its jars differ from front-cache.plugins.demo.sha256"), refused.reason);
    }

    @Test
    void theEndpointAnswersAndItsChallengeLetsTheVisitorPassOnTheSecondRequest() throws Exception {
        // With no p parameter the endpoint prints the path left after /fc-x/demo, so
        // /fc-x/demo/hello gives "demo /hello".
        assertEquals("demo /hello", get("/fc-x/demo/hello", null).body());

        // The members rule redirects to the plugin's answer page, with p set to the challenge name
        // and return set to the URL-encoded original URI: /members?a=1 becomes %2Fmembers%3Fa%3D1.
        HttpResponse<String> challenged = get("/members?a=1", null);
        assertEquals(302, challenged.statusCode());
        String answerPage = challenged.headers().firstValue("Location").get();
        assertEquals("/fc-x/demo/?p=demo-check&return=%2Fmembers%3Fa%3D1", answerPage);

        // The answer page carries p, so Demo signs evidence into the fcdemo cookie and redirects
        // back to the decoded return. The client does not follow redirects, so the 302 headers are
        // read directly.
        HttpResponse<String> signed = get(answerPage, null);
        assertEquals("/members?a=1", signed.headers().firstValue("Location").get());
        // Only name=value before the first semicolon is sent back; the cookie attributes are
        // dropped.
        String cookie = signed.headers().firstValue("Set-Cookie").get().split(";")[0];
        HttpResponse<String> passed = client.send(HttpRequest.newBuilder(uri("/members?a=1")).header("Cookie", cookie).build(),
                HttpResponse.BodyHandlers.ofString());
        // With the signed cookie the challenge passes, and the request reaches the origin, whose
        // body comes back.
        assertEquals(200, passed.statusCode());
        assertEquals("page", passed.body());
    }

    @Test
    void anExtPredicateRejects() throws Exception {
        // /private/x starts with the prefix Demo's predicate tests, so the ext rule rejects it
        // with 403; /public/x matches no rule and is proxied.
        assertEquals(403, get("/private/x", null).statusCode());
        assertEquals(200, get("/public/x", null).statusCode());
    }

    @Test
    void theListenerCountsPagesAndTheActionWritesAListAGuardRuleUses() throws Exception {
        // Three proxied pages, each of which should reach Demo.onEvents as a RequestCompleted
        // event.
        for (int i = 0; i < 3; i++) {
            assertEquals(200, get("/page", null).statusCode());
        }
        String counted = "";
        // Events arrive asynchronously, so the action is polled up to 50 times, sleeping 100 ms
        // after each poll (about five seconds in all), until it reports events=3.
        for (int i = 0; i < 50 && !counted.contains("events=3"); i++, Thread.sleep(100)) {
            counted = get("/lanvaren-io?action=demo", KEY).body();
        }
        assertTrue(counted.contains("events=3"), counted);

        assertEquals(200, get("/lanvaren-io?action=demo&ip=127.0.0.1", KEY).statusCode());
        assertEquals(403, get("/page", null).statusCode());
    }

    @Test
    void aLegacyModuleAnswersItsActionRaw() throws Exception {
        // Echo writes raw output, so the body is exactly "echo hi" with Content-Type text/plain
        // rather than a JSON ActionResponse.
        HttpResponse<String> echo = get("/lanvaren-io?action=echo&say=hi", KEY);
        assertEquals(200, echo.statusCode());
        assertEquals("text/plain", echo.headers().firstValue("Content-Type").get());
        assertEquals("echo hi", echo.body());
    }

    /**
     * Rewrites lanvaren.properties whole on each call; it reads the origin's port, so the origin
     * must already be started.
     */
    private void properties(String pin) throws IOException {
        Files.writeString(home.resolve("conf/lanvaren.properties"), String.join("\n",
                "front-cache.origin=http://127.0.0.1:" + origin.getAddress().getPort(),
                "front-cache.cache.processor=noop", "front-cache.api-key=" + KEY,
                "front-cache.visitor.cookie-secret=0123456789abcdef0123456789abcdef",
                "front-cache.plugins=demo", "front-cache.plugins.demo.sha256=" + pin,
                "front-cache.plugins.demo.request-sample=1", ""));
    }

    private static void put(JarOutputStream jar, String name, byte[] bytes) throws IOException {
        jar.putNextEntry(new JarEntry(name));
        jar.write(bytes);
        jar.closeEntry();
    }

    private URI uri(String path) {
        // The node bound port 0, so its port is read back from the running server.
        return URI.create("http://127.0.0.1:" + node.getURI().getPort() + path);
    }

    private HttpResponse<String> get(String path, String key) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri(path));
        if (null != key) {
            request.header("Authorization", "Bearer " + key);
        }
        // The client keeps the HttpClient default of not following redirects, so 302s and their
        // Location headers reach the assertions.
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The dropped-in plugin: one class that is each of its contributions (it goes alone into its jar). */
    public static final class Demo implements LanvarenPlugin, EventListener, PluginEndpoint, GuardPredicateProvider,
            ManagementAction {
        /**
         * A LongAdder, because onEvents and the action that reads sum() may run on different
         * threads.
         */
        final LongAdder events = new LongAdder();
        /**
         * Set in start() and read by both handle methods on request threads, hence volatile.
         */
        volatile PluginContext context;

        public void start(PluginContext context) {
            this.context = context;
        }

        /**
         * Each contribution method returns this, so one instance and one events counter serve
         * every role.
         */
        public List<EventListener> eventListeners() {
            return List.of(this);
        }

        public PluginEndpoint endpoint() {
            return this;
        }

        public List<GuardPredicateProvider> predicates() {
            return List.of(this);
        }

        public Map<String, ManagementAction> managementActions() {
            return Map.of("demo", this);
        }

        /**
         * Only RequestCompleted is subscribed; onEvents adds each batch's size, so the count is
         * the number of such events.
         */
        public Set<Class<? extends FcEvent>> subscribes() {
            return Set.of(RequestCompleted.class);
        }

        public void onEvents(List<FcEvent> batch) {
            events.add(batch.size());
        }

        public String name() {
            return "demo-path";
        }

        /**
         * Receives the text after the rule's ext name, for example /private/, and tests request
         * URIs against it as a prefix.
         */
        public PluginPredicate parse(String prefix) {
            return request -> request.uri().startsWith(prefix);
        }

        public String description() {
            return "the count of events; ip= writes the list demo";
        }

        /**
         * With ip= it writes a list named demo holding that one address; either way it answers OK,
         * with the current event count in the action field.
         */
        public ActionResponse handle(ManagementRequest request) throws IOException {
            if (null != request.parameter("ip")) {
                context.writeList("demo", List.of(request.parameter("ip")));
            }
            ActionResponse answer = new ActionResponse();
            answer.setResponseStatus("OK");
            answer.setAction("events=" + events.sum());
            return answer;
        }

        /**
         * Without p it echoes the path. With p it signs demo-check evidence into the fcdemo
         * cookie, valid for five minutes, and redirects with 302 to the return parameter as given.
         */
        public void handle(PluginRequest request, PluginResponse response) {
            if (null == request.parameter("p")) {
                response.writer().print("demo " + request.path());
                return;
            }
            Duration ttl = Duration.ofMinutes(5);
            response.cookie("fcdemo", context.evidenceSigner().sign(request, "demo-check", "fcdemo", ttl), ttl);
            response.redirect(302, request.parameter("return"));
        }
    }

    /** A legacy module whose action answers raw, with a download name. */
    public static final class Echo implements LanvarenModule {
        public String id() {
            return "echo";
        }

        public void start(ModuleContext context) {
        }

        public void stop(boolean cleanup) {
        }

        /**
         * Fully qualified because the plugin API's ManagementAction and ManagementRequest,
         * imported above, have the same simple names.
         */
        public Map<String, org.lanvaren.module.ManagementAction> managementActions() {
            return Map.of("echo", new org.lanvaren.module.ManagementAction() {
                public String description() {
                    return "echoes 'say'";
                }

                // The answer goes out through openRawOutput with a text/plain type and a download
                // name, and the method then returns null instead of an ActionResponse.
                public ActionResponse handle(org.lanvaren.module.ManagementRequest request) throws IOException {
                    try (OutputStream out = request.openRawOutput("text/plain", "echo.txt")) {
                        out.write(("echo " + request.parameter("say")).getBytes(StandardCharsets.UTF_8));
                    }
                    return null;
                }
            });
        }
    }
}
