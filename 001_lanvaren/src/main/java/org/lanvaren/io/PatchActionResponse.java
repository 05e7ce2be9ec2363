/*
 * A reply with action set to patch and status OK, carrying no fields.
 */
package org.lanvaren.io;

public class PatchActionResponse extends ActionResponse {
    public PatchActionResponse() {
        setAction("patch");
        setResponseStatus("OK");
    }

}
