package org.lanvaren.reqlog;

import org.lanvaren.core.RequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The request log: one line per served request, through the slf4j logger {@code org.lanvaren.reqlog}.
 *
 * Line: client IP, method, URL, status, bytes, milliseconds, tag (how it was served, e.g. a cache
 * hit), visitor type. A value that is not known is written as {@code -}.
 */
public final class RequestLogger {

	private static final Logger logger = LoggerFactory.getLogger("org.lanvaren.reqlog");

	private RequestLogger() {
	}

	public static void logServedRequest(String url, String tag, int status, long millis, long bytes, RequestContext context) {
		if (!logger.isInfoEnabled()) {
			return;
		}
		final String ip = null == context ? null : context.getResolvedClientIP();
		final String method = null == context || null == context.getRequest() ? null : context.getRequest().getMethod();
		final String visitorType = null == context ? null : context.getVisitorType();
		logger.info("{} {} {} {} {} {}ms {} {}", dash(ip), dash(method), dash(url), status, bytes, millis, dash(tag), dash(visitorType));
	}

	private static String dash(String value) {
		return null == value || value.isEmpty() ? "-" : value;
	}
}
