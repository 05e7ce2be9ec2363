package org.lanvaren.plugin.event;

/**
 * An origin request failed.
 */
public record OriginError(
        long time, String node, String site,
        String requestId,
        /** The failing origin command. */
        String command,
        /** The failure kind. */
        String failure,
        /** The origin's status. */
        int status,
        String uri,
        String cause,
        long latencyMillis
) implements FcEvent {

    /**
     * This type string is the same for every event. Failure kind and status vary in the fields,
     * not the type.
     */
    public static final String TYPE = "origin.error";

    @Override
    public String type() {
        return TYPE;
    }
}
