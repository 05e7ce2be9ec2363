package org.lanvaren.plugin;

import com.typesafe.config.Config;

import java.util.List;
import java.util.Map;

import org.lanvaren.plugin.decide.GuardPredicateProvider;
import org.lanvaren.plugin.event.EventListener;
import org.lanvaren.plugin.serve.PluginEndpoint;

/**
 * What every Lanvaren plugin class implements. The entry class is named by the <b>class</b>
 * entry of the plugin's {@code META-INF/lanvaren-plugin.properties}
 * (see {@link PluginManifest}).  The <b>kinds</b> entry declares what it may do
 * (see {@link PluginKind}).
 *
 * <pre>
 * public final class CheckPlugin implements LanvarenPlugin {
 *
 *     private Observer observer;
 *
 *     &#64;Override
 *     public void start(final PluginContext context) {
 *         this.observer = new Observer(context);
 *     }
 *
 *     &#64;Override
 *     public List&lt;EventListener&gt; eventListeners() {
 *         return List.of(observer);
 *     }
 *
 *     &#64;Override
 *     public PluginEndpoint endpoint() {
 *         return observer;                          // may be null for a pure event observer
 *     }
 * }
 * </pre>
 */
public interface LanvarenPlugin {

  /**
   * Checks the plugin's part of the configuration, and throws
   * {@link PluginConfigException} when it is unusable (a mandatory setting is missing, a
   * duration does not parse, a count is not positive, ...).
   *
   * @param config the plugin's configuration
   */
  default void validateConfig(final Config config) throws PluginConfigException {
  }

  /**
   * Applies the plugin's part of the configuration.
   *
   * @param config the plugin's configuration
   */
  default void configure(final Config config) throws PluginConfigException {
  }

  /**
   * Starts the plugin.
   *
   * @param context the services the host hands the plugin
   */
  void start(PluginContext context);

  /**
   * Stops the plugin.
   *
   * @param shutdown whether the whole node is being shut down, or only this plugin is stopped
   */
  default void stop(final boolean shutdown) {}

  /**
   * Reacts to the node's operating mode becoming known.
   *
   * @param mode the node's operating mode - see {@link NodeMode}
   */
  default void onModeKnown(final NodeMode mode) {}

  /**
   * The plugin's event listeners; empty by default.
   */
  default List<EventListener> eventListeners() {
    // Returns an immutable empty list, so a plugin without listeners needs no override and callers
    // can iterate without a null check.
    return List.of();
  }

  /**
   * The plugin's endpoint under {@code /fc-x/<id>/}; {@code null} when it serves nothing.
   */
  default PluginEndpoint endpoint() {
    // Null, not an empty endpoint, is the signal that the plugin serves nothing under its
    // /fc-x/<id>/ namespace; callers must check for it.
    return null;
  }

  /**
   * The plugin's predicate grammars; empty by default.
   */
  default List<GuardPredicateProvider> predicates() {
    // Immutable empty list: by default the plugin contributes no predicate grammars.
    return List.of();
  }

  /**
   * The plugin's operator actions by name; empty by default.
   */
  default Map<String, ManagementAction> managementActions() {
    // Immutable empty map: by default the plugin offers no operator actions.
    return Map.of();
  }

  /**
   * Binds the plugin's metric meters to the given meter registry.
   *
   * @param meterRegistry the host's meter registry
   */
  default void bindMeters(final Object meterRegistry) {
  }
}
