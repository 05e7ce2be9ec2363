package org.lanvaren.include.combine;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Server-side builder for a combined (batch) response:
 * collects the response of each included request and writes {@link CombineEnvelope} JSON. 
 * The {@code q} of a part is the query string of the included request (without '?'), echoed in the part.
 * The envelope is written with the {@code x-lanvaren-combine} header and a Content-Length.
 */
public class CombineResponse {

	/**
	 * Parts are serialized in the order they were added.
	 */
	private final CombineEnvelope envelope = new CombineEnvelope();

	/** Appends a HTTP 200 OK part without an echoed request query. */
	public CombineResponse add(String body) {
		return add(null, 200, null, body);
	}

	/** Appends a HTTP 200 OK part of the included request with the given response headers. */
	public CombineResponse add(String q, String body, Map<String, List<String>> headers) {
		return add(q, 200, headers, body);
	}

	/**
	 * Appends a part for the included request. Body can be null when there is no body. 
	 * Use {@link #addError(String, int)} for error parts.
	 */
	public CombineResponse add(String q, int status, Map<String, List<String>> headers, String body) {
		envelope.add(new CombinePart(q, status, headers, body));
		return this;
	}

	/**
	 * Appends a part which is a rendered (HTML) component with the given
	 * (optional, can be null) component cache headers.
	 *
	 * @param q           the included request query string echoed in the part
	 * @param body        the HTML render to embed
	 * @param maxAge      the component maxage or null
	 * @param tags        the component tags or null
	 */
	public CombineResponse addComponent(String q, String body, String maxAge, String tags) {
		Map<String, List<String>> headers = new LinkedHashMap<>();
		// Content-Type is always present. The maxage and tags headers appear only when given and
		// never carry null values.
		headers.put("Content-Type", Arrays.asList("text/html;charset=UTF-8"));
		if (null != maxAge) {
			headers.put("x-lanvaren-component-maxage", Arrays.asList(maxAge));
		}
		if (null != tags) {
			headers.put("x-lanvaren-component-tags", Arrays.asList(tags));
		}
		return add(q, 200, headers, body);
	}

	/** Appends a part for a failed request. */
	public CombineResponse addError(String q, int status) {
		// Error parts carry only the status, with no headers and no body.
		return add(q, status, null, null);
	}

	/** Count of parts added. */
	public int size() {
		return envelope.getParts().size();
	}

	/** The response envelope. */
	public CombineEnvelope getEnvelope() {
		return envelope;
	}

	/** Serializes the response envelope. */
	public String toJson() throws IOException {
		return envelope.toJson();
	}

	/**
	 * Writes the combined response: JSON envelope with protocol header, 
	 * content type and Content-Length.
	 */
	public void writeTo(HttpServletResponse response) throws IOException {
		// Converting to bytes first makes Content-Length count UTF-8 bytes rather than characters.
		// For example, "é" is 2 bytes.
		byte[] json = toJson().getBytes(StandardCharsets.UTF_8);
		response.setContentType(CombineProtocol.ENVELOPE_CONTENT_TYPE);
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());
		// Headers and length must be set before the body is written, because writing can commit
		// the response.
		response.setHeader(CombineProtocol.HEADER_COMBINE, Integer.toString(CombineProtocol.VERSION));
		response.setContentLength(json.length);
		response.getOutputStream().write(json);
	}
}
