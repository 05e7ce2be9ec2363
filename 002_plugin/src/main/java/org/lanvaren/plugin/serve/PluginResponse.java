package org.lanvaren.plugin.serve;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.Set;

/**
 * Response of a plugin-path request.
 */
public interface PluginResponse {

    /** Response header names a plugin may set, lowercase. */
    Set<String> HEADERS = Set.of("content-type", "content-language", "retry-after", "vary", "etag",
            "last-modified", "content-security-policy", "referrer-policy", "x-frame-options",
            "permissions-policy", "cross-origin-opener-policy", "cross-origin-resource-policy", "link");

    /** Sets the status. */
    void status(int status);

    /** Sets a header. */
    void header(String name, String value);

    /** Shorthand for {@code header("Content-Type", contentType)}. */
    default void contentType(String contentType) {
        // This goes through header(), so the same checks apply. HEADERS holds lowercase names, so
        // a check against it must ignore case to accept this mixed-case name.
        header("Content-Type", contentType);
    }

    /**
     * Redirects to {@code location} with the given status.
     */
    String redirect(int status, String location);

    /**
     * Sets a cookie with the given lifetime.
     */
    void cookie(String name, String value, Duration maxAge);

    /** Raw response stream. */
    OutputStream outputStream();

    /** Writer for text responses. */
    PrintWriter writer();
}
