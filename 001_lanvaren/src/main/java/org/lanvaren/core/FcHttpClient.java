package org.lanvaren.core;

import java.util.List;
import java.util.Map;

/**
 * Hides the underlying HTTP client used by LanvaRen.
 */
public interface FcHttpClient {

	/**
	 * Fetches the given URL; it may route internally based on the current request context.
	 */
	WebResponse fetch(String urlStr, Map<String, List<String>> requestHeaders, RequestContext context) throws LanvaRenException;

	/**
	 * Fetches over HTTP explicitly, even when {@link RequestContext#isFilterMode()} is true.
	 */
	WebResponse fetchOverHttp(String urlStr, Map<String, List<String>> requestHeaders, RequestContext context) throws LanvaRenException;

	/**
	 * Simple fetch without request headers or request context.
	 */
	WebResponse fetch(String urlStr) throws LanvaRenException;
}
