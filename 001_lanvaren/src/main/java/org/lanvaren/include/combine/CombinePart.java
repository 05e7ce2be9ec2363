package org.lanvaren.include.combine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/**
 * One part of a {@link CombineEnvelope}: the echoed query of the included request (without '?'),
 * its status, response headers and body. Headers and body are left out of the JSON when null,
 * as on an error part.
 * <pre>
 * { "q": "a=1", "status": 200, "headers": { "Content-Type": ["text/html"] }, "body": "..." }
 * </pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CombinePart {

	private String q;
	private int status;
	private Map<String, List<String>> headers;
	private String body;

	/** For Jackson. */
	public CombinePart() {
	}

	public CombinePart(String q, int status, Map<String, List<String>> headers, String body) {
		this.q = q;
		this.status = status;
		this.headers = headers;
		this.body = body;
	}

	public String getQ() {
		return q;
	}

	public void setQ(String q) {
		this.q = q;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
