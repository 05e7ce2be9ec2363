/*
 * Builds the OK reply to a key dump request; each setter replaces the whole action text, so the
 * last call wins.
 */
package org.lanvaren.io;

public class DumpKeysActionResponse extends ActionResponse{

    public DumpKeysActionResponse(){
        setAction("dumping keys is started - will be saved to ./warmer dir");
        setResponseStatus("OK");
    }

    public void setOutputFile(String outputFile) {
        setAction("dumping keys is started - will be saved to " + outputFile);
    }

    /**
     * The status stays OK; only the action text says nothing was started.
     */
    public void setAlreadyInProgress() {
        setAction("dumping keys is already in progress - request ignored");
    }
}
