package org.lanvaren.warmer;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.lanvaren.bots.VisitorTypes;
import org.lanvaren.core.RequestContext;

/**
 * Convention for a cache-warming request.
 * <p>
 * A request resolves as a warm request only when it presents the shared secret generated at startup in the
 * {@code x-lanvaren-warm} header <em>and</em> arrives from a loopback address. The warming mode
 * ({@code x-lanvaren-warm-mode}) and the declared client type ({@code x-lanvaren-warm-client-type}) are then
 * applied to the {@link org.lanvaren.core.RequestContext request-context}, together with the {@code warmer}
 * client-type rule marker.
 */
public final class WarmRequest {

    /** Warming mode {@code fill}. */
    public static final String MODE_FILL = "fill";

    /** Warming mode {@code refresh}. */
    public static final String MODE_REFRESH = "refresh";

    // Outcome values of a warm request:
    /** The main body was stored. */
    public static final String RESULT_STORED = "stored";

    /** The stored entry was fresh. */
    public static final String RESULT_FRESH = "fresh";

    /** The response was not cacheable. */
    public static final String RESULT_NOT_CACHEABLE = "not-cacheable";

    /** The warm request fell back to ordinary handling. */
    public static final String RESULT_FALLBACK = "fallback";

    /** Client-type rule recorded for warm requests. */
    public static final String CLIENT_TYPE_RULE = "warmer";

    /** Shared secret, generated randomly when the class loads. */
    private static final String TOKEN = newToken();

    private WarmRequest() {
    }

    private static String newToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops sign extension: byte 0xA3 (-93) shifted gives -6,
            // masked gives 10, so it yields "a3". Thirty-two bytes give 64 lowercase hex
            // characters.
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }

    /** Returns the shared secret; it must not be logged. */
    public static String token() {
        // The token is set once per class load, so it changes whenever the class is loaded again.
        return TOKEN;
    }

    /**
     * Resolve and apply warm-request authentication.
     * <p>
     * A recognized warm request:
     * <ul>
     *   <li>sets the warm-request marker with the normalized mode,</li>
     *   <li>sets the declared visitor type and its root via {@code setVisitorType},</li>
     *   <li>sets the {@code warmer} client-type rule.</li>
     * </ul>
     *
     * @return {@code true} when the request resolves as a warm request
     */
    public static boolean resolve(HttpServletRequest request, RequestContext context) {
        if (null == request || null == context) {
            return false;
        }

        String presented = request.getHeader("x-lanvaren-warm");
        if (null == presented) {
            return false;
        }

        if (!isAuthentic(presented, request.getRemoteAddr())) {
            return false;   // not authentic -> does NOT resolve as a warm request
        }

        String mode = normalizeMode(request.getHeader("x-lanvaren-warm-mode"));
        String clientType = normalizeClientType(request.getHeader("x-lanvaren-warm-client-type"));
        // A valid token alone is not enough; an unknown mode or client type also rejects the
        // request.
        if (null == mode || null == clientType) {
            return false;   // mode or client type invalid -> not a warm request
        }

        // The context changes only after the token, the source address, the mode and the client
        // type have all passed, so a rejected request leaves it untouched.
        context.setWarmRequest(mode);
        context.setVisitorType(clientType, VisitorTypes.active().rootOf(clientType));   // declared fetch identity
        context.setClientTypeRule(CLIENT_TYPE_RULE);
        return true;
    }

    /**
     * Is {@code presentedToken} the valid secret AND did the request arrive over loopback? The token check is
     * constant-time.
     */
    static boolean isAuthentic(String presentedToken, String remoteAddr) {
        if (null == presentedToken) {
            return false;
        }
        // Compares the ASCII bytes in time that does not depend on where they differ; a length
        // mismatch returns false at once. Surrounding whitespace in the header is ignored because
        // the presented value is trimmed.
        boolean tokenMatches = MessageDigest.isEqual(TOKEN.getBytes(StandardCharsets.US_ASCII),
                presentedToken.trim().getBytes(StandardCharsets.US_ASCII));
        return tokenMatches && isLoopback(remoteAddr);
    }

    /** Loopback check on the remote address of the connection. */
    static boolean isLoopback(String remoteAddr) {
        if (null == remoteAddr || remoteAddr.isEmpty()) {
            return false;
        }
        String addr = remoteAddr.trim();
        // Strip brackets (e.g. [::1]).
        if (addr.startsWith("[") && addr.endsWith("]")) {
            addr = addr.substring(1, addr.length() - 1);
        }
        // Accept only IP literals, so no DNS lookup is made for host names.
        boolean literal = addr.indexOf(':') > -1 /* IPv6 */
                || addr.chars().allMatch(c -> c == '.' || Character.isDigit(c)); /* IPv4 */
        if (!literal) {
            return false;
        }
        try {
            // Only IP literals reach this call, so getByName parses them without a DNS query; any
            // parse failure counts as not loopback.
            return InetAddress.getByName(addr).isLoopbackAddress();
        } catch (Exception ex) {
            return false;
        }
    }

    /** Normalize the mode header value; only {@code fill} and {@code refresh} are valid warming modes. */
    public static String normalizeMode(String mode) {
        if (null == mode) {
            return null;
        }
        // Matching ignores case and padding, so " Fill " becomes "fill".
        String m = mode.trim().toLowerCase();
        return (MODE_FILL.equals(m) || MODE_REFRESH.equals(m)) ? m : null;
    }

    /** Normalize the client-type header value to a known visitor type; unknown types are rejected. */
    public static String normalizeClientType(String clientType) {
        if (null == clientType) {
            return null;
        }
        String t = clientType.trim().toLowerCase();
        return VisitorTypes.active().isKnown(t) ? t : null;
    }
}
