// A stand-in origin for trying the node by hand: java stubs/origin/Origin.java [port] (default 8081).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves: / and /page (cacheable page with two includes), /combo (page with two includes of one endpoint),
 * /frag/* (cacheable fragments, combined when asked with fc-combine), /dyn/* (dynamic page), /slow (10 s),
 * /fail (500), /count (calls per path, as text).
 */
public class Origin {

	private static final Map<String, AtomicInteger> calls = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		int port = 0 < args.length ? Integer.parseInt(args[0]) : 8081;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", Origin::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("stand-in origin on http://127.0.0.1:" + port + "/");
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
		boolean combined = null != query.get("fc-combine");
		if (!"/count".equals(path)) {
			calls.computeIfAbsent(combined ? path + " (combined)" : path, p -> new AtomicInteger()).incrementAndGet();
		}
		try {
			if ("/".equals(path) || "/page".equals(path)) {
				html(ex, 200, "60", "<html><body><h1>page " + path + "</h1>\n<fc:include src=\"/frag/a\"/>\n"
						+ "<fc:include src=\"/frag/b\" client=\"bot\"/>\n</body></html>\n");
			}
			else if ("/combo".equals(path)) {
				html(ex, 200, "60", "<html><body><h1>combo</h1>\n<fc:include src=\"/frag/c?n=1\"/>\n"
						+ "<fc:include src=\"/frag/c?n=2\"/>\n</body></html>\n");
			}
			else if (path.startsWith("/frag/") && combined) {
				combine(ex, path, query);
			}
			else if (path.startsWith("/frag/")) {
				html(ex, 200, "60", fragment(path, ex.getRequestURI().getRawQuery()));
			}
			else if (path.startsWith("/dyn/")) {
				html(ex, 200, null, "<html><body>dynamic " + path + " at " + System.currentTimeMillis() + "</body></html>\n");
			}
			else if ("/slow".equals(path)) {
				Thread.sleep(10_000);
				html(ex, 200, null, "<html><body>slow</body></html>\n");
			}
			else if ("/fail".equals(path)) {
				html(ex, 500, null, "<html><body>origin failure</body></html>\n");
			}
			else if ("/count".equals(path)) {
				StringBuilder sb = new StringBuilder();
				new TreeMap<>(calls).forEach((p, n) -> sb.append(p).append(' ').append(n).append('\n'));
				send(ex, 200, "text/plain;charset=UTF-8", sb.toString());
			}
			else {
				html(ex, 404, null, "<html><body>not found</body></html>\n");
			}
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		finally {
			ex.close();
		}
	}

	private static String fragment(String path, String query) {
		return "<div class=\"fragment\">fragment " + path + (null == query ? "" : "?" + query) + "</div>";
	}

	/** The combine protocol: fc-parts parts fc-part-N, answered as one JSON envelope, in part order. */
	private static void combine(HttpExchange ex, String path, Map<String, String> query) throws IOException {
		int count = Integer.parseInt(query.getOrDefault("fc-parts", "0"));
		StringBuilder json = new StringBuilder("{\"v\":1,\"parts\":[");
		for (int idx = 0; idx < count; idx++) {
			String q = query.getOrDefault("fc-part-" + idx, "");
			json.append(0 < idx ? "," : "").append("{\"q\":").append(quote(q)).append(",\"status\":200,\"headers\":")
				.append("{\"Content-Type\":[\"text/html;charset=UTF-8\"],\"x-lanvaren-component-maxage\":[\"60\"]},")
				.append("\"body\":").append(quote(fragment(path, q.isEmpty() ? null : q))).append('}');
		}
		json.append("]}");
		ex.getResponseHeaders().set("x-lanvaren-combine", "1");
		send(ex, 200, "application/json;charset=UTF-8", json.toString());
	}

	private static void html(HttpExchange ex, int status, String maxAge, String body) throws IOException {
		if (null != maxAge) {
			ex.getResponseHeaders().set("x-lanvaren-component-maxage", maxAge);
		}
		send(ex, status, "text/html;charset=UTF-8", body);
	}

	private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> params = new LinkedHashMap<>();
		if (null == raw) {
			return params;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(-1 == eq ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			params.putIfAbsent(name, -1 == eq ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if ('"' == c || '\\' == c) {
				sb.append('\\').append(c);
			}
			else if (0x20 > c) {
				sb.append(String.format("\\u%04x", (int) c));
			}
			else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
