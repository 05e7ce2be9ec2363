package org.lanvaren.plugin.serve;

import java.io.IOException;

/**
 * A plugin-path endpoint.
 */
@FunctionalInterface
public interface PluginEndpoint {

    /** Serves the request. */
    void handle(PluginRequest request, PluginResponse response) throws IOException;
}
