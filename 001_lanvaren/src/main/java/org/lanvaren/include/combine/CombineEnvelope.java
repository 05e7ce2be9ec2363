/*
 * Holds the protocol version and the ordered parts of a combined response, and maps them to and
 * from JSON through Jackson's bean properties v and parts. Unknown JSON fields are ignored when
 * reading.
 */
package org.lanvaren.include.combine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lanvaren JSON envelope for combined (batch) responses.
 * <p>
 * List of parts, one per combined request, serialized as JSON.
 * <pre>
 * {
 *   "v": 1,
 *   "parts": [CombinePart]
 * }
 * </pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CombineEnvelope {

	/**
	 * A single mapper is shared by every instance and thread. Jackson mappers can be used
	 * concurrently once configured, and this one is never reconfigured.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Defaults to the current protocol version. fromJson overwrites it only when the JSON contains
	 * v.
	 */
	private int v = CombineProtocol.VERSION;
	private List<CombinePart> parts = new ArrayList<>();

	public CombineEnvelope() {
	}

	public int getV() {
		return v;
	}

	public void setV(int v) {
		this.v = v;
	}

	public List<CombinePart> getParts() {
		return parts;
	}

	public void setParts(List<CombinePart> parts) {
		this.parts = parts;
	}

	public CombineEnvelope add(CombinePart part) {
		this.parts.add(part);
		return this;
	}

	public String toJson() throws IOException {
		return MAPPER.writeValueAsString(this);
	}

	public static CombineEnvelope fromJson(byte[] json) throws IOException {
		return MAPPER.readValue(json, CombineEnvelope.class);
	}

	public static CombineEnvelope fromJson(String json) throws IOException {
		return MAPPER.readValue(json, CombineEnvelope.class);
	}
}
