package org.lanvaren.plugin.event;

import java.util.List;

/**
 * A configuration file was reloaded; {@code ok} tells whether the reload was accepted.
 */
public record ConfigReloaded(
        long time, String node, String site,
        /** The reloaded file. */
        String file,
        boolean ok,
        /** Number of entries loaded. */
        int entries,
        /** Reasons for a failed reload. */
        List<String> reasons
) implements FcEvent {

    public static final String TYPE = "config.reloaded";

    public ConfigReloaded {
        // List.copyOf makes reasons unmodifiable and throws NullPointerException on a null list or
        // element. Pass an empty list when ok is true.
        reasons = List.copyOf(reasons);
    }

    @Override
    public String type() {
        return TYPE;
    }
}
