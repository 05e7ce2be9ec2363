package org.lanvaren.plugin.event;

/**
 * An origin circuit changed state.
 */
public record CircuitStateChanged(
        long time, String node, String site,
        String commandKey,
        /** Previous state. */
        String from,
        /** New state. */
        String to,
        float failureRate
) implements FcEvent {

    /**
     * type() returns this for every instance, whatever the from and to states.
     */
    public static final String TYPE = "circuit.changed";

    @Override
    public String type() {
        return TYPE;
    }
}
