package org.lanvaren.plugin.event;

/** A fallback response was served because the origin failed. */
public record FallbackServed(
        long time, String node, String site,
        String requestId,
        String command,
        /** The origin failure. */
        String failure,
        String uri,
        String cause
) implements FcEvent {

    /**
     * This type string is the same for every instance. Listeners select events by record class.
     */
    public static final String TYPE = "fallback.served";

    @Override
    public String type() {
        return TYPE;
    }
}
