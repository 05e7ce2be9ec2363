package org.lanvaren.guard;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.lanvaren.FCConfig;
import org.lanvaren.bots.VisitorTypes;
import org.lanvaren.core.Cidr;
import org.lanvaren.core.CidrSet;
import org.lanvaren.core.EdgeToken;
import org.lanvaren.core.EvidenceCookies;
import org.lanvaren.core.RequestContext;
import org.lanvaren.guard.ratelimit.RateLimitPredicate;
import org.lanvaren.guard.ratelimit.RateLimitSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses predicate expressions from guard-rules.conf and bots.conf into predicate objects.<br />
 * <br />
 * Atoms:
 *
 * <ul>
 *   <li><code>host:ip</code> - whether the target host is an IP literal</li>
 *   <li><code>method:GET</code> - whether the request method equals the argument</li>
 *   <li><code>host~regex</code>, <code>ua~regex</code>, <code>uri~regex</code>,
 *       <code>query~regex</code>, <code>url~regex</code> - whether the value matches the regex</li>
 *   <li><code>ua-contains:text</code> - whether the User-Agent contains the text, case-insensitive</li>
 *   <li><code>client-type:NAME</code> - whether the request's visitor type is NAME or a type
 *       beneath it (not allowed in bots.conf)</li>
 *   <li><code>client-ip:LIST</code> - whether the resolved client address is in a comma-delimited
 *       list of addresses and CIDR blocks, in a file <code>@path</code> under LANVAREN_HOME/conf,
 *       or in a live IP list</li>
 *   <li><code>cookie:name</code> - whether the request carries a cookie with that name</li>
 *   <li><code>cookie-hmac:name</code> - whether the request holds a verified evidence cookie
 *       with that name</li>
 *   <li><code>header:name</code> - whether a request header is present;
 *       <code>header:name~regex</code> - whether its value matches</li>
 *   <li><code>request-type:TYPE</code> - toplevel, include or include-async</li>
 *   <li><code>rate:SPEC</code> - a rate limit, see {@link RateLimitSpec} (not allowed in bots.conf,
 *       cannot be negated)</li>
 *   <li><code>ext:NAME</code> - an {@link ExtPredicate} from an extension</li>
 *   <li><code>edge-token</code> - whether the request carries a valid edge token
 *       (not allowed in bots.conf)</li>
 * </ul>
 *
 * A leading bang (<code>!</code>) negates the predicate.
 */
public class GuardPredicateFactory {

    private static final Logger logger = LoggerFactory.getLogger(GuardPredicateFactory.class);

    // regex and substring predicates look at only this many characters of the value,
    // so a huge header cannot make matching expensive
    static final int MAX_MATCH_LENGTH = 8192;

    private static final Pattern IPV4 = Pattern.compile("^\\d{1,3}(?:\\.\\d{1,3}){3}$");

    private static final String EDGE_TOKEN = "edge-token";

    /**
     * Which configuration file a predicate expression is being parsed for.
     * Predicates that read the classification, count requests or identify the
     * hop a request came through are rejected in {@link #BOTS}.
     */
    public enum Scope {
        GUARD("guard-rules.conf"),
        BOTS("bots.conf");

        private final String file;

        Scope(final String file) {
            this.file = file;
        }

        public String getFile() {
            return file;
        }
    }

    /**
     * This may return null, and regexPredicate treats null as no match.
     */
    private interface ContextValue {
        String get(RequestContext context);
    }

    private interface ContextTest {
        boolean test(RequestContext context);
    }

    /**
     * Only static factory methods are used, so the class is not instantiated.
     */
    private GuardPredicateFactory() {
    }

    /**
     * Parses a predicate written for GUARD rules - everything this class can
     * express. Equivalent to {@code parse(expression, Scope.GUARD)}.
     */
    public static GuardPredicate parse(final String expression) {
        return parse(expression, Scope.GUARD, VisitorTypes.active());
    }

    /**
     * Parses a predicate for the given configuration file; the scope is used to
     * reject predicates that file cannot use.
     */
    public static GuardPredicate parse(final String expression,
                                       final Scope scope) {
        return parse(expression, scope, VisitorTypes.active());
    }

