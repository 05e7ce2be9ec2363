/*
 * Read-only view of the current request for deciding plugins, built once per request and stored in
 * the RequestContext by of(). Each accessor reads one fact from the context or its servlet request
 * and turns any RuntimeException into null, so a plugin sees a missing fact rather than an error.
 * header() checks names with hidden() first, which keeps credential headers, cookies and the
 * X-LanvaRen-* family out of reach.
 */
package org.lanvaren.plugin.host;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import org.lanvaren.core.RequestContext;
import org.lanvaren.plugin.decide.RequestView;

/**
 * The request as a plugin may see it while deciding. Values come straight off Core's
 * RequestContext through one cached view per request.
 */
final class CoreRequestView implements RequestView {

    /**
     * Context key under which the per-request view is stored.
     */
    private static final String KEY = "pluginRequestView";

    private final RequestContext context;

    private CoreRequestView(final RequestContext context) {
        this.context = context;
    }

    /** One view per request, cached in the request context. */
    static CoreRequestView of(final RequestContext context) {
        final Object cached = context.get(KEY);

        // An object of another type under KEY is replaced by a fresh view instead of causing a
        // cast failure.
        if (cached instanceof CoreRequestView)
            return (CoreRequestView) cached;

        final CoreRequestView created = new CoreRequestView(context);
        context.put(KEY, created);

        return created;
    }

    /** Authorization, Proxy-Authorization, Cookie and the X-LanvaRen-* family are never shown. */
    static boolean hidden(final String name) {
        // A null name counts as hidden, so header(null) returns null without touching the request.
        if (null == name) return true;

        // Trimming and lower-casing first means ' Cookie ' or 'X-LANVAREN-Node' are matched as
        // well.
        final String lower = name.trim().toLowerCase(Locale.ROOT);

        return "authorization".equals(lower) ||
                "proxy-authorization".equals(lower) ||
                "cookie".equals(lower) ||
                lower.startsWith("x-lanvaren-");
    }

    @Override
    public String method() {
        final HttpServletRequest request = this.context.getRequest();
        // With no servlet request behind the context there is no method to report.
        if (null == request) return null;

        try {
            return request.getMethod();
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public String uri() {
        return safe(this.context::getRequestURI);
    }

    @Override
    public String query() {
        String q = safe(this.context::getRequestQueryString);

        // A leading '?' is removed and an empty result becomes null: '?a=1' gives 'a=1', and '?'
        // gives null.
        if (null != q && q.startsWith("?")) q = q.substring(1);

        return null == q || q.isEmpty() ? null : q;
    }

    @Override
    public String host() {
        return safe(this.context::getLanvaRenHost);
    }

    @Override
    public String header(final String name) {
        if (hidden(name)) return null;

        final HttpServletRequest request = this.context.getRequest();
        if (null == request) return null;

        try {
            return request.getHeader(name);
        } catch (RuntimeException e) {
            return null; // treated like a missing value
        }
    }

    @Override
    public Set<String> cookieNames() {
        final Set<String> names = safe(this.context::getCookieNames);

        // Gives an empty set when the context has no names, otherwise a read-only wrapper, so a
        // plugin cannot change the context's set through it.
        return null == names ? Set.of() : Collections.unmodifiableSet(names);
    }

    @Override
    public String clientAddress() {
        return safe(this.context::getResolvedClientIP);
    }

    @Override
    public String clientType() {
        return safe(this.context::getClientType);
    }

    @Override
    public String visitorType() {
        return safe(this.context::getVisitorType);
    }

    @Override
    public String requestType() {
        return safe(this.context::getRequestType);
    }

    private static <T> T safe(final Supplier<T> value) {
        try {
            return value.get();
        } catch (RuntimeException e) {
            return null; // an absent fact, not a broken plugin call
        }
    }
}
