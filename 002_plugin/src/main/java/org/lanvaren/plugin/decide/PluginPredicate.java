package org.lanvaren.plugin.decide;

/**
 * A plugin predicate over a request view.
 */
@FunctionalInterface
public interface PluginPredicate {

  /**
   * Evaluates one request view.
   *
   * @param request the request
   * @return {@code true} when the request matches
   */
  boolean test(RequestView request);
}
