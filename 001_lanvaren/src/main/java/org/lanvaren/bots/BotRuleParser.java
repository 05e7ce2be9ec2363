package org.lanvaren.bots;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.lanvaren.guard.GuardConfigException;
import org.lanvaren.guard.GuardPredicate;
import org.lanvaren.guard.GuardPredicateFactory;
import org.lanvaren.guard.GuardRuleParser;

/**
 * Parses one {@code bots.conf} rule line. The fields are split by the shared {@code GuardRuleParser}:
 * {@code name | condition | visitor_type [| dry-run]}, with the visitor types resolved through the
 * {@code @type} declarations of the same file. A line with no {@code |} is a bare keyword
 * (see {@link #keywordRule(String)}).
 */
public class BotRuleParser {

	private BotRuleParser() {}

	/** Parses a line against the two built-in visitor types only. */
	public static BotRule parse(String line) {
		return parse(line, VisitorTypes.ROOTS);
	}

	/**
	 * Parses a non-comment line - a rule, or a bare keyword shorthand (no {@code |}) - against the
	 * visitor types the file declares.
	 *
	 * @throws GuardConfigException if the line is a type declaration or not a valid rule
	 */
	public static BotRule parse(String line, VisitorTypes visitorTypes) {
		if (VisitorTypes.isDeclaration(line.trim())) {
			throw new GuardConfigException("'" + line + "' is a type declaration, not a rule");
		}

		List<String> parts = GuardRuleParser.splitFields(line);
		// No "|" gives a single field, and the whole trimmed line becomes a keyword rule.
		if (2 > parts.size()) {
			return keywordRule(line.trim());
		}

		// Two fields are rejected rather than guessed at.
		if (3 > parts.size()) {
			throw new GuardConfigException("expected '<name> | <condition> | <bot|guest>' but got '" + line
					+ "' - a line with no '|' at all is read as a plain User-Agent keyword instead");
		}

		String name = parts.get(0).trim();
		if (0 == name.length()) throw new GuardConfigException("rule name is empty in '" + line + "'");

		List<GuardPredicate> predicates = parseCondition(parts.get(1), line);
		String visitorType = parseVisitorType(parts.get(2).trim(), line, visitorTypes);

		boolean dryRun = false;
		// A fourth field may be empty, e.g. from a trailing "|"; fields past the fourth are not
		// read.
		if (3 < parts.size()) {
			String flag = parts.get(3).trim();
			// Compared case-insensitively, so "DRY-RUN" also sets the flag.
			if ("dry-run".equalsIgnoreCase(flag)) {
				dryRun = true;
			} else if (0 < flag.length()) {
				throw new GuardConfigException("unknown flag '" + flag + "' in '" + line + "' (only 'dry-run' is supported)");
			}
		}
		// The family comes from the registry, so a declared type carries the root it was declared
		// like.
		return new BotRule(name, predicates, visitorType, visitorTypes.rootOf(visitorType), dryRun);
	}

	/**
	 * A bare keyword is shorthand for a {@code ua-contains:} rule named after the keyword, with the
	 * {@code bot} result.
	 */
	public static BotRule keywordRule(String keyword) {
		if (null == keyword || 0 == keyword.trim().length()) {
			throw new GuardConfigException("empty bot keyword");
		}
		String trimmed = keyword.trim();
		// Goes through the same predicate parser as written rules, so a keyword matches exactly as
		// "ua-contains:<keyword>" would.
		GuardPredicate predicate = GuardPredicateFactory.parse("ua-contains:" + trimmed, GuardPredicateFactory.Scope.BOTS);
		List<GuardPredicate> predicates = new ArrayList<>(1);
		predicates.add(predicate);
		return new BotRule(trimmed, predicates, "bot", false);
	}

	private static List<GuardPredicate> parseCondition(String condition, String line) {
		List<GuardPredicate> predicates = new ArrayList<>();
		// Split on every ";", so no predicate in a condition can contain one.
		for (String expr : condition.split(";")) {
			if (0 == expr.trim().length()) continue; // tolerate a trailing or doubled ';'
			predicates.add(GuardPredicateFactory.parse(expr, GuardPredicateFactory.Scope.BOTS));
		}
		// An empty condition would match everything and shadow every rule below it.
		if (predicates.isEmpty()) {
			throw new GuardConfigException("rule has no condition in '" + line
					+ "' - a rule matching everything would shadow every rule below it");
		}
		return predicates;
	}

	private static String parseVisitorType(String value, String line, VisitorTypes visitorTypes) {
		// The roots match in any case and always come back lowercase; declared types are looked up
		// lowercased, e.g. "Crawler" as "crawler".
		if ("bot".equalsIgnoreCase(value)) return "bot";
		if ("guest".equalsIgnoreCase(value)) return "guest";

		String lower = value.toLowerCase(Locale.ROOT);
		if (visitorTypes.isKnown(lower)) return lower;

		throw new GuardConfigException("'" + value + "' is not a visitor type in '" + line
				+ "' - expected " + visitorTypes.describeKnown() + ", or a type declared with '@type "
				+ value + " like <bot|guest>'"
				+ ("browser".equalsIgnoreCase(value)
						? " ('browser' was renamed to 'guest' in 2.9.0)" : ""));
	}
}
