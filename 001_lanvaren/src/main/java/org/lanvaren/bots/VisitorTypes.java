package org.lanvaren.bots;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.lanvaren.guard.GuardConfigException;

/**
 * The visitor types a page pack declares, each with its base 'bot' or 'guest'.
 * The root names 'bot' and 'guest' are always known; declared types come from {@code @type} lines.
 */
public final class VisitorTypes {

	/** The most types one config may declare. */
	public static final int MAX_DECLARED = 16;

	/** Starts every visitor type declaration in a pack. */
	public static final String DIRECTIVE = "@type";

	/** The flag marking a declared type as no-store. */
	public static final String NO_STORE = "no-store";

	/** The allowed form of a declared type name. */
	private static final Pattern NAME = Pattern.compile("[a-z][a-z0-9-]{0,31}");

	/** Names no pack may declare - the roots, and a few names kept for other meanings. */
	private static final Set<String> RESERVED = Set.of("bot", "guest", "browser", "all",
			"none");

	/** Only the root types, nothing declared. */
	public static final VisitorTypes ROOTS = new VisitorTypes(Collections.emptyMap(), Collections.emptySet());

	/**
	 * Name to base, in declaration order. noStore holds only names that are keys here.
	 */
	private final Map<String, String> declared;
	private final Set<String> noStore;

	private VisitorTypes(Map<String, String> declared, Set<String> noStore) {
		this.declared = declared;
		this.noStore = noStore;
	}

	/** The visitor types of the loaded config. */
	public static VisitorTypes active() {
		return BotClassifier.loadedVisitorTypes();
	}

	/** {@code true} for the built-in types {@code bot} and {@code guest}. */
	public static boolean isRoot(String name) {
		return "bot".equals(name) || "guest".equals(name);
	}

	/** A root, or a type declared here. */
	public boolean isKnown(String name) {
		return isRoot(name) || declared.containsKey(name);
	}

	/**
	 * The root a type is based on - a root is its own, a declared type maps to its base.
	 * {@code null} for a name nobody declared.
	 */
	public String rootOf(String name) {
		if (isRoot(name)) return name;
		return declared.get(name);
	}

	/** The declared types, name to base - frozen. */
	public Map<String, String> declared() {
		return declared;
	}

	/** {@code true} for a type declared {@code no-store}. */
	public boolean isNoStore(String name) {
		return null != name && noStore.contains(name);
	}

	/** The names declared {@code no-store}. Frozen. */
	public Set<String> noStore() {
		return noStore;
	}

	/** Every name known here, quoted and comma separated - the roots first, then the declared types. */
	public String describeKnown() {
		StringBuilder sb = new StringBuilder("'bot', 'guest'");
		for (String name : declared.keySet()) {
			sb.append(", '").append(name).append("'");
		}
		return sb.toString();
	}

	/**
	 * Does this request belong to the type a directive was written for? True when the name is exactly the
	 * visitor type or the client type.
	 */
	public static boolean isA(String visitorType, String clientType, String name) {
		// A null name never matches, even when both types are null.
		return null != name && (name.equals(visitorType) || name.equals(clientType));
	}

	/**
	 * The TTL in effect for one visitor - the visitor type's entry beats the client type's.
	 * {@code null} when there is no map or neither name is in it.
	 */
	public static Long ttl(Map<String, Long> expireTimeMap, String visitorType, String clientType) {
		if (null == expireTimeMap) return null;
		// A visitor-type entry wins. A missing or null visitor type falls back to the client type.
		Long value = null == visitorType ? null : expireTimeMap.get(visitorType);
		if (null == value && null != clientType) value = expireTimeMap.get(clientType);
		return value;
	}

	/** Collects declarations line by line. */
	public static final class Builder {

		private final Map<String, String> declared = new LinkedHashMap<>();
		private final Set<String> noStore = new LinkedHashSet<>();

