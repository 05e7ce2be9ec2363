package org.lanvaren;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.lanvaren.bots.BotClassifier;
import org.lanvaren.core.ClientIpResolver;
import org.lanvaren.resilience.FcResilienceReload;

/**
 * The real servlet in embedded Jetty over a home in a temp folder, with a counting origin beside it
 * that answers "page <path>" (cacheable for a minute), or a 500 for a path holding "fail".
 */
final class TestNode implements AutoCloseable {

	static final String BROWSER = "User-Agent: Mozilla/5.0";

	private final Map<String, AtomicInteger> calls = new ConcurrentHashMap<>();
	final HttpServer origin;
	private final Server jetty;
	private final int port;

	/** properties go to conf/lanvaren.properties after the origin; conf holds pairs of file name and content. */
	TestNode(Path home, String properties, String... conf) throws Exception {
		origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			calls.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
			byte[] body = ("page " + path).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add(LanvaRenEngine.MAXAGE_HEADER, "60");
			exchange.sendResponseHeaders(path.contains("fail") ? 500 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		origin.start();
		Files.createDirectories(home.resolve("conf/fallbacks"));
		Files.writeString(home.resolve("conf/lanvaren.properties"),
				"front-cache.origin=http://127.0.0.1:" + origin.getAddress().getPort() + "\n" + properties);
		for (int i = 0; i < conf.length; i += 2) {
			Files.writeString(home.resolve("conf/" + conf[i]), conf[i + 1]);
		}
		System.setProperty(FCConfig.HOME_PROPERTY, home.toString());
		// these keep what they read until reloaded; the bots are read afresh when the engine starts
		BotClassifier.install(null);
		ClientIpResolver.reload();
		FcResilienceReload.reload();

		jetty = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder servlet = new ServletHolder(new LanvaRenServlet());
		servlet.setInitOrder(0);
		context.addServlet(servlet, "/*");
		jetty.setHandler(context);
		jetty.start();
		port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	int port() {
		return port;
	}

	int calls(String path) {
		AtomicInteger count = calls.get(path);
		return null == count ? 0 : count.get();
	}

	/** The whole answer, status line and headers included, to a browser's GET. */
	String get(String pathAndQuery) throws IOException {
		return request(pathAndQuery, BROWSER);
	}

	/** The whole answer to a GET with exactly these header lines (besides Host). */
	String request(String pathAndQuery, String... headers) throws IOException {
		try (Socket socket = open(pathAndQuery, headers)) {
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Sends a GET and leaves the answer to read. */
	Socket open(String pathAndQuery, String... headers) throws IOException {
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(10000);
		StringBuilder request = new StringBuilder("GET " + pathAndQuery + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n");
		for (String header : headers) {
			request.append(header).append("\r\n");
		}
		socket.getOutputStream().write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
		return socket;
	}

	/** Reads an open answer until it holds every one of the texts; what was read. */
	static String readUntil(Socket socket, String... texts) throws IOException {
		InputStream in = socket.getInputStream();
		StringBuilder read = new StringBuilder();
		byte[] buffer = new byte[8192];
		int n;
		while (!containsAll(read, texts) && -1 != (n = in.read(buffer))) {
			read.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
		}
		return read.toString();
	}

	private static boolean containsAll(StringBuilder read, String... texts) {
		for (String text : texts) {
			if (-1 == read.indexOf(text)) {
				return false;
			}
		}
		return true;
	}

	static int status(String answer) {
		return Integer.parseInt(answer.substring(9, 12));
	}

	@Override
	public void close() throws Exception {
		// the servlet's destroy stops the engine
		jetty.stop();
		origin.stop(0);
		System.clearProperty(FCConfig.HOME_PROPERTY);
	}
}
