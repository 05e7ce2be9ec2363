package org.lanvaren.plugin;

import java.util.List;

/**
 * A plugin's configuration (or a predicate expression) is unusable. Carries every reason found.
 */
public class PluginConfigException extends Exception {

  private static final long serialVersionUID = 1L;

  private final List<String> reasons;

  public PluginConfigException(final String reason) {
    super(reason);
    this.reasons = List.of(String.valueOf(reason));
  }

  public PluginConfigException(final List<String> reasons) {
    super(null == reasons ? null : String.join("; ", reasons));
    this.reasons = null == reasons ? List.of() : List.copyOf(reasons);
  }

  /**
   * The reasons, never {@code null}; for the single-message form, that one message.
   */
  public List<String> reasons() {
    return reasons;
  }
}