    /**
     * Parses a predicate for the given configuration file; the scope is used to
     * reject predicates that file cannot use.
     *
     * @param visitorTypes the type vocabulary {@code client-type:} is read against
     */
    public static GuardPredicate parse(final String expression,
                                       final Scope scope,
                                       final VisitorTypes visitorTypes) {
        // Null and blank expressions both reduce to "" and are refused.
        String rule = expression != null ? expression.trim() : "";

        if (rule.length() == 0) {
            throw new GuardConfigException("empty predicate");
        }

        boolean negated = false;

        // Only one bang is stripped. In "!!x" the second bang stays in front of the name, so the
        // rule is refused as unknown or malformed.
        if (rule.startsWith("!")) {
            negated = true;
            // The text is trimmed after the bang, so "! ua~bot" is accepted.
            rule = rule.substring(1).trim();
        }

        final GuardPredicate parsed = parsePositive(rule, scope, visitorTypes);

        if (!negated) {
            return parsed;
        }

        // a negated rate predicate would act as an exemption; exemptions are written
        // as an 'allow' rule above the rate rule instead
        if (parsed instanceof RateLimitPredicate) {
            throw new GuardConfigException("rate predicate cannot be negated in '!"
                    + rule
                    + "' - write the rule around the over-limit case and use an 'allow'"
                    + " rule above it for exemptions");
        }

        // the negation wraps the parsed predicate and keeps its plugin predicate visible
        final GuardPredicate delegate = parsed;
        // The caption is built once at parse time, not on every describe() call.
        final String caption = "!" + delegate.describe();

        // An exception thrown by the delegate is not caught here, so negation does not turn an
        // undecided predicate into a match. GuardRule.matches treats PredicateUndecided as no
        // match whether or not the predicate is negated.
        return new GuardPredicate() {

            @Override
            public boolean test(final RequestContext context) {
                return !delegate.test(context);
            }

            @Override
            public String describe() {
                return caption;
            }

            @Override
            public ExtPredicate pluginPredicate() {
                return delegate.pluginPredicate();
            }

        };
    }

