package org.lanvaren.include.combine;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Lanvaren combine protocol: constants and pure helper methods shared by both ends
 * of a combined include request.
 * <p>
 * Combine parameters are prefixed with "fc-":
 * <p>
 * <code>
 * ?fc-combine=1&fc-parts=<count>&fc-part-0=...&fc-part-1=...
 * </code>
 * <p>
 * This class contains no servlet code (pure string work)
 * <p>
 * Also provides the {@code x-lanvaren-combine} header name
 * for the combined response, and the envelope content type.
 */
public final class CombineProtocol {

	/** Protocol version of the {@code fc-combine} request marker and the response envelope. */
	public static final int VERSION = 1;

	/** Prefix of the reserved request parameters (case-insensitive, see {@link #hasReservedParam(String)}). */
	public static final String PARAM_PREFIX = "fc-";

	/** Signals a combine request (the value is the protocol version). */
	public static final String PARAM_COMBINE = PARAM_PREFIX + "combine";
	/** Number of included requests to combine. */
	public static final String PARAM_PARTS = PARAM_PREFIX + "parts";
	/** Per-part query parameter prefix. One parameter per part, fc-part-0 ... fc-part-N-1. */
	public static final String PARAM_PART = PARAM_PREFIX + "part-";

	/** Response header advertising the combine protocol version. */
	public static final String HEADER_COMBINE = "x-lanvaren-combine";

	/** Envelope content type. */
	public static final String ENVELOPE_CONTENT_TYPE = "application/json;charset=UTF-8";

	private CombineProtocol() {
	}

	/**
	 * Builds the query string (with leading {@code ?}) of a combined request for the given parts, that is the 
	 * {@link CombineProtocol#PARAM_COMBINE} marker, the part count, and the encoded per-part query strings.
	 */
	public static String buildCombinedQuery(List<String> memberQueries) {
		// The capacity is only a size hint: 64 for the marker and count, plus about 32 per part.
		// The builder grows as needed.
		StringBuilder sb = new StringBuilder(64 + (memberQueries.size() * 32));
		// Example: for ["a=1", ""] the result is
		// "?fc-combine=1&fc-parts=2&fc-part-0=a%3D1&fc-part-1=".
		sb.append('?').append(PARAM_COMBINE).append('=').append(VERSION)
			.append('&').append(PARAM_PARTS).append('=').append(memberQueries.size());
		for (int idx = 0; idx < memberQueries.size(); idx++) {
			sb.append('&').append(PARAM_PART).append(idx)
				.append('=').append(encodePart(memberQueries.get(idx)));
		}
		return sb.toString();
	}

	/** UTF-8 encodes a single part query component (empty when the part has no query string). */
	public static String encodePart(String query) {
		if ((null == query) || query.isEmpty()) {
			return "";
		}
		try {
			// Encoding '&' and '=' keeps the whole part as one parameter value. Spaces become '+'.
			return URLEncoder.encode(query, StandardCharsets.UTF_8.name());
		}
		catch (UnsupportedEncodingException e) {
			// Looking up UTF-8 by name cannot fail on a Java platform, so this branch is not
			// expected to run.
			throw new IllegalStateException("UTF-8 is not optional", e);
		}
	}

	/**
	 * Decodes one part query parameter component (percent decoding + {@code +} for
	 * spaces). Inverse of {@link #encodePart(String)}.
	 */
	public static String decodePart(String encoded) {
		if ((null == encoded) || encoded.isEmpty()) {
			return "";
		}
		try {
			return URLDecoder.decode(encoded, StandardCharsets.UTF_8.name());
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("UTF-8 is not optional", e);
		}
	}

	/** Checks whether the included-request query string contains a parameter with the reserved {@link CombineProtocol#PARAM_PREFIX}. */
	public static boolean hasReservedParam(String query) {
		if ((null == query) || query.isEmpty()) {
			return false;
		}
		// Walks the '&'-separated pairs and tests only the name. For example, "a=1&FC-x=2"
		// matches, but "x=fc-1" does not.
		int scanIdx = 0;
		while (scanIdx <= query.length()) {
			int ampIdx = query.indexOf('&', scanIdx);
			int pairEnd = (-1 == ampIdx) ? query.length() : ampIdx;
			int eqIdx = query.indexOf('=', scanIdx);
			// The name ends at the first '=' inside the pair, otherwise at the pair end. An '='
			// found after the '&' belongs to a later pair.
			int nameEnd = ((-1 == eqIdx) || (eqIdx > pairEnd)) ? pairEnd : eqIdx;
			// The prefix must lie wholly inside the name, and the comparison ignores case.
			if ((nameEnd - scanIdx) >= PARAM_PREFIX.length()
					&& query.regionMatches(true, scanIdx, PARAM_PREFIX, 0, PARAM_PREFIX.length())) {
				return true;
			}
			if (-1 == ampIdx) {
				break;
			}
			scanIdx = ampIdx + 1;
		}
		return false;
	}

	/** Endpoint/path part of a normalized url (query string stripped). */
	public static String endpointOf(String url) {
		if (null == url) {
			return null;
		}
		int idx = url.indexOf('?');
		return (-1 == idx) ? url : url.substring(0, idx);
	}

	/** Server path part of a url (scheme, host and query string stripped). */
	public static String pathOf(String url) {
		String noQuery = endpointOf(url);
		if (null == noQuery) {
			return null;
		}
		int schemeIdx = noQuery.indexOf("//");
		if (-1 == schemeIdx) {
			return noQuery;
		}
		int slashIdx = noQuery.indexOf('/', schemeIdx + 2);
		return (-1 == slashIdx) ? "/" : noQuery.substring(slashIdx);
	}
	
	/** Query string part of a url (without the leading '?'), or empty when the url has none. */
	public static String queryOf(String url) {
		if (null == url) {
			return "";
		}
		int idx = url.indexOf('?');
		return (-1 == idx) ? "" : url.substring(idx + 1);
	}

	/** Key grouping includes of the same endpoint and combine group. */
	public static String groupKey(String url, String combineGroup) {
		// Example: ("/w?a=1", "g") gives "/w g". Urls that differ only in their query share a key.
		// A null group becomes the text "null".
		return endpointOf(url) + " " + combineGroup;
	}
}
