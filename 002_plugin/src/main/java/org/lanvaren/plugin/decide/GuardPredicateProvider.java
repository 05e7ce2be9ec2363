package org.lanvaren.plugin.decide;

import org.lanvaren.plugin.PluginConfigException;

/**
 * A named predicate grammar advertised by a plugin.
 */
public interface GuardPredicateProvider {

  /** The grammar name. */
  String name();

  /**
   * Compiles one expression into a predicate.
   *
   * @param expression the expression
   * @return the predicate
   * @throws PluginConfigException when the expression is invalid
   */
  PluginPredicate parse(String expression) throws PluginConfigException;
}
