package org.lanvaren.module;

import java.util.Map;

/**
 * @deprecated The module SPI is retired in favour of the plugin model.
 */
@Deprecated
public interface LanvarenModule {

    /** Stable machine id used in config and diagnostics. */
    String id();

    /** Start the module. */
    void start(ModuleContext context);

    /** Stop the module. */
    void stop(boolean cleanup);

    /**
     * Called once the node mode is known. Modules with mode-conditional state
     * override this. Default: ignore.
     */
    default void onModeKnown(NodeMode mode) {
        // Default implementation does nothing.
    }

    /**
     * Management actions this module owns, keyed by action name. Default: none.
     */
    default Map<String, ManagementAction> managementActions() {
        // Map.of() is immutable, so a module that owns no actions returns a map callers cannot add
        // to.
        return Map.of();
    }

    /**
     * Bind this module's meters to the given meter registry. The parameter is
     * typed {@code Object} so this interface does not depend on the metrics library.
     */
    default void bindMeters(Object registry) { /* default no-op */ }
}
