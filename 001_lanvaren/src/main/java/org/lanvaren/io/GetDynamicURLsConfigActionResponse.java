/*
 * Carries a dynamic URLs config as one string; the constructor presets status OK but sets no
 * action, and the field starts null.
 */
package org.lanvaren.io;

public class GetDynamicURLsConfigActionResponse extends ActionResponse {
    public GetDynamicURLsConfigActionResponse() {
        setResponseStatus("OK");
    }

    private String dynamicURLsConfig;

    public String getDynamicURLsConfig() {
        return dynamicURLsConfig;
    }

    public void setDynamicURLsConfig(String dynamicURLsConfig) {
        this.dynamicURLsConfig = dynamicURLsConfig;
    }

}
