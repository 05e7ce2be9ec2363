package org.lanvaren.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One operator management request, independent of the transport it arrived over.
 */
public interface ManagementRequest {

  /**
   * The action name.
   */
  String action();

  /**
   * The named request parameter, or {@code null} when absent.
   */
  String parameter(String name);

  /**
   * The request body as a stream.
   *
   * @throws IOException on an I/O failure
   */
  InputStream body() throws IOException;

  /**
   * Whether the request arrived over a secure transport.
   */
  boolean isSecure();

  /**
   * The local port the request arrived on.
   */
  int localPort();

  /**
   * Whether the request is authorized for write (administrative) actions.
   */
  boolean isAuthorizedToWrite();

  /**
   * Opens a raw streaming response with the given status and content-type. The caller streams the
   * body and closes the stream.
   *
   * @param status      the HTTP status line (e.g. {@code "200 OK"})
   * @param contentType the {@code content-type} header value
   * @return the body stream
   * @throws IOException on an I/O failure opening the stream
   */
  OutputStream openRawOutput(String status, String contentType) throws IOException;
}
