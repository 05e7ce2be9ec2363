package org.lanvaren.warmer;

import java.net.URI;
import java.util.Locale;
import java.util.Objects;

/**
 * The URL part of a warmer cache key: `scheme://host[:port]` with no path.
 *
 * Scheme and host are lower-cased and a default port is dropped, so equal bases compare equal.
 */
public final class KeyBase {

    private final String scheme;
    private final String host;
    private final int port; // -1: default port of the scheme

    private KeyBase(String scheme, String host, int port) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
    }

    /** Parses `scheme://host[:port]` (trailing slash tolerated), throwing on anything else. */
    public static KeyBase parse(String value) {
        if (null == value || value.trim().isEmpty()) {
            throw new IllegalArgumentException("no key base - expected http(s)://host[:port]");
        }
        String v = value.trim();
        if (v.endsWith("/")) {
            v = v.substring(0, v.length() - 1);
        }
        URI uri;
        try {
            uri = new URI(v);
        } catch (Exception e) {
            throw new IllegalArgumentException("key base '" + value
                    + "' is not a URL - expected http(s)://host[:port]");
        }
        // A value without a scheme gives null here and then fails the http/https check.
        String scheme = Objects.isNull(uri.getScheme()) ? null : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IllegalArgumentException("key base '" + value + "' must start with http:// or https://");
        }
        // URI leaves the host null when the authority can't be read as host[:port].
        if (Objects.isNull(uri.getHost()) || uri.getHost().isEmpty()) {
            throw new IllegalArgumentException("key base '" + value + "' has no host");
        }
        if (Objects.nonNull(uri.getRawPath()) && !uri.getRawPath().isEmpty()) {
            throw new IllegalArgumentException("key base '" + value + "' must be scheme://host[:port] only - no path");
        }
        if (Objects.nonNull(uri.getRawQuery()) || Objects.nonNull(uri.getRawFragment())
                || Objects.nonNull(uri.getRawUserInfo())) {
            throw new IllegalArgumentException("key base '" + value + "' must be scheme://host[:port] only");
        }
        int port = uri.getPort();
        if (port == defaultPort(scheme)) {
            port = -1; // :80/:443 are noise, not identity
        }
        return new KeyBase(scheme, uri.getHost().toLowerCase(Locale.ROOT), port);
    }

    /** Like parse, but returns null instead of throwing. */
    public static KeyBase parseOrNull(String value) {
        try {
            return parse(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static int defaultPort(String scheme) {
        return "https".equals(scheme) ? 443 : 80;
    }

    public String getScheme() {
        return scheme;
    }

    public boolean isSecure() {
        return "https".equals(scheme);
    }

    /** The Host header value - the authority, with the port kept only when non-default. */
    public String hostHeader() {
        return -1 == port ? host : host + ":" + port;
    }

    /** The cache key for a path+query under this base. */
    public String keyFor(String pathAndQuery) {
        return toString() + pathAndQuery;
    }

    /**
     * Whether `key` lies under this base.  The base has no path, so the boundary is `/` or `?`:
     * exact match or base followed by `/` or `?` - never a raw prefix (https://site.example must
     * not capture https://site.example.other.example/...).
     */
    public boolean isBaseOf(String key) {
        if (null == key) {
            return false;
        }
        String base = toString();
        return key.equals(base) || key.startsWith(base + "/") || key.startsWith(base + "?");
    }

    /** The base inside a cache key - scheme://host[:port] up to the first `/`, `?` or `#`. */
    public static String baseOf(String key) {
        if (null == key) {
            return null;
        }
        // Searching past "://" keeps the scheme's own slashes from ending the base.
        int schemeEnd = key.indexOf("://");
        if (-1 == schemeEnd) {
            return null;
        }
        int end = key.length();
        for (char c : new char[] { '/', '?', '#' }) {
            int idx = key.indexOf(c, schemeEnd + 3);
            if (-1 < idx && idx < end) {
                end = idx;
            }
        }
        KeyBase kb = parseOrNull(key.substring(0, end));
        return Objects.isNull(kb) ? null : kb.toString();
    }

    @Override
    public String toString() {
        return scheme + "://" + hostHeader();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KeyBase && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
