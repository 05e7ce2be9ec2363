package org.lanvaren.io;

import org.lanvaren.warmer.WarmerPreflight;

/**
 * Result of a warmer preflight - the plan data of org.lanvaren.warmer.WarmerPreflight,
 * or a status-"ERROR" answer naming the reason when the warmer is disabled or the
 * check fails.
 */
public class WarmerPreflightActionResponse extends ActionResponse {

    private WarmerPreflight preflight;


    /**
     * The no-arg form defaults to warmer-preflight with OK; preflight stays null until set.
     */
    public WarmerPreflightActionResponse() {
        setAction("warmer-preflight");
        setResponseStatus("OK");
    }

    public WarmerPreflightActionResponse(String action) {
        setAction(action);
        setResponseStatus("OK");
    }


    /** Status-"ERROR" answer with the given reason; chainable. */
    public WarmerPreflightActionResponse refuse(String reason) {
        // Any plan already set is kept. A disabled refusal leaves preflight null.
        setResponseStatus("ERROR");
        setErrorDescription(reason);
        return this;
    }

    public WarmerPreflight getPreflight() {
        return preflight;
    }

    public void setPreflight(WarmerPreflight preflight) {
        this.preflight = preflight;
    }

}
