package org.lanvaren.warmer;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class WarmerEntry {

    /**
     * Checked after a trailing comment is cut, so a longer raw line can still pass when the extra
     * length is comment.
     */
    public static final int MAX_LENGTH = 4096;

    public enum Kind { ENTRY, IGNORED, INVALID }

    /**
     * One shared instance serves every ignored line; it carries no path and no reason.
     */
    private static final WarmerEntry IGNORED = new WarmerEntry(Kind.IGNORED, null, false, null);

    private final Kind kind;
    private final String pathAndQuery;
    private final boolean rebased;
    private final String reason;

    private WarmerEntry(Kind kind, String pathAndQuery, boolean rebased, String reason) {
        this.kind = kind;
        this.pathAndQuery = pathAndQuery;
        this.rebased = rebased;
        this.reason = reason;
    }

    private static WarmerEntry invalid(String reason) {
        return new WarmerEntry(Kind.INVALID, null, false, reason);
    }

    /**
     * A null line is ignored rather than invalid; keyBase may be null, in which case no entry is
     * ever marked rebased.
     */
    public static WarmerEntry parse(String line, KeyBase keyBase) {
        if (null == line) {
            return IGNORED;
        }
        String s = line;
        if (!s.isEmpty() && '\uFEFF' == s.charAt(0)) {
            s = s.substring(1);
        }
        s = s.trim();
        if (s.isEmpty() || '#' == s.charAt(0)) {
            return IGNORED;
        }

        // For example "/a #note" becomes "/a", while "/a#b" is left here because its # follows no
        // whitespace, and loses "#b" later as a fragment.
        s = stripTrailingComment(s);

        if (MAX_LENGTH < s.length()) {
            return invalid("longer than 4096 characters");
        }
        // Trimming has already removed outer whitespace, so this only catches inner whitespace, as
        // in "/a b".
        for (int i = 0 ; i < s.length() ; i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                return invalid("contains whitespace");
            }
            if (Character.isISOControl(c)) {
                return invalid("contains a control character");
            }
        }

        String lower = s.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return absolute(s, keyBase);
        }
        if ('/' == s.charAt(0)) {
            return new WarmerEntry(Kind.ENTRY, encodeNonAscii(dropFragment(s)), false, null);
        }
        return invalid("neither an http(s):// URL nor a path starting with /");
    }

    private static WarmerEntry absolute(String s, KeyBase keyBase) {
        int schemeEnd = s.indexOf("://");
        int pathStart = s.indexOf('/', schemeEnd + 3);
        int queryStart = s.indexOf('?', schemeEnd + 3);
        int fragmentStart = s.indexOf('#', schemeEnd + 3);
        int authorityEnd = s.length();
        for (int idx : new int[] {pathStart, queryStart, fragmentStart}) {
            if (-1 < idx && idx < authorityEnd) {
                authorityEnd = idx;
            }
        }
        String base = s.substring(0, authorityEnd);
        if (authorityEnd == schemeEnd + 3) {
            return invalid("no host");
        }
        KeyBase entryBase = KeyBase.parseOrNull(base);
        if (null == entryBase) {
            return invalid("the scheme://host[:port] part cannot be parsed");
        }
        String rest = dropFragment(s.substring(authorityEnd));
        if (rest.isEmpty()) {
            rest = "/";
        } else if ('?' == rest.charAt(0)) {
            rest = "/" + rest;
        }
        // Rebased only when a base was given and it is not equal to the one in this entry.
        boolean rebased = null != keyBase && !keyBase.equals(entryBase);
        return new WarmerEntry(Kind.ENTRY, encodeNonAscii(rest), rebased, null);
    }

    private static String stripTrailingComment(String s) {
        // Starts at 1 because parse has already returned for a line beginning with '#'.
        for (int i = 1 ; i < s.length() ; i++) {
            if ('#' == s.charAt(i) && Character.isWhitespace(s.charAt(i - 1))) {
                return s.substring(0, i).trim();
            }
        }
        return s;
    }

    private static String dropFragment(String s) {
        int hash = s.indexOf('#');
        return -1 < hash ? s.substring(0, hash) : s;
    }

    static String encodeNonAscii(String s) {
        boolean ascii = true;
        // An all-ASCII string is returned unchanged; otherwise each code point of 0x80 or above
        // becomes its UTF-8 bytes as uppercase %XX, so "é" gives "%C3%A9", and an existing "%" is
        // never touched.
        for (int i = 0 ; i < s.length() && ascii ; i++) {
            ascii = s.charAt(i) < 0x80;
        }
        if (ascii) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0 ; i < s.length() ; ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (cp < 0x80) {
                sb.append((char) cp);
            } else {
                for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
                            .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
                }
            }
        }
        return sb.toString();
    }

    public Kind getKind() {
        return kind;
    }

    public boolean isEntry() {
        return Kind.ENTRY == kind;
    }

    public boolean isInvalid() {
        return Kind.INVALID == kind;
    }

    public String getPathAndQuery() {
        return pathAndQuery;
    }

    public boolean isRebased() {
        return rebased;
    }

    public String getReason() {
        return reason;
    }
}
