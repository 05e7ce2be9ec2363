/*
 * Checks that LanvaRenHttpResponseWrapperImpl keeps status, headers, body and redirects to itself.
 * It wraps a proxy response that answers getCharacterEncoding and fails the test on any other
 * call.
 */
package org.lanvaren.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.List;

import jakarta.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class LanvaRenHttpResponseWrapperImplTest {

	// Any call that reaches the wrapped response fails the test: what is captured must not leak to the client.
	// Only the container's default encoding is read from it.
	private static final HttpServletResponse CLIENT = (HttpServletResponse) Proxy.newProxyInstance(
			HttpServletResponse.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
			(proxy, method, args) -> {
				if ("getCharacterEncoding".equals(method.getName())) {
					return "ISO-8859-1";
				}
				throw new AssertionError("reached the client response: " + method.getName());
			});

	@Test
	void capturesStatusHeadersAndBodyWithoutTouchingTheClientResponse() throws Exception {
		LanvaRenHttpResponseWrapperImpl wrapper = new LanvaRenHttpResponseWrapperImpl(CLIENT);

		wrapper.setContentType("text/html;charset=UTF-8");
		wrapper.getWriter().print("dropped");
		// resetBuffer discards "dropped", so only the second print is captured.
		wrapper.resetBuffer();
		wrapper.getWriter().print("h\u00e9llo");
		wrapper.setStatus(404);
		wrapper.addHeader("x-tag", "a");
		wrapper.addHeader("X-Tag", "b");
		wrapper.setContentLength(3);
		wrapper.flushBuffer();

		assertEquals(404, wrapper.getStatus());
		assertEquals("h\u00e9llo", wrapper.getContentString());
		assertEquals(6, wrapper.getContentBytes().length);
		assertEquals(List.of("a", "b"), wrapper.getCapturedHeaders().get("x-tag"));
		// Names keep the first-seen case and insertion order, X-Tag joins x-tag, and neither the
		// status nor the content length appears among the captured headers.
		assertEquals(List.of("Content-Type", "x-tag"), List.copyOf(wrapper.getCapturedHeaders().keySet()));
	}

	@Test
	void aRedirectBecomesA302WithItsLocation() throws Exception {
		LanvaRenHttpResponseWrapperImpl wrapper = new LanvaRenHttpResponseWrapperImpl(CLIENT);

		// The redirect is recorded as status 302 with a Location header instead of reaching the
		// client response.
		wrapper.sendRedirect("/login");

		assertEquals(302, wrapper.getStatus());
		assertEquals("/login", wrapper.getHeader("Location"));
	}
}
