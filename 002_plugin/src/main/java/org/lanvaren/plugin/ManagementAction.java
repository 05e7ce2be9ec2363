package org.lanvaren.plugin;

import java.io.IOException;

import org.lanvaren.io.ActionResponse;

/**
 * An operator management action: a request in, a response body with its status out.
 */
public interface ManagementAction {

  /**
   * One-line description of the action.
   */
  String description();

  /**
   * Handles an operator management action.
   *
   * @param request the request
   * @return the response body with its HTTP status
   * @throws IOException on an I/O failure
   */
  ActionResponse handle(ManagementRequest request) throws IOException;
}
