package org.lanvaren.module;

import java.io.IOException;

import org.lanvaren.io.ActionResponse;

/**
 * A management action a module owns.
 *
 * @deprecated Modules are retired in favour of the plugin model.
 */
@Deprecated
public interface ManagementAction {
    /** Human-readable description of the action. */
    String description();

    /**
     * Any IOException from reading the request body or opening raw output propagates to the
     * caller.
     */
    ActionResponse handle(ManagementRequest request) throws IOException;
}
