package org.lanvaren.module;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Thin abstraction over the HTTP request a management action acts on.
 * Modules never see the servlet API.
 *
 * @deprecated Modules are retired in favour of the plugin model.
 */
@Deprecated
public interface ManagementRequest {
    /** The name of the requested action. */
    String action();

    /** A request parameter; null if absent. */
    String parameter(String name);

    /** The raw request body. */
    InputStream body() throws IOException;

    /** True if the request arrived over a secure connection. */
    boolean isSecure();

    /** Local port the request was accepted on. */
    int localPort();

    /** True if the requesting client may perform writes. */
    boolean isAuthorizedToWrite();

    /**
     * Stream a raw response body with the given content type and download file name,
     * returning the stream to write to.
     */
    OutputStream openRawOutput(String contentType, String downloadFileName)
            throws IOException;
}
