/*
 * Collects a serve() plugin's response in memory, then copies it onto the servlet response in one
 * pass through writeTo. Each setter checks its input before storing it: the status range, the
 * header allow-list, the redirect statuses and target predicate, the manifest's cookie names and
 * the cookie-octets pattern. The body goes into one capped buffer that both outputStream() and
 * writer() feed, so overflowed() and writeTo flush the writer first. writeTo sets Core's
 * Cache-Control and nosniff headers after the plugin's headers, and setHeader replaces earlier
 * values, so Core's values win.
 */
package org.lanvaren.plugin.host;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.lanvaren.guard.GuardRuleEngine;
import org.lanvaren.plugin.serve.PluginResponse;

/**
 * Our side of the response a serve() plugin fills in: the allowed headers
 * ({@link #HEADERS}), the redirect statuses ({@link #REDIRECT_STATUSES}) and the cookie
 * names bound every part of it, and the body stops at {@link #MAX_BODY}.
 */
final class CorePluginResponse implements PluginResponse {

    /** 2MB. */
    static final int MAX_BODY = 2 * 1024 * 1024;

    /**
     * Only these codes pass redirect(); any other code throws before status or location change.
     */
    private static final Set<Integer> REDIRECT_STATUSES = Set.of(301, 302, 303, 307, 308);

    /** RFC 6265 cookie-octets. */
    private static final Pattern COOKIE_VALUE = Pattern.compile("[\\x21\\x23-\\x2B\\x2D-\\x3A\\x3C-\\x5B\\x5D-\\x7E]{0,4096}");

    /**
     * The cookie names the plugin may set; cookie() refuses any name this set does not contain.
     */
    private final Set<String> cookies;
    private final boolean secure;
    private final Predicate<String> redirectAllowed;

    /**
     * Stays 200 unless status() or redirect() changes it; whichever of the two ran last decides
     * what writeTo sends.
     */
    private int status = 200;
    private final Map<String, String[]> headers = new LinkedHashMap<>();
    private final List<String> setCookies = new ArrayList<>();
    /**
     * Null means no Location header is sent; only redirect() sets it, and a later status() call
     * changes the status but leaves the location in place.
     */
    private String location;

    private final Buffer body = new Buffer();
    /**
     * Created by the first writer() call and kept, so every later caller shares one UTF-8 encoder
     * over the same buffer.
     */
    private PrintWriter writer;

    CorePluginResponse(Set<String> cookies, boolean secure, Predicate<String> redirectAllowed) {
        this.cookies = cookies;
        this.secure = secure;
        // The default accepts only site-relative paths. A target starting with "//" or "/\" is
        // refused because a browser reads it as a scheme-relative URL that names another host.
        this.redirectAllowed = null == redirectAllowed
                ? t -> null != t && GuardRuleEngine.isSiteRelative(t)
                : redirectAllowed;
    }

    @Override
    public void status(final int status) {
        // Anything outside 100..599 is refused and the previous status is kept.
        if (status < 100 || status > 599)
            throw new IllegalArgumentException("not an HTTP status: " + status);

        this.status = status;
    }

    int status() {
        return this.status;
    }

    @Override
    public void header(final String name, final String value) {
        // The name is lower-cased both for the allow-list check and as the map key, so
        // 'Content-Type' and then 'content-type' leave one entry holding the last spelling and
        // value.
        if (null == name || !HEADERS.contains(name.toLowerCase(Locale.ROOT)))
            throw new IllegalArgumentException("a plugin may not set the header '" + name + "' - allowed: " + HEADERS);

        // A value containing CR or LF is refused, so a value cannot end its header line and start
        // another one.
        checkValue(name, value);
        this.headers.put(name.toLowerCase(Locale.ROOT), new String[]{name, value});
    }

    @Override
    public String redirect(final int status, final String target) {
        if (!REDIRECT_STATUSES.contains(status))
            throw new IllegalArgumentException("a redirect's status is 301, 302, 303, 307 or 308, not " + status);

        this.status = status;
        // A null or refused target becomes "/", and the location actually used is returned so the
        // plugin can see the substitution.
        this.location = null != target && this.redirectAllowed.test(target) ? target : "/";

        return this.location;
    }

