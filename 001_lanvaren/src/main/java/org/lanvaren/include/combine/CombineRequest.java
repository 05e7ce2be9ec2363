package org.lanvaren.include.combine;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Servlet helper for combined include requests: detects the {@code fc-combine} marker
 * on an incoming request and decodes the {@code fc-part-N} parameters back into
 * per-part query strings and parameter maps.
 * <p>
 * Encoding of the combined request is fixed (see {@link CombineProtocol#buildCombinedQuery(List)}).
 */
public final class CombineRequest {

	private CombineRequest() {
	}

	/** True when request has the combine parameter. */
	public static boolean isCombined(HttpServletRequest request) {
		// Presence alone marks the request as combined, even with an empty value. version() reads
		// the number.
		return null != request.getParameter(CombineProtocol.PARAM_COMBINE);
	}

	/**
	 * Protocol version of the combine marker request parameter.
	 * @return the version, or -1 if the request is not combined or the marker does not parse
	 */
	public static int version(HttpServletRequest request) {
		return intParam(request, CombineProtocol.PARAM_COMBINE, -1);
	}

	/**
	 * Per-part query strings of the included requests.
	 * <p>
	 * Order follows the part indexes (fc-part-0, fc-part-1, ...). A missing part
	 * yields an empty string. No validation of the part contents is done.
	 *
	 * @return the part query strings or null when the request is not a combined request
	 *         or the part count is missing or invalid
	 */
	public static List<String> parseQueries(HttpServletRequest request) {
		if (!isCombined(request)) {
			return null;
		}
		int count = intParam(request, CombineProtocol.PARAM_PARTS, -1);
		// Rejects a negative or unparsable count. Each part needs its own fc-part-N, so the count
		// cannot exceed the number of distinct parameters. This also bounds the list allocation
		// below.
		if ((0 > count) || (count > request.getParameterMap().size())) {
			return null;
		}
		List<String> queries = new ArrayList<>(count);
		for (int idx = 0; idx < count; idx++) {
			// The servlet container has already decoded the outer encoding, so q is the part's own
			// query string as it was before encodePart.
			String q = request.getParameter(CombineProtocol.PARAM_PART + idx);
			// A missing part keeps its slot, so list index N stays aligned with fc-part-N.
			queries.add((null == q) ? "" : q);
		}
		return queries;
	}

	/**
	 * Per-part parameter maps, same order as {@link #parseQueries}.
	 * <p>
	 * Each part is parsed from its query string into name to values. Duplicate names
	 * get multiple values; keys and values are decoded.
	 *
	 * @return the part parameter maps or null when the request is not a combined request
	 *         or the part count is missing or invalid
	 */
	public static List<Map<String, String[]>> parseParameters(HttpServletRequest request) {
		List<String> queries = parseQueries(request);
		if (null == queries) {
			return null;
		}
		List<Map<String, String[]>> parsed = new ArrayList<>(queries.size());
		for (String query : queries) {
			parsed.add(parseQueryString(query));
		}
		return parsed;
	}

	/**
	 * Parses the query string of a part to a map of name to values.
	 * <p>
	 * A single entry per distinct name; duplicate names accumulate all values
	 * in order of appearance. Keys and values are decoded.
	 *
	 * @param query the part query string without leading '?' (null or empty yields
	 *              an empty map)
	 * @return the parsed parameters in order of appearance
	 */
	public static Map<String, String[]> parseQueryString(String query) {
		Map<String, String[]> params = new LinkedHashMap<>();
		if ((null == query) || query.isEmpty()) {
			return params;
		}
		// split drops trailing empty pieces. Empty pieces in the middle, as in "a=1&&b=2", are
		// skipped below.
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eqIdx = pair.indexOf('=');
			// Only the first '=' splits the pair. "a=b=c" gives a=["b=c"], and a bare "flag" gives
			// flag=[""].
			String name = (-1 == eqIdx) ? pair : pair.substring(0, eqIdx);
			String value = (-1 == eqIdx) ? "" : pair.substring(eqIdx + 1);
			// Decoding happens after splitting, so %26 and %3D stay inside names and values.
			name = CombineProtocol.decodePart(name);
			value = CombineProtocol.decodePart(value);
			String[] existing = params.get(name);
			if (null == existing) {
				params.put(name, new String[] {value});
			}
			else {
				// Grows by one per duplicate, keeping the order of appearance. For example,
				// "a=1&a=2" gives a=["1","2"].
				String[] grown = new String[existing.length + 1];
				System.arraycopy(existing, 0, grown, 0, existing.length);
				grown[existing.length] = value;
				params.put(name, grown);
			}
		}
		return params;
	}

	//------------------------------------------------------------------

	/**
	 * First value of a parsed part parameter.
	 *
	 * @return the value or null when the parameter is absent
	 */
	public static String param(Map<String, String[]> part, String name) {
		String[] values = part.get(name);
		// A name that is present with an empty array also gives null.
		return ((null == values) || (0 == values.length)) ? null : values[0];
	}

	/**
	 * Query string of a part: the parameters with names and values percent encoded
	 * and {@code &} separated.
	 */
	public static String queryOf(Map<String, String[]> part) {
		StringBuilder sb = new StringBuilder(64);
		for (Map.Entry<String, String[]> entry : part.entrySet()) {
			for (String value : entry.getValue()) {
				if (0 < sb.length()) {
					sb.append('&');
				}
				// Every value is written as name=value, so a bare "flag" comes back as "flag=".
				// The encoding matches decodePart, so parseQueryString rebuilds the same map.
				sb.append(CombineProtocol.encodePart(entry.getKey()))
					.append('=').append(CombineProtocol.encodePart(value));
			}
		}
		return sb.toString();
	}

	/** Shared empty part for parts without parameters. */
	public static Map<String, String[]> emptyPart() {
		// The returned map is immutable, so callers must not put entries into it.
		return Collections.emptyMap();
	}
	
	//------------------------------------------------------------------
		  
	private static int intParam(HttpServletRequest request, String name, int defaultValue) {
		String raw = request.getParameter(name);
		if (null == raw) {
			return defaultValue;
		}
		try {
			// Surrounding whitespace is tolerated. Any other non-integer text gives the default.
			return Integer.parseInt(raw.trim());
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}

}
