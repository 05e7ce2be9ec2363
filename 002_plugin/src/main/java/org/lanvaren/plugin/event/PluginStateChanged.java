package org.lanvaren.plugin.event;

/**
 * A serving plugin changed state.
 */
public record PluginStateChanged(
        long time, String node, String site,
        String plugin,
        /** New state. */
        String state,
        /** Reason for the change. */
        String reason
) implements FcEvent {

    /**
     * Same type string for every state. The new state is carried in state.
     */
    public static final String TYPE = "plugin.state";

    @Override
    public String type() {
        return TYPE;
    }
}