    private static GuardPredicate parsePositive(final String rule,
                                                final Scope scope,
                                                final VisitorTypes types) {

        // Any form beginning with edge-token is routed here before the colon/tilde split. Bare
        // edge-token has neither separator and would otherwise be refused as malformed, and
        // edge-token:x would be reported as an unknown predicate instead of getting its own
        // message.
        if (EDGE_TOKEN.equals(rule)
                || rule.startsWith(EDGE_TOKEN + ":")
                || rule.startsWith(EDGE_TOKEN + "~")) {
            return parseEdgeToken(rule, scope);
        }

        final int tilde = rule.indexOf('~');
        final int colon = rule.indexOf(':');

        // Whichever separator comes first decides the form. In "uri~a:b" the tilde comes first, so
        // it is a regex on uri. In "header:x~y" the colon comes first, so it is the header form
        // with its own regex.
        if (tilde > -1 && (colon == -1 || colon > tilde)) {
            final String name = rule.substring(0, tilde).trim();
            final String regex = rule.substring(tilde + 1).trim();
            // The regex is compiled at parse time, so a bad pattern fails when the config loads
            // rather than on a request.
            final Pattern pattern = compile(regex, rule);

            // Names are case-sensitive, so "UA~x" is refused as unknown.
            switch (name) {
                case "ua":
                    return regexPredicate(rule, pattern, context -> context.getUserAgent());
                case "host":
                    return regexPredicate(rule, pattern, context -> context.getLanvaRenHost());
                case "uri":
                    return regexPredicate(rule, pattern, context -> context.getRequestURI());
                case "query":
                    return regexPredicate(rule, pattern, context -> context.getRequestQueryString());
                case "url":
                    return regexPredicate(rule, pattern, context -> GuardAction.requestURL(context));
                default:
                    throw new GuardConfigException("unknown predicate '"
                            + name
                            + "' in '"
                            + rule
                            + "'");
            }
        }

        if (colon == -1) {
            throw new GuardConfigException("malformed predicate '"
                    + rule
                    + "' (expected type:value or type~regex)");
        }

        final String name = rule.substring(0, colon).trim();
        final String argument = rule.substring(colon + 1).trim();

        switch (name) {
            case "host":

                if (!"ip".equals(argument)) {
                    throw new GuardConfigException("unknown host predicate '"
                            + argument
                            + "' in '"
                            + rule
                            + "' (only host:ip is supported)");
                }

                return simplePredicate(rule, context -> isIpLiteral(context.getLanvaRenHost()));
            case "method":
                // The argument is upper-cased, so method:get matches a GET request. The request's
                // method is then compared exactly.
                final String method = argument.toUpperCase();
                return simplePredicate(rule, context -> {
                    final HttpServletRequest request = context.getRequest();
                    // Without a servlet request, the method predicate never matches.
                    return request != null && method.equals(request.getMethod());
                });
            case "client-type":
                // classification in bots.conf is what computes the client type, so it
                // cannot be read there
                if (Scope.BOTS == scope) {
                    throw new GuardConfigException("'"
                            + rule
                            + "' cannot be used in "
                            + scope.getFile()
                            + " - classification is what computes the client type, so a rule"
                            + " reading it here is circular. Write the classification here and"
                            + " the reaction in guard-rules.conf");
                }

                // Type names are lower-cased with the root locale, so CLIENT-TYPE:Bot and
                // client-type:bot name the same type.
                final String wanted = argument.toLowerCase(Locale.ROOT);

                // the name is checked against the vocabulary passed in at parse time
                if (!types.isKnown(wanted)) {
                    throw new GuardConfigException("'"
                            + rule
                            + "' names no visitor type this node knows - expected "
                            + types.describeKnown()
                            + ", or a type bots.conf declares with '@type "
                            + wanted
                            + " like <bot|guest>'"
                            + ("browser".equals(wanted)
                                    ? " ('browser' was renamed to 'guest' in 2.9.0)"
                                    : ""));
                }

                // isA also accepts types beneath the wanted one, as described in the class
                // comment.
                return simplePredicate(rule, context -> VisitorTypes.isA(context.getVisitorType(),
                        context.getClientType(), wanted));
            case "ua-contains":

                if (argument.length() == 0) {
                    throw new GuardConfigException("ua-contains predicate needs a value in '"
                            + rule
                            + "'");
                }

                final String needle = argument.toLowerCase();

                return simplePredicate(rule, context -> {
                    final String ua = context.getUserAgent();
                    // capped like every regex subject
                    return ua != null && cap(ua).toLowerCase().contains(needle);
                });
            case "request-type":

                final String type = argument;

                if (type.length() == 0) {
                    throw new GuardConfigException("request-type predicate needs a value in '"
                            + rule
                            + "' (toplevel, include or include-async)");
                }

                // The request type is compared exactly and case-sensitively against the written
                // value.
                return simplePredicate(rule, context -> type.equals(context.getRequestType()));
            case "client-ip":

                // a leading @ names a live IP list or a file under conf/; otherwise the
                // argument is an inline list of addresses and CIDR blocks
                if (argument.startsWith("@") && IpLists.isLive(argument.substring(1).trim())) {

                    final String live = argument.substring(1).trim();
                    checkConfPath(live, rule);

                    // the list is looked up once, not per request
                    final IpLists.LiveList view = IpLists.get(live, rule);
                    // The live list is resolved once here. Each test then asks the same view.
                    return simplePredicate(rule, context -> view.contains(context.getResolvedClientIP()));

                }

                // The addresses are parsed once, at config load. Editing the file has no effect
                // until the rules are parsed again.
                final CidrSet networks = CidrSet.of(parseClientIpArgument(argument, rule));

                // matched against the resolved client address, not the socket's peer
                return simplePredicate(rule, context -> {
                    final String ip = context.getResolvedClientIP();
                    return ip != null && networks.contains(ip);
                });
            case "rate":

                // classification runs for every request including every include, so a
                // rate rule in bots.conf would count a page once per fragment
                if (Scope.BOTS == scope) {
                    throw new GuardConfigException("'"
                            + rule
                            + "' cannot be used in "
                            + scope.getFile()
                            + " - it counts, and classification runs for every request including"
                            + " every include, so it would spend a visitor's budget once per"
                            + " fragment of their page. Put the rate rule in guard-rules.conf and"
                            + " select on client-type: there");
                }

                // The rate predicate is returned unwrapped, so parse() can recognise it by type
                // and refuse a negation.
                return new RateLimitPredicate(RateLimitSpec.parse(argument, rule));
            case "cookie":

                final String cookieName = argument;

                if (cookieName.length() == 0) {
                    throw new GuardConfigException("cookie predicate needs a name in '"
                            + rule
                            + "'");
                }

                // The cookie name must match exactly, including case.
                return simplePredicate(rule, context -> context.getCookieNames().contains(cookieName));
            case "cookie-hmac":
                return parseCookieHmac(argument, rule);
            case "ext":
                return ExtPredicate.parse(argument, rule);
            case "header":
                final int headerTilde = argument.indexOf('~');

                if (headerTilde == -1) {
                    final String headerName = argument;
                    return simplePredicate(rule, context -> header(context, headerName) != null);
                }

                final String headerName = argument.substring(0, headerTilde).trim();
                // Only the first tilde splits the name from the regex, so the regex may itself
                // contain tildes. Matching uses find(), so the pattern is unanchored unless
                // written with anchors.
                final Pattern pattern = compile(argument.substring(headerTilde + 1).trim(), rule);

                return simplePredicate(rule, context -> {
                    final String value = header(context, headerName);
                    // capped like every regex subject: the value is whatever a client
                    // wrote in a header
                    return value != null && pattern.matcher(cap(value)).find();
                });
            default:
                throw new GuardConfigException("unknown predicate '"
                        + name
                        + "' in '"
                        + rule
                        + "'");
        }
    }

