package org.lanvaren.module;

/**
 * How this node is deployed; passed to a module ({@code onModeKnown}) so a module
 * can vary its behaviour by mode.
 *
 * @deprecated Modules are retired in favour of the plugin model.
 */
@Deprecated
public enum NodeMode { STANDALONE, FILTER }
