package org.lanvaren.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * The parsed and validated manifest of one plugin.
 *
 * <p> A plugin jar carries {@code META-INF/lanvaren-plugin.properties} with these
 * keys ({@link #parse} validates them together - every problem is reported at once and the
 * plugin refused):
 *
 * <pre>
 * id = geoip2
 * class = com.example.lanvaren.geoip.GeoIpPlugin
 * name = GeoIP2 enrichment
 * version = 1.0
 * vendor = Example
 * license = Apache 2.0
 * plugin-api = 1
 * kinds = observe, serve, decide, transform, replace, manage
 * config = plugin-geoip2.conf
 * cookies = fcgeo
 * challenges = js-proof
 * </pre>
 *
 * <ul>
 *   <li><b>id</b> - lowercase segment ({@link #ID}); the namespace token
 *       ({@code /fc-x/<id>/}).</li>
 *   <li><b>class</b> - the entry class implementing {@link LanvarenPlugin}.</li>
 *   <li><b>name</b>/<b>version</b>/<b>vendor</b>/<b>license</b> - descriptive
 *       (name defaults to the id).</li>
 *   <li><b>plugin-api</b> - the positive plugin-API major the plugin was built against.</li>
 *   <li><b>kinds</b> - what the plugin may build against, from {@link PluginKind}.</li>
 *   <li><b>config</b> - the plugin's own configuration file (plain .conf file name, under
 *       {@code conf/}).</li>
 *   <li><b>cookies</b> - the cookie names the plugin uses; optional, declared only by
 *       plugins with the <b>serve</b> kind.</li>
 *   <li><b>challenges</b> - challenge provider ids the plugin answers; optional, declared only
 *       by plugins with the <b>serve</b> kind.</li>
 * </ul>
 *
 * <p> Unknown keys are ignored with a warning.
 */
public final class PluginManifest {

  /** The resource a plugin jar carries. */
  public static final String RESOURCE = "META-INF/lanvaren-plugin.properties";

  /** The API generation this build of Lanvaren speaks. */
  public static final int PLUGIN_API = 1;

  /** The id grammar: short, lowercase, a safe namespace token. */
  public static final Pattern ID = Pattern.compile("[a-z][a-z0-9-]{1,30}");

  /** What a {@code class} entry may look like: a dotted Java class name. */
  private static final Pattern CLASS_NAME = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");

  /** What a {@code cookies} entry may look like. */
  public static final Pattern COOKIE_NAME = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.-]{0,63}");

  /** What a {@code challenges} entry may look like: a provider id segment. */
  public static final Pattern PROVIDER = Pattern.compile("[a-z][a-z0-9-]{0,30}");

  /** What a {@code config} entry may look like: one plain .conf file name. */
  private static final Pattern CONFIG_FILE = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9._-]{0,58}\\.conf");

  /**
   * Must list every key parse reads; a key missing here is still read but also reported as
   * unknown.
   */
  private static final Set<String> KEYS = Set.of("id", "class", "name", "version", "vendor",
    "license", "plugin-api", "kinds", "config", "cookies", "challenges");

  private final String id;
  private final String entryClass;
  private final String name;
  private final String version;
  private final String vendor;
  private final String license;
  private final int pluginApi;
  private final Set<PluginKind> kinds;
  private final String config;
  private final Set<String> cookies;
  private final Set<String> challenges;
  private final String source;
  private final List<String> warnings;

  private PluginManifest(final String id, final String entryClass, final String name, final String version,
                         final String vendor, final String license, final int pluginApi,
                         final Set<PluginKind> kinds, final String config, final Set<String> cookies,
                         final Set<String> challenges,
                         final String source, final List<String> warnings) {
    this.id = id;
    this.entryClass = entryClass;
    this.name = name;
    this.version = version;
    this.vendor = vendor;
    this.license = license;
    this.pluginApi = pluginApi;
    // The collections are wrapped read-only; parse builds fresh ones for each manifest and never
    // touches them afterwards.
    this.kinds = Collections.unmodifiableSet(kinds);
    this.config = config;
    this.cookies = Collections.unmodifiableSet(cookies);
    this.challenges = Collections.unmodifiableSet(challenges);
    this.source = source;
    this.warnings = Collections.unmodifiableList(warnings);
  }

  /**
   * Parses and validates a manifest's properties.
   *
   * @param properties the manifest content
   * @param source     the jar/path the manifest came from (diagnostics)
   * @return the validated manifest (advisory {@link #warnings} inside)
   * @throws IllegalArgumentException when the manifest is refused
   */
  public static PluginManifest parse(final Properties properties, final String source) {
    // Problems are collected rather than thrown one by one, so a single refusal lists every fault
    // in the manifest.
    final List<String> errors = new ArrayList<String>();
    final List<String> warnings = new ArrayList<String>();

    // The id must be 2 to 31 characters: "x" is refused, "ab" is accepted.
    final String id = value(properties, "id");
    if (null == id)
      errors.add("'id' is missing");
    else if (!ID.matcher(id).matches())
      errors.add("'id' must match " + ID.pattern() + ": '" + id + "'");

    final String entryClass = value(properties, "class");
    if (null == entryClass)
      errors.add("'class' is missing - the plugin's entry class, implementing " + LanvarenPlugin.class.getName());
    else if (!CLASS_NAME.matcher(entryClass).matches())
      errors.add("'class' is not a class name: '" + entryClass + "'");

    final String version = value(properties, "version");
    if (null == version)
      errors.add("'version' is missing");

    // Stays 0 when the value is missing or malformed; the refusal below then prevents 0 from ever
    // reaching a manifest.
    int pluginApi = 0;
    final String api = value(properties, "plugin-api");
    if (null == api)
      errors.add("'plugin-api' is missing - the API major the plugin was built against (this API is " + PLUGIN_API + ")");
    else {
      try {
        // "1.0" fails to parse and gets the "number" error; "0" or "-2" parse and get the
        // "positive" error.
        pluginApi = Integer.parseInt(api);
        if (pluginApi < 1)
          errors.add("'plugin-api' must be a positive major version: '" + api + "'");
      } catch (final NumberFormatException e) {
        errors.add("'plugin-api' must be a major version number: '" + api + "'");
      }
    }

    // EnumSet drops duplicates and iterates in enum order, so kindList() shows "observe, serve"
    // even for "kinds = serve, observe".
    final Set<PluginKind> kinds = EnumSet.noneOf(PluginKind.class);
    final String kindList = value(properties, "kinds");
    if (null == kindList)
      errors.add("'kinds' is missing - one or more of " + kindNames());
    else {
      // Blank pieces such as those in "observe,,serve" are skipped. "kinds = ," splits into no
      // pieces at all and lands on the empty check.
      for (final String k : kindList.split(",")) {
        if (k.isBlank())
          continue;
        final PluginKind kind = PluginKind.fromManifestName(k);
        if (null == kind)
          errors.add("'kinds' names an unknown kind '" + k.trim() + "' - known: " + kindNames());
        else
          kinds.add(kind);
      }
      // The empty error is added only when no other 'kinds' error exists, so "kinds = foo" reports
      // the unknown kind alone.
      if (kinds.isEmpty() && errors.stream().noneMatch(e -> e.startsWith("'kinds'")))
        errors.add("'kinds' is empty - one or more of " + kindNames());
    }

    final String config = value(properties, "config");
    // Optional. The grammar admits no '/' and no leading '.', so "../x.conf" and "sub/x.conf" are
    // refused; at most 59 characters may precede ".conf".
    if (null != config && !CONFIG_FILE.matcher(config).matches())
      errors.add("'config' must be a plain .conf file name under conf/ (HOCON): '" + config + "'");

    // Names are checked before the kind test, so a bad cookie name and a missing serve kind are
    // both reported.
    final Set<String> cookies = names(properties, "cookies", COOKIE_NAME, errors);
    final Set<String> challenges = names(properties, "challenges", PROVIDER, errors);
    // When 'kinds' itself was invalid, the set is empty here, so any declared cookies or
    // challenges add errors as well.
    if (!kinds.contains(PluginKind.SERVE)) {
      if (!cookies.isEmpty())
        errors.add("'cookies' needs kind 'serve' - only a plugin serving /fc-x/<id>/ reads or sets a cookie");
      if (!challenges.isEmpty())
        errors.add("'challenges' needs kind 'serve' - a challenge is a page the plugin serves");
    }

    // A TreeSet sorts the unknown keys, so the warning text is the same regardless of property
    // iteration order.
    final Set<String> unknown = new TreeSet<String>();
    for (final String key : properties.stringPropertyNames()) {
      if (!KEYS.contains(key))
        unknown.add(key);
    }
    if (!unknown.isEmpty())
      warnings.add("unknown key(s) ignored: " + String.join(", ", unknown));

    // Nothing is thrown until every check has run. The warnings are discarded when the manifest is
    // refused.
    if (!errors.isEmpty())
      throw new IllegalArgumentException("Plugin manifest " + source + " is refused: " + String.join("; ", errors));

    // id cannot be null here, because a missing id would have caused a throw above.
    final String name = value(properties, "name");
    return new PluginManifest(id, entryClass, null == name ? id : name, version,
      value(properties, "vendor"), value(properties, "license"), pluginApi, kinds, config, cookies, challenges, source, warnings);
  }

  /** Parses a comma list of declared names, validating each against the pattern. */
  private static Set<String> names(final Properties properties, final String key,
                                   final Pattern grammar, final List<String> errors) {
    // LinkedHashSet keeps declaration order and silently drops a repeated name.
    final Set<String> result = new LinkedHashSet<String>();
    final String list = value(properties, key);
    if (null == list)
      return result;
    for (final String n : list.split(",")) {
      // Each piece is trimmed, so "a, b" yields "a" and "b", and empty pieces from ",," are
      // skipped.
      final String name = n.trim();
      if (name.isEmpty())
        continue;
      if (!grammar.matcher(name).matches())
        errors.add("'" + key + "' names '" + name + "', which does not match " + grammar.pattern());
      else
        result.add(name);
    }
    return result;
  }

  /**
   * The synthesized manifest of a legacy module: a {@code manage} kind under its own id,
   * no configuration file, no cookies and no challenges.
   *
   * @param id         the module's id
   * @param entryClass the module's class name
   * @param version    the module's version
   * @param source     the jar/class name (diagnostics)
   * @return the synthesized manifest
   */
  public static PluginManifest forLegacyModule(final String id, final String entryClass,
                                               final String version, final String source) {
    // Built without parse, so the id is not checked against ID; pluginApi is set to the current
    // API.
    return new PluginManifest(id, entryClass, id, version, null, null, PLUGIN_API,
      EnumSet.of(PluginKind.MANAGE), null, Set.of(), Set.of(), source, List.of());
  }

  /**
   * A blank value counts as absent: "id =   " is treated the same as a missing id.
   */
  private static String value(final Properties properties, final String key) {
    String v = properties.getProperty(key);
    if (null == v)
      return null;
    v = v.trim();
    return v.isEmpty() ? null : v;
  }

  private static String kindNames() {
    final List<String> names = new ArrayList<String>();
    for (final PluginKind kind : PluginKind.values())
      names.add(kind.manifestName());
    return String.join(", ", names);
  }

  public String id() {
    return id;
  }

  public String entryClass() {
    return entryClass;
  }

  public String name() {
    return name;
  }

  public String version() {
    return version;
  }

  public String vendor() {
    return vendor;
  }

  public String license() {
    return license;
  }

  public int pluginApi() {
    return pluginApi;
  }

  public Set<PluginKind> kinds() {
    return kinds;
  }

  public boolean declares(final PluginKind kind) {
    return kinds.contains(kind);
  }

  /**
   * Whether any declared kind rides the request path.
   */
  public boolean isRequestPath() {
    // A single request-path kind is enough to make the whole plugin request-path.
    for (final PluginKind kind : kinds) {
      if (kind.isRequestPath())
        return true;
    }
    return false;
  }

  /**
   * The name of the plugin's own configuration file under {@code conf/} (such as
   * {@code plugin-geoip2.conf}), or {@code null}.
   *
   * @return the file name, or {@code null}
   */
  public String config() {
    return config;
  }

  /**
   * The cookie names the plugin declares.
   *
   * @return the cookie names (possibly empty)
   */
  public Set<String> cookies() {
    return cookies;
  }

  /**
   * The challenge provider ids the plugin declares.
   *
   * @return the provider ids (possibly empty)
   */
  public Set<String> challenges() {
    return challenges;
  }

  /**
   * Where the manifest came from.
   *
   * @return the source description
   */
  public String source() {
    return source;
  }

  /**
   * Advisory validation notes - not reasons to refuse.
   *
   * @return the warnings
   */
  public List<String> warnings() {
    return warnings;
  }

  /**
   * The comma-joined, ordered kind list for display.
   *
   * @return the kind names
   */
  public String kindList() {
    final List<String> names = new ArrayList<String>();
    for (final PluginKind kind : kinds)
      names.add(kind.manifestName());
    return String.join(", ", names);
  }

  @Override
  public String toString() {
    // The license part is omitted when it is null, e.g. "geoip2 1.0 (observe, serve; plugin-api 1;
    // Apache 2.0)".
    return id + " " + version + " (" + kindList() + "; plugin-api " + pluginApi + (null == license ? "" : "; " + license) + ")";
  }
}
