package org.lanvaren.plugin;

import java.util.Locale;

/**
 * The kinds a plugin may declare in the {@code kinds} entry of its manifest.
 *
 * <ul>
 *   <li>{@link #OBSERVE}</li>
 *   <li>{@link #SERVE} - serves responses from its own {@code /fc-x/<id>/} namespace.</li>
 *   <li>{@link #DECIDE}</li>
 *   <li>{@link #TRANSFORM}</li>
 *   <li>{@link #REPLACE}</li>
 *   <li>{@link #MANAGE}</li>
 * </ul>
 *
 * <p> {@link #DECIDE}, {@link #TRANSFORM} and {@link #REPLACE} are request-path kinds.
 */
public enum PluginKind {
  /**
   * The flag records whether the kind rides the request path; only DECIDE, TRANSFORM and REPLACE
   * set it.
   */
  OBSERVE(false),
  SERVE(false),
  DECIDE(true),
  TRANSFORM(true),
  REPLACE(true),
  MANAGE(false);

  private final boolean requestPath;

  PluginKind(final boolean requestPath) {
    this.requestPath = requestPath;
  }

  /**
   * @return whether the kind rides the request path
   */
  public boolean isRequestPath() {
    return requestPath;
  }

  /**
   * @return the manifest spelling ({@code observe}, {@code serve}, {@code decide},
   * {@code transform}, {@code replace}, {@code manage})
   */
  public String manifestName() {
    // Locale.ROOT keeps the spelling fixed under any default locale; with a Turkish locale, DECIDE
    // would otherwise lower-case to a dotless-i form that no manifest token matches.
    return name().toLowerCase(Locale.ROOT);
  }

  /**
   * Parses a manifest kind token.
   *
   * @param name the token
   * @return the kind, or {@code null} for an unknown name
   */
  public static PluginKind fromManifestName(final String name) {
    // The token is trimmed but matched case-sensitively: " serve " parses, while "Serve" yields
    // null.
    if (null == name)
      return null;
    for (final PluginKind kind : values()) {
      if (kind.manifestName().equals(name.trim()))
        return kind;
    }
    return null;
  }
}
