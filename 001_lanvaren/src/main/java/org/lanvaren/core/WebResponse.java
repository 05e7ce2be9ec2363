package org.lanvaren.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A response as the cache holds it: URL, body, status, headers, and per visitor type the time it
 * expires. Serializable, since it is stored on disk and copied between nodes.
 */
public class WebResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	/** What a serialized entry may hold: this package's types and the JDK's, nothing else. */
	private static final ObjectInputFilter ENTRY_FILTER = ObjectInputFilter.Config.createFilter("org.lanvaren.core.*;java.**;!*");

	private final String url;
	private final byte[] body;
	private int statusCode = 200;
	private Map<String, List<String>> headers = new LinkedHashMap<>();

	/** Visitor type (or client type) to the absolute expiry in epoch millis, see VisitorTypes.ttl. */
	private final Map<String, Long> expireTimeMap = new ConcurrentHashMap<>();

	/** Reads one serialized entry (as copied between nodes) from the stream, and closes it. */
	public static WebResponse read(InputStream stream) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(stream)) {
			in.setObjectInputFilter(ENTRY_FILTER);
			return (WebResponse) in.readObject();
		}
	}

	public WebResponse(String url, byte[] body) {
		this.url = url;
		this.body = body;
	}

	public String getUrl() {
		return url;
	}

	public byte[] getBody() {
		return body;
	}

	/** The body length in bytes; negative when unknown (no body). */
	public long getContentLength() {
		return null == body ? -1L : body.length;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
	}

	/** Mutable: the engine puts each visitor type's expiry here. */
	public Map<String, Long> getExpireTimeMap() {
		return expireTimeMap;
	}
}
