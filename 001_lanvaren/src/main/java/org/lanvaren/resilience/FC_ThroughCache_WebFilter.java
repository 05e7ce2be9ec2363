package org.lanvaren.resilience;

import jakarta.servlet.http.HttpServletRequest;

import org.lanvaren.core.LanvaRenException;
import org.lanvaren.core.RequestContext;
import org.lanvaren.core.WebResponse;
import org.lanvaren.wrapper.LanvaRenHttpResponseWrapperImpl;

/**
 * Filter mode's origin as a guarded command: runs the request's filter chain into a capturing
 * response and returns what the web app wrote. Its key is {@link FcCommandKeys#WEB_FILTER}, SEMAPHORE
 * by default: the chain runs on the container's thread, which the request belongs to.
 */
public class FC_ThroughCache_WebFilter extends FcCommand<WebResponse> {

    private final RequestContext context;

    public FC_ThroughCache_WebFilter(RequestContext context) {
        super(Setter.withGroupKey(FC_ThroughCache_HttpClient.GROUP_KEY)
                .andCommandKey(FcCommandKeys.WEB_FILTER)
                .andThreadPoolKey(FcCommandKeys.ORIGIN_POOL));
        this.context = context;
    }

    @Override
    protected WebResponse run() throws Exception {
        HttpServletRequest request = context.getRequest();
        LanvaRenHttpResponseWrapperImpl wrapper = new LanvaRenHttpResponseWrapperImpl(context.getResponse());
        context.getFilterChain().doFilter(request, wrapper);
        // As over HTTP, an error of the web app counts as an origin failure.
        if (wrapper.getStatus() >= 500) {
            throw new LanvaRenException("Web app answered " + wrapper.getStatus() + " for " + path(request), wrapper.getStatus());
        }
        // Any other error the web app sent is the container's to render, with its error page.
        if (wrapper.isErrorSent()) {
            context.getResponse().sendError(wrapper.getStatus(), wrapper.getErrorMessage());
        }
        WebResponse webResponse = new WebResponse(request.getRequestURL() + query(request), wrapper.getContentBytes());
        webResponse.setStatusCode(wrapper.getStatus());
        webResponse.setHeaders(wrapper.getCapturedHeaders());
        return webResponse;
    }

    @Override
    protected WebResponse getFallback() {
        WebResponse fallback = FC_ThroughCache_HttpClient.fallback(context, path(context.getRequest()), this);
        return null != fallback ? fallback : super.getFallback();
    }

    @Override
    protected RequestContext eventContext() {
        return context;
    }

    private static String path(HttpServletRequest request) {
        return request.getRequestURI() + query(request);
    }

    private static String query(HttpServletRequest request) {
        return null == request.getQueryString() ? "" : "?" + request.getQueryString();
    }
}
