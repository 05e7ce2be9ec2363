package org.lanvaren.plugin.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;

import org.lanvaren.core.RequestContext;
import org.lanvaren.plugin.serve.PluginRequest;

/**
 * The request a plugin's HTTP handler works against, built per call.
 */
final class CorePluginRequest implements PluginRequest {

    /**
     * Raised from {@link #body()} reads rather than handing back a short body, so a
     * plugin can tell a whole body from a truncated one.
     */
    static final class BodyTooLarge extends IOException {
        private static final long serialVersionUID = 1L;
        BodyTooLarge(long limit) { super("the request body is over " + limit + " bytes"); }
    }

    private final RequestContext context;
    private final String pluginId;
    private final String path;
    private final Set<String> cookies;
    private final long maxBody;

    /**
     * Filled lazily on first use and not synchronised; the instance is built per call.
     */
    private InputStream body;
    private Map<String, List<String>> query;
    private Map<String, List<String>> form;

    CorePluginRequest(RequestContext context, String pluginId, String path,
                      Set<String> cookies, long maxBody) {
        this.context = context;
        this.pluginId = pluginId;
        this.path = path;
        this.cookies = cookies;
        this.maxBody = maxBody;
    }

    /** The context this request stands behind. */
    RequestContext context() { return context; }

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
        String n = name.toLowerCase(Locale.ROOT);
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
    public Map<String, List<String>> queryParameters() {
        if (null == query) {
            query = Collections.unmodifiableMap(parse(queryString()));
        }
        return query;
    }

    @Override
    public Map<String, List<String>> formParameters() throws IOException {
        // Cached after the first call, including the empty map for other content types, so the
        // body is parsed at most once.
        if (null != form) return form;
        String ct = header("Content-Type");
        // A prefix match, so "application/x-www-form-urlencoded; charset=UTF-8" qualifies. The
        // body is always decoded as UTF-8, whatever charset is declared.
        if (null == ct || !ct.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
            form = Map.of();
            return form;
        }
        // read through the capped body
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // This drains the shared body stream, so a later body() read gets nothing. BodyTooLarge
        // propagates to the plugin.
        body().transferTo(raw);
        form = Collections.unmodifiableMap(
                parse(raw.toString(StandardCharsets.UTF_8)));
        return form;
    }

    @Override
    public InputStream body() throws IOException {
        // capped at maxBody
        if (null == body) {
            // The same stream is returned on every call, and reading it consumes it.
            body = null == servlet() ? InputStream.nullInputStream()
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
    public Set<String> headerNames() {
        Set<String> names = new LinkedHashSet<>();
        // Without a servlet request, no header names are reported.
        if (null == servlet()) return names;
        Enumeration<String> all = servlet().getHeaderNames();
        while (null != all && all.hasMoreElements()) {
            String name = all.nextElement();
            if (!hidden(name)) names.add(name);
        }
        return Collections.unmodifiableSet(names);
    }

    @Override
    public String cookie(String name) {
        // only the cookies the manifest names
        if (null == name || !cookies.contains(name)) return null;
        // When several cookies share the name, only the first value is returned.
        List<String> values = context.getCookieValues(name);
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
    static Map<String, List<String>> parse(String encoded) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (null == encoded || encoded.isEmpty()) return map;
        // For example, "a=1&a=2&b&=x" gives {a=[1, 2], b=[""], ""=[x]}. Empty pairs from "&&" are
        // skipped.
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            // URLDecoder also turns '+' into a space.
            String key = decode(-1 < eq ? pair.substring(0, eq) : pair);
            String value = -1 < eq ? decode(pair.substring(eq + 1)) : "";
            map.computeIfAbsent(key, k -> new ArrayList<>(1)).add(value);
        }
        map.replaceAll((k, v) -> Collections.unmodifiableList(v));
        return map;
    }

    private static String decode(String value) {
        try {
            // A malformed escape such as "%zz" is kept raw.
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // a client can always send a text URLDecoder rejects - a plugin
            // parsing parameters must not lose the whole request over one
            return value;
        }
    }

    /** Counts what is actually read, so the cap holds however the length was (not) declared. */
    private static final class Bounded extends InputStream {
        private final InputStream in;
        private final long limit;
        private long read;

        Bounded(InputStream in, long limit) {
            this.in = in;
            this.limit = limit;
        }

        @Override
        public int read() throws IOException {
            // End of stream is not counted; only real bytes are.
            int b = in.read();
            if (-1 == b) return -1;
            if (++read > limit) throw new BodyTooLarge(limit);
            return b;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            // one past the limit, no more: the overflowing byte must be counted to be refused
            int n = in.read(buf, off, (int) Math.min(len, limit - read + 1));
            // A result of -1 or 0 leaves the count unchanged.
            if (0 < n && (read += n) > limit) throw new BodyTooLarge(limit);
            return n;
        }
    }
}
