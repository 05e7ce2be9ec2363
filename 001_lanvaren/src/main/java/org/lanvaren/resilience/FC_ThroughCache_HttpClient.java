package org.lanvaren.resilience;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.lanvaren.core.FCUtils;
import org.lanvaren.core.LanvaRenException;
import org.lanvaren.core.RequestContext;
import org.lanvaren.core.WebResponse;
import org.lanvaren.plugin.host.CoreEvents;
import org.lanvaren.resilience.fr.FallbackResolver;
import org.lanvaren.resilience.fr.FallbackResolverFactory;

/**
 * Fetches a URL from the origin over HTTP as a guarded command; when the origin fails, serves the
 * fallback page that fallbacks.conf gives for the URL.
 */
public class FC_ThroughCache_HttpClient extends FcCommand<WebResponse> {

    static final String GROUP_KEY = "Origin";

    /** Not forwarded to the origin: hop-by-hop headers, and the length, which the client sets itself. */
    private static final Set<String> SKIPPED_HEADERS = Set.of("connection", "keep-alive", "proxy-authenticate",
            "proxy-authorization", "te", "trailer", "transfer-encoding", "upgrade", "content-length");

    private final String url;
    private final Map<String, List<String>> headers;
    private final HttpClient client;
    private final RequestContext context;

    public FC_ThroughCache_HttpClient(String url, Map<String, List<String>> headers, HttpClient client,
            RequestContext context) {
        super(Setter.withGroupKey(GROUP_KEY).andCommandKey(commandKey(context))
                .andThreadPoolKey(FcCommandKeys.ORIGIN_POOL));
        this.url = url;
        this.headers = headers;
        this.client = client;
        this.context = context;
    }

    /**
     * A GET, whose answer is what gets cached (the container leaves the body out when it answers a
     * HEAD); a page request of another method goes on with its method and body.
     */
    @Override
    protected WebResponse run() throws Exception {
        HttpServletRequest incoming = null == context ? null : context.getRequest();
        boolean forward = null != incoming && RequestContext.REQUEST_TYPE_TOPLEVEL.equals(context.getRequestType())
                && !"GET".equals(incoming.getMethod()) && !"HEAD".equals(incoming.getMethod());
        ClassicHttpRequest request = forward ? new BasicClassicHttpRequest(incoming.getMethod(), FCUtils.buildRequestURI(url))
                : new HttpGet(FCUtils.buildRequestURI(url));
        byte[] sent = forward ? incoming.getInputStream().readAllBytes() : new byte[0];
        // Only a body that holds bytes is sent: the client refuses an OPTIONS with an untyped one.
        if (0 < sent.length) {
            request.setEntity(new ByteArrayEntity(sent, null));
        }
        if (null != headers) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (null == header.getKey() || null == header.getValue()
                        || SKIPPED_HEADERS.contains(header.getKey().toLowerCase(Locale.ROOT))) {
                    continue;
                }
                for (String value : header.getValue()) {
                    request.addHeader(header.getKey(), value);
                }
            }
        }
        try (ClassicHttpResponse response = client.executeOpen(FCUtils.getHttpHost(new URL(url)), request, null)) {
            byte[] body = null == response.getEntity() ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            // An origin error counts as a failure: it feeds the circuit breaker and brings the fallback.
            if (response.getCode() >= 500) {
                throw new LanvaRenException("Origin answered " + response.getCode() + " for " + url, response.getCode());
            }
            WebResponse webResponse = new WebResponse(url, body);
            webResponse.setStatusCode(response.getCode());
            webResponse.setHeaders(FCUtils.revertHeaders(response.getHeaders()));
            return webResponse;
        }
    }

    @Override
    protected WebResponse getFallback() {
        WebResponse fallback = fallback(context, pathOf(url), this);
        // Without a page the default throws, and execute() reports the failure.
        return null != fallback ? fallback : super.getFallback();
    }

    @Override
    protected RequestContext eventContext() {
        return context;
    }

    /** Warm fetches, include fetches and page misses count (and trip) apart. */
    static String commandKey(RequestContext context) {
        if (null != context && null != context.getWarmRequest()) {
            return FcCommandKeys.WARM_REQUEST;
        }
        if (null != context && null != context.getRequestType() && context.getRequestType().startsWith("include")) {
            return FcCommandKeys.INCLUDE_REQUEST;
        }
        return FcCommandKeys.CACHE_MISS;
    }

    /**
     * The fallback page for a path (with its query) or null; a served page is marked on the request
     * with the failure that led to it.
     */
    static WebResponse fallback(RequestContext context, String path, FcCommand<WebResponse> command) {
        FallbackResolver resolver = FallbackResolverFactory.getFallbackResolver();
        if (null == resolver) {
            return null;
        }
        // execute() records the failure kind just before it asks for the fallback.
        List<FcEventType> events = command.getExecutionEvents();
        String reason = events.isEmpty() ? null : CoreEvents.failureName(events.get(events.size() - 1));
        WebResponse fallback = resolver.getFallback(path, reason);
        if (null != fallback && null != context) {
            context.setFallbackUsed(true);
            context.setFallbackReason(reason);
        }
        return fallback;
    }

    /** Path and query of an absolute URL. */
    static String pathOf(String url) {
        int scheme = url.indexOf("://");
        int path = -1 == scheme ? 0 : url.indexOf('/', scheme + 3);
        return -1 == path ? "/" : url.substring(path);
    }
}
