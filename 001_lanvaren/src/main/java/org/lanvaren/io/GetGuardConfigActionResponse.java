/*
 * Carries a guard config string; the constructor presets status OK, sets no action, and leaves the
 * config null until set.
 */
package org.lanvaren.io;

public class GetGuardConfigActionResponse extends ActionResponse {

    private String guardConfig;

    public GetGuardConfigActionResponse() {
        setResponseStatus("OK");
    }

    public String getGuardConfig() {
        return guardConfig;
    }

    public void setGuardConfig(String guardConfig) {
        this.guardConfig = guardConfig;
    }

}
