/*
 * Adapts an Apache HttpClient 5 instance to the fetch operations LanvaRen uses. The context-aware
 * fetch takes the web-filter path when the request context is in filter mode. Otherwise it passes
 * the headers and context to FCUtils.addPublicForwardedHeaders and then executes through the HTTP
 * client wrapper. fetchOverHttp always takes that HTTP path. The plain fetch performs a direct GET
 * and buffers the whole body into a WebResponse with status and headers.
 */
package org.lanvaren.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.lanvaren.resilience.FC_ThroughCache_HttpClient;
import org.lanvaren.resilience.FC_ThroughCache_WebFilter;

/**
 * HttpClient 5 implementation of {@link FcHttpClient}.
 */
public class ApacheFcHttpClient implements FcHttpClient {

	private static final int READ_BUFFER_SIZE = 8 * 1024;

	private final HttpClient client;

	public ApacheFcHttpClient(HttpClient client) {
		this.client = client;
	}

	/**
	 * Unwraps the underlying Apache HttpClient 5 instance for code paths that need direct access.
	 */
	public HttpClient getApacheClient() {
		return client;
	}

	@Override
	public WebResponse fetch(String urlStr, Map<String, List<String>> requestHeaders, RequestContext context) throws LanvaRenException {
		// In filter mode urlStr and requestHeaders are not used at all; only the context drives
		// the filter path.
		if (context.isFilterMode()) {
			return new FC_ThroughCache_WebFilter(context).execute();
		}
		FCUtils.addPublicForwardedHeaders(requestHeaders, context);
		return new FC_ThroughCache_HttpClient(urlStr, requestHeaders, client, context).execute();
	}

	@Override
	public WebResponse fetchOverHttp(String urlStr, Map<String, List<String>> requestHeaders, RequestContext context) throws LanvaRenException {
		// Same as the non-filter branch of fetch, whatever the filter mode says.
		FCUtils.addPublicForwardedHeaders(requestHeaders, context);
		return new FC_ThroughCache_HttpClient(urlStr, requestHeaders, client, context).execute();
	}

	@Override
	public WebResponse fetch(String urlStr) throws LanvaRenException {
		final HttpGet httpRequest = new HttpGet(FCUtils.buildRequestURI(urlStr));
		try {
			final HttpHost httpHost = FCUtils.getHttpHost(new URL(urlStr));

			// Try-with-resources closes the response only after the body has been fully read into
			// memory, so the returned WebResponse holds no open stream.
			try (ClassicHttpResponse response = client.executeOpen(httpHost, httpRequest, null)) {
				final WebResponse webResponse = new WebResponse(urlStr, readBody(response.getEntity()));
				webResponse.setStatusCode(response.getCode());
				webResponse.setHeaders(FCUtils.revertHeaders(response.getHeaders()));
				return webResponse;
			}
		} catch (IOException e) {
			// A malformed URL is also an IOException, so it surfaces as LanvaRenException too.
			throw new LanvaRenException("Can't fetch " + urlStr, e);
		}
	}

	/**
	 * Reads the entity in 8 KiB chunks until end of stream; a missing entity yields an empty array
	 * rather than null.
	 */
	private static byte[] readBody(HttpEntity entity) throws IOException {
		if (null == entity) {
			return new byte[0];
		}
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (InputStream is = entity.getContent()) {
			byte[] buffer = new byte[READ_BUFFER_SIZE];
			int bytesRead;
			while (-1 != (bytesRead = is.read(buffer))) {
				baos.write(buffer, 0, bytesRead);
			}
		}
		return baos.toByteArray();
	}
}
