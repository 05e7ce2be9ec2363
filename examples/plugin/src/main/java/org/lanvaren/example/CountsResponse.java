/*
 * Puts a map of counts into an action answer: the constructor always marks the answer OK, and
 * error reuses it with no counts, then overwrites the status with ERROR and the reason.
 */
package org.lanvaren.example;

import java.util.Map;

import org.lanvaren.io.ActionResponse;

/**
 * The answer of the example's management actions: counts by name.
 */
public class CountsResponse extends ActionResponse {

  private final Map<String, Long> counts;

  CountsResponse(final String action, final Map<String, Long> counts) {
    this.counts = counts;
    setAction(action);
    setResponseStatus("OK");
  }

  static CountsResponse error(final String action, final String description) {
    final CountsResponse error = new CountsResponse(action, null);
    error.setResponseStatus("ERROR");
    error.setErrorDescription(description);
    return error;
  }

  public Map<String, Long> getCounts() {
    return counts;
  }
}