    @Override
    public void cookie(final String name, final String value, final Duration maxAge) {
        if (null == name || !this.cookies.contains(name))
            throw new IllegalArgumentException("the manifest does not name the cookie '" + name + "' - it names " + this.cookies);

        if (null == value || !COOKIE_VALUE.matcher(value).matches())
            throw new IllegalArgumentException("not a cookie value (RFC 6265 cookie-octets, at most 4096)");

        // Zero passes and produces Max-Age=0.
        if (null == maxAge || maxAge.isNegative())
            throw new IllegalArgumentException("a cookie's max age is zero (delete it) or more");

        // Max-Age takes whole seconds from getSeconds, so Duration.ofMillis(1500) is sent as
        // Max-Age=1; each call appends, so the same name twice gives two Set-Cookie headers.
        this.setCookies.add(name + "=" + value +
                "; Path=/; Max-Age=" + maxAge.getSeconds() +
                "; HttpOnly; SameSite=Lax" + (this.secure ? "; Secure" : ""));
    }

    @Override
    public OutputStream outputStream() {
        return this.body;
    }

    @Override
    public PrintWriter writer() {
        if (null == this.writer)
            this.writer = new PrintWriter(new OutputStreamWriter(this.body, StandardCharsets.UTF_8), false);

        return this.writer;
    }

    /** True once the body reached {@link #MAX_BODY}. */
    boolean overflowed() {
        // Flushing first moves characters still held in the writer into the buffer, so an overflow
        // caused by them is reported too.
        if (null != this.writer)
            this.writer.flush();

        return this.body.overflowed;
    }

    long writeTo(final HttpServletResponse response, final String cacheControl) {
        // Without this flush, text written through writer() but still buffered would be missing
        // from the body and from its length.
        if (null != this.writer)
            this.writer.flush();

        try {
            response.setStatus(this.status);

            for (final String[] header : this.headers.values())
                response.setHeader(header[0], header[1]);

            if (null != this.location)
                response.setHeader("Location", this.location);

            for (final String cookie : this.setCookies)
                response.addHeader("Set-Cookie", cookie);

            // Fixed by Core - a plugin may not put its own.
            response.setHeader("Cache-Control", cacheControl);

            response.setHeader("X-Content-Type-Options", "nosniff");

            // No declared type -> text/plain: the bytes are never guessed into something else.
            if (!this.headers.containsKey("content-type") && 0 < this.body.size())
                response.setContentType("text/plain; charset=UTF-8");

            // The length is the buffer size, which after an overflow is the cut-off body, not what
            // the plugin tried to write.
            response.setContentLength(this.body.size());

            if (0 < this.body.size())
                this.body.writeTo(response.getOutputStream());

            return this.body.size();
        } catch (IOException | RuntimeException e) {
            return this.body.size();
        }
    }

    private static void checkValue(final String name, final String value) {
        if (null == value)
            throw new IllegalArgumentException("the header '" + name + "' needs a value");

        for (int i = 0; i < value.length(); i++)
            if ('\r' == value.charAt(i) || '\n' == value.charAt(i))
                throw new IllegalArgumentException("the header '" + name + "' has a line break");
    }

    /** Cuts the body off at {@link #MAX_BODY} - it never throws. */
    private static final class Buffer extends ByteArrayOutputStream {

        boolean overflowed;

        @Override
        public synchronized void write(final int b) {
            // A single byte past MAX_BODY only sets the flag; nothing is thrown.
            if (this.count + 1 > MAX_BODY)
                this.overflowed = true;
            else
                super.write(b);
        }

        @Override
        public synchronized void write(final byte[] b, final int off, final int len) {
            // A write that would pass MAX_BODY is dropped whole and only flags the overflow, while
            // a later, smaller write that still fits is appended: with 10 bytes free, a 20-byte
            // write is dropped and a following 5-byte write is kept.
            if (this.count + len > MAX_BODY)
                this.overflowed = true;
            else
                super.write(b, off, len);
        }
    }
}
