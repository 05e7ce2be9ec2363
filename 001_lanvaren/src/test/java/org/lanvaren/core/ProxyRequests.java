/*
 * Builds a fake HttpServletRequest as a dynamic proxy, for tests that need only a client address,
 * some headers and cookies.
 */
package org.lanvaren.core;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

/** A servlet request from a client address with the given headers and cookies, for tests. */
final class ProxyRequests {

	private ProxyRequests() {
	}

	static HttpServletRequest request(String remoteAddr, Map<String, String> headers, Cookie... cookies) {
		// Any method not named below answers null; the scheme, server, port, URI and method are
		// fixed.
		return (HttpServletRequest) Proxy.newProxyInstance(ProxyRequests.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> switch (method.getName()) {
					case "getRemoteAddr" -> remoteAddr;
					// Lookup is by exact map key, so header names are case-sensitive here.
					case "getHeader" -> headers.get(args[0]);
					case "getHeaders" -> Collections.enumeration(null == headers.get(args[0])
							? Collections.<String>emptyList() : Collections.singletonList(headers.get(args[0])));
					case "getHeaderNames" -> Collections.enumeration(headers.keySet());
					// No cookies gives null, as the servlet API does for a request without any.
					case "getCookies" -> 0 == cookies.length ? null : cookies;
					case "getScheme" -> "http";
					case "getServerName" -> "node.test";
					case "getServerPort" -> 8080;
					case "getRequestURI" -> "/page";
					case "getMethod" -> "GET";
					default -> null;
				});
	}
}
