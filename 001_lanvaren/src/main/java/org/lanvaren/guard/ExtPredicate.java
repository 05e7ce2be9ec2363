package org.lanvaren.guard;

import java.util.regex.Pattern;

import org.lanvaren.core.RequestContext;
import org.lanvaren.plugin.host.PluginPredicates;

/**
 * Guard plugin predicate - ext:<name>:<argument>. PluginPredicates evaluates it.
 */
public final class ExtPredicate implements GuardPredicate {

	public static final String PREFIX = "ext:";

	/** a plugin predicate's name - lower case letters, digits and '-', starting with a letter */
	public static final Pattern NAME = Pattern.compile("[a-z][a-z0-9-]{0,30}");

	private final String name;
	private final String argument;
	private final String described;

	/**
	 * volatile, so a value set through binding(Object) on one thread is seen by other threads
	 * calling binding() without locking.
	 */
	private volatile Object binding;

	ExtPredicate(final String name, final String argument, final String described) {
		this.name = name;
		this.argument = argument;
		this.described = described;
	}

	/**
	 * Parses the expression after the ext: prefix. Syntax: <name>:<argument> - the split
	 * happens at the FIRST colon, so the argument may contain colons itself.
	 */
	static ExtPredicate parse(final String arg, final String expr) {
		// Only the first colon splits: "geo:de:eu" gives name "geo" and argument "de:eu"; "geo"
		// alone gives argument "".
		final int colon = arg.indexOf(':');
		final String name = (-1 < colon ? arg.substring(0, colon) : arg).trim();
		final String argument = -1 < colon ? arg.substring(colon + 1).trim() : "";
		// Rejects an empty or blank name, such as ":x" or "  :x".
		if (0 == name.length()) {
			throw new GuardConfigException("ext predicate needs a name in '" + expr
					+ "' - ext:<name>:<argument>, as a started plugin offers it");
		}
		if (!NAME.matcher(name).matches()) {
			throw new GuardConfigException("'" + name + "' is not a plugin predicate's name in '" + expr
					+ "' - lower case letters, digits and '-', starting with a letter");
		}
		// Built from the trimmed parts, so "ext: geo : de" describes as "ext:geo:de", and an empty
		// argument drops the trailing colon.
		return new ExtPredicate(name, argument, PREFIX + name + (argument.isEmpty() ? "" : ":" + argument));
	}

	/** the ext predicate's name */
	public String getName() {
		return name;
	}

	/** the ext predicate's argument - empty when none was given */
	public String getArgument() {
		return argument;
	}

	@Override
	public boolean test(final RequestContext context) {
		return PluginPredicates.test(this, context);
	}

	@Override
	public ExtPredicate pluginPredicate() {
		return this;
	}

	/** read product: ext:<name>[:<argument>] */
	@Override
	public String describe() {
		return described;
	}

	public Object binding() {
		return binding;
	}

	public void binding(final Object binding) {
		this.binding = binding;
	}

}
