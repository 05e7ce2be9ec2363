package org.lanvaren.io;

/**
 * Management access denied - no or wrong API key.
 */
public class AccessDeniedActionResponse extends ActionResponse {

    public AccessDeniedActionResponse() {
        // The status is always ERROR. The description tells the caller how to send the API key.
        setResponseStatus("ERROR");
        setErrorDescription("Access denied to Management URI. Send this node's front-cache.api-key as 'Authorization: Bearer <api-key>'.");
    }
}
