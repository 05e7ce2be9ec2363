/*
 * Contract for a pluggable include processor. It is configured from Properties through init and
 * asked through hasIncludes whether a response has includes for the given request flags.
 * processIncludes then returns a WebResponse, using the given URL prefix, headers, HTTP client and
 * request context. destroy releases its resources.
 */
package org.lanvaren.include;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.lanvaren.core.FcHttpClient;
import org.lanvaren.core.RequestContext;
import org.lanvaren.core.WebResponse;

/**
 * IncludeProcessor interface
 *
 */
public interface IncludeProcessor {
	
	public static final int MAX_RECURSION_LEVEL = 10;
	public static final int MAX_INCLUDE_LENGTH=500;
	
	/*
	 * configure
	 */
	public void init(Properties properties);
	
	/*
	 * release resources
	 */
	public void destroy();
	
	/*
	 * check whether response contains includes or not
	 */
	public boolean hasIncludes(WebResponse response, int requestFlags);
	
	/*
	 * process includes in content
	 */
	public WebResponse processIncludes(WebResponse response, String urlPrefix, Map<String, List<String>> headers, 
									FcHttpClient httpClient, RequestContext context, int requestFlags);

}