    private static GuardPredicate parseEdgeToken(final String rule,
                                                 final Scope scope) {

        if (!EDGE_TOKEN.equals(rule)) {
            throw new GuardConfigException("'"
                    + rule
                    + "' takes no argument - write 'edge-token' or '!edge-token'");
        }

        if (Scope.BOTS == scope) {
            throw new GuardConfigException("'"
                    + rule
                    + "' cannot be used in "
                    + scope.getFile()
                    + " - it identifies the hop a request came through, not the visitor;"
                    + " put it in guard-rules.conf");
        }

        // without a configured token no request carries one, so the rule is refused
        // rather than left to match nothing (or, negated, everything)
        if (!EdgeToken.isConfigured()) {
            throw new GuardConfigException("'"
                    + rule
                    + "' needs front-cache.edge-token in lanvaren.properties - without a"
                    + " token no request carries one, so '!edge-token' would match every request");
        }

        return simplePredicate(rule, context -> context.isEdgeTokenValid());
    }

    private static GuardPredicate parseCookieHmac(final String argument,
                                                  final String rule) {

        if (argument.length() == 0) {
            throw new GuardConfigException("cookie-hmac predicate needs a cookie name in '"
                    + rule
                    + "'");
        }

        // a name that is not a valid cookie name could never be held
        if (!EvidenceCookies.NAME.matcher(argument).matches()) {
            throw new GuardConfigException("'"
                    + argument
                    + "' is not a cookie name in '"
                    + rule
                    + "'");
        }

        // without a secret no cookie can be verified, so the rule is refused - the same
        // refusal edge-token gets
        if (!EvidenceCookies.isConfigured()) {
            throw new GuardConfigException("'"
                    + rule
                    + "' needs front-cache.visitor.cookie-secret (32 characters or more) in"
                    + " lanvaren.properties - without a secret no cookie can be verified, so"
                    + " '!"
                    + rule
                    + "' would match every request");
        }

        return simplePredicate(rule, context -> EvidenceCookies.holds(context, argument));

    }

    private static List<Cidr> parseClientIpArgument(final String argument,
                                                    final String rule) {

        if (argument.length() == 0) {
            throw new GuardConfigException("client-ip predicate needs an address, a CIDR block"
                    + " or @file in '"
                    + rule
                    + "'");
        }

        if (!argument.startsWith("@")) {

            final List<Cidr> networks = new ArrayList<>();

            // inline literals, separated by commas
            for (String token : argument.split(",")) {

                token = token.trim();

                if (token.length() == 0) {
                    continue;
                }

                final Cidr network = Cidr.parse(token);

                // unlike a line in a file, an unparseable inline entry is a config error
                if (null == network) {
                    throw new GuardConfigException("'"
                            + token
                            + "' is not an address or CIDR block in '"
                            + rule
                            + "' - expected e.g. 203.0.113.7 or 66.249.64.0/19");
                }

                networks.add(network);

            }

            // only commas were written
            if (networks.isEmpty()) {
                throw new GuardConfigException("client-ip predicate needs an address, a CIDR block"
                        + " or @file in '"
                        + rule
                        + "'");
            }

            return networks;

        }

        // The file name after @ is trimmed, so "@ list.txt" reads list.txt.
        return loadClientIpFile(argument.substring(1).trim(), rule);

    }

