package org.lanvaren.resilience.fr;

import java.util.Set;

import org.lanvaren.core.FcHttpClient;
import org.lanvaren.core.WebResponse;

public interface FallbackResolver {
	
	public void init(FcHttpClient httpClient);
	
	/**
	 * Returns the fallback response for a URL pattern and fallback type.
	 */
	public WebResponse getFallback(String urlPattern, String fallbackType);

	public Set<FallbackConfigEntry> getFallbackEntries();

}