		/**
		 * @return a note, when the line changes nothing
		 * @throws GuardConfigException on a refused line
		 */
		public String add(String line) {
			// The line must start with "@type" itself, as isDeclaration checks, since the
			// directive length is cut off blindly. A '#' comment is dropped first, so "@type a
			// like bot # x" keeps only "a like bot".
			String body = stripComment(line).substring(DIRECTIVE.length()).trim();
			// An empty body gives no parts rather than one empty part, so a bare "@type" reaches
			// the format error below.
			String[] parts = body.isEmpty() ? new String[0] : body.split("\\s+");
			// The second word must be exactly "like". Anything shorter or otherwise shaped falls
			// through to the format error.
			if (3 <= parts.length && "like".equals(parts[1])) {
				boolean noStoreFlag = false;
				// Every word after the base must be the flag. Repeating it is harmless; any other
				// word refuses the whole line.
				for (int i = 3; i < parts.length; i++) {
					if (NO_STORE.equals(parts[i])) noStoreFlag = true;
					else throw new GuardConfigException("unknown flag '" + parts[i] + "' in '" + line + "' - the one flag is '" + NO_STORE + "'");
				}
				String name = parts[0];
				String base = parts[2];
				if (!NAME.matcher(name).matches()) {
					throw new GuardConfigException("'" + name + "' is not a type name in '" + line + "' - lower case letters, digits and '-', "
							+ "starting with a letter, at most 32 characters");
				}
				if (RESERVED.contains(name)) {
					throw new GuardConfigException("'" + name + "' cannot be declared in '" + line + "' - "
							+ (isRoot(name) ? "it is a built-in type" : "browser".equals(name)
							? "'browser' was renamed to 'guest' in 2.9.0, and a page still saying 'browser:' must not gain a new meaning"
							: "the name is reserved"));
				}
				// Only a root may be a base, so every declared type is one level deep and rootOf
				// never has to follow a chain.
				if (!isRoot(base)) {
					throw new GuardConfigException("'" + base + "' is not a base in '" + line + "' - a type is 'like bot' or 'like guest'"
							+ (declared.containsKey(base) ? "; a declared type cannot be a base - types are one level deep" : ""));
				}
				// The duplicate check comes after validation, so a malformed repeat still throws.
				// It also comes before the cap, so repeating a name at 16 types gives a note, not
				// an error.
				if (declared.containsKey(name)) {
					return "duplicate declaration of '" + name + "' - the first wins, '" + line + "' ignored";
				}
				// The cap counts distinct names. The 17th new name throws.
				if (MAX_DECLARED <= declared.size()) {
					throw new GuardConfigException("more than " + MAX_DECLARED + " types declared - '" + line + "' refused");
				}
				declared.put(name, base);
				if (noStoreFlag) noStore.add(name);
				return null;
			}
			throw new GuardConfigException("expected '" + DIRECTIVE + " <name> like <bot|guest> [" + NO_STORE + "]' but got '" + line + "'");
		}

		public VisitorTypes build() {
			// Copies are frozen, so further add calls on this builder never change a built
			// instance. With nothing declared, the noStore set is empty too, and the shared ROOTS
			// is returned.
			return declared.isEmpty() ? ROOTS
					: new VisitorTypes(Collections.unmodifiableMap(new LinkedHashMap<>(declared)),
					Collections.unmodifiableSet(new LinkedHashSet<>(noStore)));
		}
	}

	public static Builder builder() {
		return new Builder();
	}

	/** Builds from a list of directive lines - throws just as {@link Builder#add} does. */
	public static VisitorTypes of(String... declarations) {
		Builder builder = builder();
		for (String declaration : declarations) builder.add(declaration);
		return builder.build();
	}

	/** {@code true} when the line is a {@code @type} declaration - the directive must be a whole word. */
	public static boolean isDeclaration(String trimmedLine) {
		// "@typex" is not a declaration, but a bare "@type" is.
		return trimmedLine.startsWith(DIRECTIVE)
				&& (trimmedLine.length() == DIRECTIVE.length()
				|| Character.isWhitespace(trimmedLine.charAt(DIRECTIVE.length())));
	}

	private static String stripComment(String line) {
		int hash = line.indexOf('#');
		return -1 < hash ? line.substring(0, hash).trim() : line;
	}

	@Override
	public String toString() {
		return "VisitorTypes" + declared + (noStore.isEmpty() ? "" : " " + NO_STORE + noStore);
	}
}
