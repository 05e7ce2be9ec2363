package org.lanvaren.plugin.serve;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A request arriving at a plugin-path endpoint.
 */
public interface PluginRequest {

    /** {@code GET}, {@code POST}, ... */
    String method();

    /** Request path. */
    String path();

    /** Raw query string. */
    String queryString();

    /** Parsed query parameters. */
    Map<String, List<String>> queryParameters();

    /** First value of a query parameter, or {@code null}. */
    default String parameter(String name) {
        // A parameter that is absent and one mapped to an empty list both give null.
        List<String> values = queryParameters().get(name);
        // The null check must come first, or isEmpty() would throw on an absent name. Only the
        // first value is returned; read queryParameters() for repeats.
        return null == values || values.isEmpty() ? null : values.get(0);
    }

    /**
     * Form parameters of the request body.
     */
    Map<String, List<String>> formParameters() throws IOException;

    /** Raw body stream. */
    InputStream body() throws IOException;

    /** Value of a request header. */
    String header(String name);

    /** Names of all request headers. */
    Set<String> headerNames();

    /** Value of a request cookie. */
    String cookie(String name);

    /** The calling visitor's address. */
    String clientAddress();

    /**
     * The client type.
     */
    String clientType();

    /**
     * The visitor type; same as {@link #clientType()} by default.
     */
    default String visitorType() { return clientType(); }

    /** Correlation ID. */
    String requestId();

    /** {@code http} or {@code https}. */
    String scheme();
}
