package org.lanvaren.resilience;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;

import jakarta.servlet.FilterChain;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.lanvaren.core.RequestContext;
import org.lanvaren.core.WebResponse;

class FC_ThroughCache_WebFilterTest {

	@Test
	void returnsWhatTheWebAppWroteThroughTheFilterChain() {
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> switch (method.getName()) {
					case "getRequestURL" -> new StringBuffer("http://app.test/shop");
					case "getRequestURI" -> "/shop";
					case "getQueryString" -> "id=1";
					default -> null;
				});
		// the client response must see nothing but the read of its default encoding: the engine sends what was captured
		HttpServletResponse client = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
					if ("getCharacterEncoding".equals(method.getName())) {
						return "ISO-8859-1";
					}
					throw new AssertionError("reached the client response: " + method.getName());
				});
		FilterChain app = (req, res) -> {
			((HttpServletResponse) res).setHeader("X-App", "1");
			res.getOutputStream().write("app page".getBytes(StandardCharsets.UTF_8));
		};
		RequestContext context = new RequestContext() {
			@Override
			public HttpServletRequest getRequest() {
				return request;
			}

			@Override
			public HttpServletResponse getResponse() {
				return client;
			}

			@Override
			public FilterChain getFilterChain() {
				return app;
			}
		};

		WebResponse response = new FC_ThroughCache_WebFilter(context).execute();

		assertEquals(200, response.getStatusCode());
		assertEquals("http://app.test/shop?id=1", response.getUrl());
		assertEquals("app page", new String(response.getBody(), StandardCharsets.UTF_8));
		assertEquals(List.of("1"), response.getHeaders().get("X-App"));
	}
}
