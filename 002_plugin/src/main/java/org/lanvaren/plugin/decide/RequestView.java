package org.lanvaren.plugin.decide;

import java.util.Set;

/**
 * The view of a request a plugin's predicate is evaluated against.
 */
public interface RequestView {

  /**
   * @return the request method (such as {@code GET})
   */
  String method();

  /**
   * @return the request URI
   */
  String uri();

  /**
   * @return the query string
   */
  String query();

  /**
   * @return the requested host
   */
  String host();

  /**
   * @param name the header name
   * @return the header, or {@code null}
   */
  String header(String name);

  /**
   * @return the cookie names present on the request
   */
  Set<String> cookieNames();

  /**
   * @return the client address
   */
  String clientAddress();

  /**
   * @return the client type
   */
  String clientType();

  /**
   * @return the visitor type; {@link #clientType()} by default
   */
  default String visitorType() { return clientType(); }

  /**
   * @return the request type
   */
  String requestType();
}
