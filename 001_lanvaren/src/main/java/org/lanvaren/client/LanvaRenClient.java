package org.lanvaren.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.util.Timeout;
import org.lanvaren.core.WebResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A remote LanvaRen node, addressed by its URL and driven through its management API
 * ({@code /lanvaren-io?action=<id>}).
 */
public class LanvaRenClient {

	private static final Logger logger = LoggerFactory.getLogger(LanvaRenClient.class);

	// One pool for every node this JVM talks to. A node that does not answer fails the call
	// instead of holding it.
	private static final CloseableHttpClient HTTP = HttpClients.custom()
			.setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
					.setMaxConnPerRoute(16)
					.setMaxConnTotal(64)
					.setDefaultConnectionConfig(ConnectionConfig.custom()
							.setConnectTimeout(Timeout.ofSeconds(5))
							.setSocketTimeout(Timeout.ofSeconds(60)).build())
					.build())
			.build();

	private final String lanvaRenURL;
	private final String apiKey;

	public LanvaRenClient(String url, String apiKey) {
		this.lanvaRenURL = url;
		this.apiKey = apiKey;
	}

	public String getLanvaRenURL() {
		return lanvaRenURL;
	}

	/** Removes every entry of the node. Returns the node's reply, an error reply too. */
	public String removeFromCacheAll() {
		return send(new HttpPost(uri("remove-from-cache-all"))).text();
	}

	/** Removes the node's entries matching the filter. Returns the node's reply, an error reply too. */
	public String removeFromCache(String filter) {
		return send(new HttpPost(uri("remove-from-cache") + "&filter=" + encode(filter))).text();
	}

	/** The node's keys. Throws when the node cannot list them. */
	public Set<String> getCachedKeysSet() {
		final Reply reply = send(new HttpGet(uri("get-cached-keys")));
		if (!reply.ok()) {
			throw new IllegalStateException(lanvaRenURL + " answered " + reply.status() + " to get-cached-keys: " + reply.text());
		}
		final Set<String> keys = new HashSet<String>();
		for (String line : reply.text().split("\n")) {
			final String key = line.trim();
			if (!key.isEmpty()) {
				keys.add(key);
			}
		}
		return keys;
	}

	/**
	 * Writes the node's keys to out, one a line. False when the node could not be asked or
	 * refused; the reason is logged.
	 */
	public boolean getCachedKeys(OutputStream out) {
		try {
			final Reply reply = send(new HttpGet(uri("get-cached-keys")));
			if (!reply.ok()) {
				logger.error("{} answered {} to get-cached-keys: {}", lanvaRenURL, reply.status(), reply.text());
				return false;
			}
			out.write(reply.body());
			return true;
		} catch (IOException | RuntimeException e) {
			logger.error("Can't get the cached keys of {}", lanvaRenURL, e);
			return false;
		}
	}

	/** The node's entry for the key, or null when it has none. Throws on any other failure. */
	public WebResponse getFromCache(String key) {
		final Reply reply = send(new HttpGet(uri("get-from-cache") + "&key=" + encode(key)));
		if (HttpStatus.SC_NOT_FOUND == reply.status()) {
			return null;
		}
		if (!reply.ok()) {
			throw new IllegalStateException(lanvaRenURL + " answered " + reply.status() + " to get-from-cache: " + reply.text());
		}
		try {
			return WebResponse.read(new ByteArrayInputStream(reply.body()));
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Can't read the entry " + key + " from " + lanvaRenURL, e);
		}
	}

	/** Stores the entry under the key on the node. False when the node refused it; the reply is logged. */
	public boolean putToCache(String key, WebResponse entry) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(entry);
		} catch (IOException e) {
			throw new UncheckedIOException("Can't serialize the entry " + key, e);
		}
		final HttpPost post = new HttpPost(uri("put-to-cache") + "&key=" + encode(key));
		post.setEntity(new ByteArrayEntity(bytes.toByteArray(), ContentType.APPLICATION_OCTET_STREAM));
		final Reply reply = send(post);
		if (!reply.ok()) {
			logger.warn("{} answered {} to put-to-cache: {}", lanvaRenURL, reply.status(), reply.text());
		}
		return reply.ok();
	}

	/**
	 * Invalidates several nodes at once: the entries matching the filter, or all of them when the
	 * filter is null. One response a node, in the order of the nodes; a node that failed answers
	 * with the error.
	 */
	public static List<InvalidationResponse> invalidate(List<LanvaRenClient> nodes, String filter) {
		final List<InvalidationResponse> responses = new ArrayList<InvalidationResponse>();
		try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {
			final List<Future<InvalidationResponse>> calls = new ArrayList<Future<InvalidationResponse>>();
			for (LanvaRenClient node : nodes) {
				calls.add(executor.submit(new InvalidationCaller(node, filter)));
			}
			for (int i = 0; i < calls.size(); i++) {
				try {
					responses.add(calls.get(i).get());
				} catch (ExecutionException e) {
					responses.add(new InvalidationResponse(nodes.get(i).getLanvaRenURL(), "ERROR: " + e.getCause().getMessage()));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					responses.add(new InvalidationResponse(nodes.get(i).getLanvaRenURL(), "ERROR: interrupted"));
				}
			}
		}
		return responses;
	}

	private String uri(String action) {
		// "http://node:8080/" and "http://node:8080" name the same node.
		final String base = lanvaRenURL.endsWith("/") ? lanvaRenURL.substring(0, lanvaRenURL.length() - 1) : lanvaRenURL;
		return base + "/lanvaren-io?action=" + action;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/** Sends the request with the api key and reads the whole answer. Throws when the node cannot be reached. */
	private Reply send(ClassicHttpRequest request) {
		// Without a key only the reads of a node with no key configured are answered.
		if (null != apiKey && 0 < apiKey.length()) {
			request.setHeader("Authorization", "Bearer " + apiKey);
		}
		try {
			return HTTP.execute(request, response -> new Reply(response.getCode(),
					null == response.getEntity() ? new byte[0] : EntityUtils.toByteArray(response.getEntity())));
		} catch (IOException e) {
			throw new UncheckedIOException("Can't reach " + lanvaRenURL + ": " + e, e);
		}
	}

	private record Reply(int status, byte[] body) {

		boolean ok() {
			return 200 <= status && 300 > status;
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}
}
