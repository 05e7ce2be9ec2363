package org.lanvaren.resilience.fr;

import java.util.Set;

import org.lanvaren.core.FcHttpClient;
import org.lanvaren.core.WebResponse;

public interface FallbackResolver {
	
	public void init(FcHttpClient httpClient);
	
	/**
	 * Returns the fallback response for a URL and fallback type.
	 */
	public WebResponse getFallback(String url, String fallbackType);

	public Set<FallbackConfigEntry> getFallbackEntries();

}