    private static List<Cidr> loadClientIpFile(final String name,
                                               final String rule) {

        // the file must be a plain path in the configuration directory
        checkConfPath(name, rule);

        final List<Cidr> networks = new ArrayList<>();
        InputStream in = null;
        BufferedReader reader = null;

        try {

            in = FCConfig.getConfigInputStream(name);

            if (null == in) {
                throw new GuardConfigException("can't read conf/"
                        + name
                        + " named by '"
                        + rule
                        + "'");
            }

            // Files are decoded as UTF-8.
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

            String line;
            int row = 0;

            // The row counts blank and comment lines too, so the logged row is the line number in
            // the file.
            while (null != (line = reader.readLine())) {

                row++;
                final String trimmed = line.trim();

                if (trimmed.length() == 0 || trimmed.startsWith("#")) {
                    continue;
                }

                final Cidr network = Cidr.parse(trimmed);

                if (null == network) {
                    // an unparseable line costs that line, not the file, and is logged
                    logger.error("Ignoring unparseable entry '"
                            + trimmed
                            + "' (conf/"
                            + name
                            + ":"
                            + row
                            + ") named by '"
                            + rule
                            + "' - expected an address or address/prefix");
                    continue;
                }

                networks.add(network);

            }

        } catch (final GuardConfigException e) {
            // This rethrows the factory's own errors as they are, so they are not re-wrapped by
            // the generic handler below.
            throw e;
        } catch (final Exception e) {
            throw new GuardConfigException("can't read conf/"
                    + name
                    + " named by '"
                    + rule
                    + "': "
                    + e.getMessage(), e);
        } finally {
            // Both are closed because the reader may be null while the stream is already open, for
            // example if building the reader threw. Close failures are ignored.
            close(reader);
            close(in);
        }

        // an empty list would make the rule match nothing without saying so
        if (networks.isEmpty()) {
            throw new GuardConfigException("conf/"
                    + name
                    + " named by '"
                    + rule
                    + "' holds no usable address blocks - a client-ip rule with an empty"
                    + " list matches nothing, silently");
        }

        return networks;

    }

    private static void checkConfPath(final String name,
                                      final String rule) {

        // A leading slash or backslash, any "..", any colon and any backslash are refused.
        // "bot-networks/googlebot.txt" passes, while "../x", "/etc/x" and "C:x" are refused.
        // "a..b.txt" is also refused, since ".." is checked anywhere.
        if (name.length() == 0
                || name.startsWith("/")
                || name.startsWith("\\")
                || name.indexOf("..") > -1
                // drive letters and backslashes
                || name.indexOf(':') > -1
                || name.indexOf('\\') > -1) {
            throw new GuardConfigException("'@"
                    + name
                    + "' in '"
                    + rule
                    + "' must be a plain path under LANVAREN_HOME/conf, e.g."
                    + " @bot-networks/googlebot.txt");
        }

    }

    /**
     * A close failure is swallowed, so it cannot replace the method's result or its exception.
     */
    private static void close(final Closeable closeable) {

        if (null == closeable) {
            return;
        }

        try {
            closeable.close();
        } catch (final Exception e) {
            // nothing to do about a stream failing to close
        }

    }

    /**
     * True if the target host is given as a numeric IP address rather than a name.
     * No DNS lookup is made.
     */
    static boolean isIpLiteral(final String host) {

        if (null == host || host.length() == 0) {
            return false;
        }

        // a colon is taken to mean an IPv6 literal
        if (host.indexOf(':') > -1) {
            // Any colon at all counts as an IPv6 literal. The rest of the host is not checked.
            return true;
        }

        return IPV4.matcher(host).matches();
    }

    private static String header(final RequestContext context,
                                 final String name) {

        final HttpServletRequest request = context.getRequest();

        if (request == null) {
            return null;
        }

        try {
            // A header that throws on read is treated as absent.
            return request.getHeader(name);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Caps a value to what a regex predicate is willing to match - see {@link #MAX_MATCH_LENGTH}
     */
    private static String cap(final String value) {

        // A null value becomes "", which a pattern can still match. The callers above test for
        // null first.
        if (value == null) {
            return "";
        }

        // A 10000-character value is matched on its first 8192 characters only. A match that lies
        // only beyond that point is not found.
        return value.length() > MAX_MATCH_LENGTH
                ? value.substring(0, MAX_MATCH_LENGTH)
                : value;
    }

    private static GuardPredicate regexPredicate(final String expression,
                                                 final Pattern pattern,
                                                 final ContextValue value) {
        return new GuardPredicate() {

            @Override
            public boolean test(final RequestContext context) {
                final String subject = value.get(context);
                // find() matches anywhere in the value. A regex must carry its own anchors to
                // match the whole value.
                return subject != null && pattern.matcher(GuardPredicateFactory.cap(subject)).find();
            }

            @Override
            public String describe() {
                return expression;
            }

        };
    }

    private static GuardPredicate simplePredicate(final String expression,
                                                  final ContextTest test) {
        return new GuardPredicate() {

            @Override
            public boolean test(final RequestContext context) {
                return test.test(context);
            }

            @Override
            public String describe() {
                return expression;
            }

        };
    }

    /**
     * The first argument is the regex text. The second is the whole predicate, which is quoted in
     * the error.
     */
    private static Pattern compile(final String regex,
                                   final String expression) {
        try {
            return Pattern.compile(regex);
        } catch (final PatternSyntaxException e) {
            throw new GuardConfigException("invalid regex in '"
                    + expression
                    + "': "
                    + e.getMessage(), e);
        }
    }
}
