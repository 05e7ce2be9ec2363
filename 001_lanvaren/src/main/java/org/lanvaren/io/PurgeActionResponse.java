/*
 * A reply preset to status OK whose action field holds a whole sentence.
 */
package org.lanvaren.io;

public class PurgeActionResponse extends ActionResponse {
    public PurgeActionResponse() {
        setAction("purge of expired entries is started");
        setResponseStatus("OK");
    }

}
