package org.lanvaren.resilience;

/**
 * Thrown for a failed guarded execution; carries the command key and the event type that was
 * recorded for it.
 */
public class FcCommandException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String commandKey;
    private final FcEventType failureType;

    /**
     * commandKey and failureType are stored as given, with no null check, so either getter can
     * return null.
     */
    public FcCommandException(String commandKey, FcEventType failureType, String message, Throwable cause) {
        super(message, cause);
        this.commandKey = commandKey;
        this.failureType = failureType;
    }

    public String getCommandKey() {
        return commandKey;
    }

    /** The event type of this failure. */
    public FcEventType getFailureType() {
        return failureType;
    }
}
