package org.lanvaren.io;

import org.lanvaren.warmer.WarmerStatus;

/**
 * Result of the warmer control actions: the current status (all actions) — on refused
 * commands alongside the status-"ERROR" answer naming the reason (gate refusal or
 * illegal state transition).
 */
public class WarmerStatusActionResponse extends ActionResponse {

    private WarmerStatus warmer;


    /**
     * The no-arg form defaults to warmer-status with OK; warmer stays null until set.
     */
    public WarmerStatusActionResponse() {
        setAction("warmer-status");
        setResponseStatus("OK");
    }

    public WarmerStatusActionResponse(String action) {
        setAction(action);
        setResponseStatus("OK");
    }


    /** Status-"ERROR" answer with the given reason; chainable. */
    public WarmerStatusActionResponse refuse(String reason) {
        // The status is left as set, so refused control actions still carry the current warmer
        // status.
        setResponseStatus("ERROR");
        setErrorDescription(reason);
        return this;
    }

    public WarmerStatus getWarmer() {
        return warmer;
    }

    public void setWarmer(WarmerStatus warmer) {
        this.warmer = warmer;
    }

}
