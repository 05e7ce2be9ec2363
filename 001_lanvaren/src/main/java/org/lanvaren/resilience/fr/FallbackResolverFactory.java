package org.lanvaren.resilience.fr;

import org.lanvaren.core.FcHttpClient;

/**
 * Holds the node's fallback resolver, built from conf/fallbacks.conf.
 */
public class FallbackResolverFactory {

	private static volatile FallbackResolver fallbackResolver = null;

	private FallbackResolverFactory() {
	}

	/**
	 * Reads fallbacks.conf and loads its pages; called again on a reload. The client fetches the init urls.
	 */
	public static synchronized void init(FcHttpClient httpClient) {
		FallbackResolver resolver = new DefaultFallbackResolver();
		resolver.init(httpClient);
		fallbackResolver = resolver;
	}

	public static synchronized void destroy() {
		fallbackResolver = null;
	}

	/** The resolver; null before init and after destroy. */
	public static FallbackResolver getFallbackResolver() {
		return fallbackResolver;
	}
}
