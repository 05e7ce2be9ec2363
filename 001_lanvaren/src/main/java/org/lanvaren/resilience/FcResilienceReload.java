package org.lanvaren.resilience;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.lanvaren.plugin.host.CoreEvents;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies a change to conf/resilience.properties without a JVM restart.
 *
 * What changes:
 *
 * - Pool geometry: reapplied through FcThreadPools; its notes are returned as warnings.
 * - Breakers, bulkheads and time limiters: all dropped, so they are created anew from the
 *   reloaded config on next use. Circuit-breaker state is lost with them - an open circuit
 *   is closed again.
 */
public class FcResilienceReload {

    private static final Logger logger = LoggerFactory.getLogger(FcResilienceReload.class);

    private FcResilienceReload() {
    }

    /** What one reload did: where it read from, and the notes it produced. */
    public static record Result(String loadedFrom, List<String> warnings) {
    }

    /**
     * Re-reads resilience.properties and applies it.
     */
    public static Result reload() {
        // The config is read before anything is changed, so if reading fails the running pools and
        // breakers are left as they were.
        FcResilienceConfig config = FcResilienceConfig.reload();
        List<String> warnings = new ArrayList<String>();

        // pool geometry first, then the resolved resilience instances are dropped
        warnings.addAll(FcThreadPools.reapplyGeometry(config));

        // Required for the new config to apply, because the registries ignore the config for keys
        // that already exist.
        FcResilienceRegistry.invalidateAll();
        warnings.add("circuit-breaker state and the rolling metric windows were reset - an open circuit is now closed, and the realtime page will show a step change");

        logger.info("conf/resilience.properties reloaded from " + config.loadedFrom() + ", " + warnings.size() + " note(s)");
        CoreEvents.configReloaded("resilience.properties", true, -1, warnings);
        // The returned list is read-only; the same list is the one passed to CoreEvents above.
        return new Result(config.loadedFrom(), Collections.unmodifiableList(warnings));
    }
}
