package org.lanvaren.plugin.host;

import jakarta.servlet.http.HttpServletRequest;

import org.lanvaren.plugin.serve.PluginRequest;

/**
 * The request a plugin's HTTP handler works against, built per call.
 */
final class CorePluginRequest implements PluginRequest {

    /**
     * Raised from {@link #body()} reads rather than handing back a short body, so a
     * plugin can tell a whole body from a truncated one.
     */
    static final class BodyTooLarge extends java.io.IOException {
        private static final long serialVersionUID = 1L;
        BodyTooLarge(long limit) { super("the request body is over " + limit + " bytes"); }
    }

    private final org.lanvaren.core.RequestContext context;
    private final String pluginId;
    private final String path;
    private final java.util.Set<String> cookies;
    private final long maxBody;

    /**
     * Filled lazily on first use and not synchronised; the instance is built per call.
     */
    private java.io.InputStream body;
    private java.util.Map<String, java.util.List<String>> query;
    private java.util.Map<String, java.util.List<String>> form;

    CorePluginRequest(org.lanvaren.core.RequestContext context, String pluginId, String path,
                      java.util.Set<String> cookies, long maxBody) {
        this.context = context;
        this.pluginId = pluginId;
        this.path = path;
        this.cookies = cookies;
        this.maxBody = maxBody;
    }

    /** The context this request stands behind. */
    org.lanvaren.core.RequestContext context() { return context; }

    /** The plugin this request was built for - the evidence signer checks it against its manifest. */
    String pluginId() { return pluginId; }

    private HttpServletRequest servlet() {
        return context.getRequest();
    }

    /**
     * Headers a plugin never sees: Authorization, Proxy-Authorization, Cookie and
     * internal X-LanvaRen-* values.
     */
    static boolean hidden(String name) {
        // Case-insensitive: any name starting with x-lanvaren-, in any case, is hidden.
        String n = name.toLowerCase(java.util.Locale.ROOT);
        return "authorization".equals(n)
                || "proxy-authorization".equals(n)
                || "cookie".equals(n)
                || n.startsWith("x-lanvaren-");
    }

    @Override
    public String method() {
        // Without a servlet request, the method reads as GET.
        return null == servlet() ? "GET" : servlet().getMethod();
    }

    @Override
    public String path() {
        return path;
    }

    @Override
    public String queryString() {
        String qs = context.getRequestQueryString();
        if (null == qs) return "";
        // One leading "?" is stripped; a null query string reads as "".
        return qs.startsWith("?") ? qs.substring(1) : qs;
    }

    @Override
    public java.util.Map<String, java.util.List<String>> queryParameters() {
        if (null == query) {
            query = java.util.Collections.unmodifiableMap(parse(queryString()));
        }
        return query;
    }

    @Override
    public java.util.Map<String, java.util.List<String>> formParameters() throws java.io.IOException {
        // Cached after the first call, including the empty map for other content types, so the
        // body is parsed at most once.
        if (null != form) return form;
        String ct = header("Content-Type");
        // A prefix match, so "application/x-www-form-urlencoded; charset=UTF-8" qualifies. The
        // body is always decoded as UTF-8, whatever charset is declared.
        if (null == ct || !ct.toLowerCase(java.util.Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
            form = java.util.Map.of();
            return form;
        }
        // read through the capped body
        java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
        // This drains the shared body stream, so a later body() read gets nothing. BodyTooLarge
        // propagates to the plugin.
        body().transferTo(raw);
        form = java.util.Collections.unmodifiableMap(
                parse(raw.toString(java.nio.charset.StandardCharsets.UTF_8)));
        return form;
    }

    @Override
    public java.io.InputStream body() throws java.io.IOException {
        // capped at maxBody
        if (null == body) {
            // The same stream is returned on every call, and reading it consumes it.
            body = null == servlet() ? java.io.InputStream.nullInputStream()
                    // counts every byte read, not what getContentLength() promised
                    : new Bounded(servlet().getInputStream(), maxBody);
        }
        return body;
    }

    @Override
    public String header(String name) {
        // A hidden header reads as absent, just like a missing one.
        if (null == name || hidden(name) || null == servlet()) return null;
        return servlet().getHeader(name);
    }

    @Override
    public java.util.Set<String> headerNames() {
        java.util.Set<String> names = new java.util.LinkedHashSet<>();
        // Without a servlet request, no header names are reported.
        if (null == servlet()) return names;
        java.util.Enumeration<String> all = servlet().getHeaderNames();
        while (null != all && all.hasMoreElements()) {
            String name = all.nextElement();
            if (!hidden(name)) names.add(name);
        }
        return java.util.Collections.unmodifiableSet(names);
    }

    @Override
    public String cookie(String name) {
        // only the cookies the manifest names
        if (null == name || !cookies.contains(name)) return null;
        // When several cookies share the name, only the first value is returned.
        java.util.List<String> values = context.getCookieValues(name);
        return values.isEmpty() ? null : values.get(0);
    }

    @Override
    public String clientAddress() {
        return context.getResolvedClientIP();
    }

    @Override
    public String clientType() {
        return context.getClientType();
    }

    @Override
    public String visitorType() {
        return context.getVisitorType();
    }

    @Override
    public String requestId() {
        return context.getRequestId();
    }

    @Override
    public String scheme() {
        String scheme = context.getPublicProtocol();
        if (null == scheme) scheme = context.getLanvaRenProtocol();
        // The public protocol wins over the front-cache protocol; "http" is used when neither is
        // known.
        return null == scheme ? "http" : scheme;
    }

    /** Application-x-www-form-urlencoded pairs, duplicates kept in arrival order. */
    static java.util.Map<String, java.util.List<String>> parse(String encoded) {
        java.util.Map<String, java.util.List<String>> map = new java.util.LinkedHashMap<>();
        if (null == encoded || encoded.isEmpty()) return map;
        // For example, "a=1&a=2&b&=x" gives {a=[1, 2], b=[""], ""=[x]}. Empty pairs from "&&" are
        // skipped.
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            // URLDecoder also turns '+' into a space.
            String key = decode(-1 < eq ? pair.substring(0, eq) : pair);
            String value = -1 < eq ? decode(pair.substring(eq + 1)) : "";
            map.computeIfAbsent(key, k -> new java.util.ArrayList<>(1)).add(value);
        }
        map.replaceAll((k, v) -> java.util.Collections.unmodifiableList(v));
        return map;
    }

    private static String decode(String value) {
        try {
            // A malformed escape such as "%zz" is kept raw.
            return java.net.URLDecoder.decode(value, java.nio.charset.StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // a client can always send a text URLDecoder rejects - a plugin
            // parsing parameters must not lose the whole request over one
            return value;
        }
    }

    /** Counts what is actually read, so the cap holds however the length was (not) declared. */
    private static final class Bounded extends java.io.InputStream {
        private final java.io.InputStream in;
        private final long limit;
        private long read;

        Bounded(java.io.InputStream in, long limit) {
            this.in = in;
            this.limit = limit;
        }

        @Override
        public int read() throws java.io.IOException {
            // End of stream is not counted; only real bytes are.
            int b = in.read();
            if (-1 == b) return -1;
            if (++read > limit) throw new BodyTooLarge(limit);
            return b;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws java.io.IOException {
            // one past the limit, no more: the overflowing byte must be counted to be refused
            int n = in.read(buf, off, (int) Math.min(len, limit - read + 1));
            // A result of -1 or 0 leaves the count unchanged.
            if (0 < n && (read += n) > limit) throw new BodyTooLarge(limit);
            return n;
        }
    }
}
