/*
 * A reply with action set to ping and status OK, carrying no fields.
 */
package org.lanvaren.io;

public class PingActionResponse extends ActionResponse {
    public PingActionResponse() {
        setAction("ping");
        setResponseStatus("OK");
    }
}
