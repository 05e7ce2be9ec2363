package org.lanvaren.plugin;

/**
 * The node's operating mode, delivered to plugins through {@link LanvarenPlugin#onModeKnown}.
 */
public enum NodeMode {
  /**
   * The only two modes; a switch over this enum must handle both.
   */
  STANDALONE,
  FILTER
}
