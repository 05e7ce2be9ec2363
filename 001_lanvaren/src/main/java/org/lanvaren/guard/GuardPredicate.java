package org.lanvaren.guard;

import org.lanvaren.core.RequestContext;

public interface GuardPredicate {

	/** Evaluates the predicate against the request context. */
	boolean test(RequestContext requestContext);

	/** read product: the predicate's text form */
	String describe();

	/** true for an ext: plugin predicate */
	default boolean isPluginPredicate() {
		// Derived from pluginPredicate(), so an implementation only needs to override that method.
		return (null != pluginPredicate());
	}

	/** the ext predicate, or null */
	default ExtPredicate pluginPredicate() {
		return null;
	}

}
