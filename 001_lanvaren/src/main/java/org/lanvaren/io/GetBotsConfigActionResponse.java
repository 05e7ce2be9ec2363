/*
 * Carries a bots config as one string; the constructor presets status OK and sets no action name.
 */
package org.lanvaren.io;

public class GetBotsConfigActionResponse extends ActionResponse {
    public GetBotsConfigActionResponse() {
        setResponseStatus("OK");
    }

    private String botsConfig;

    public String getBotsConfig() {
        return botsConfig;
    }

    public void setBotsConfig(String botsConfig) {
        this.botsConfig = botsConfig;
    }

}
