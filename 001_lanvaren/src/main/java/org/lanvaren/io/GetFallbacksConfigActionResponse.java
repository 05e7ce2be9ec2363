/*
 * Carries a fallbacks config as one string; status is preset to OK, no action is set, and the
 * config starts null.
 */
package org.lanvaren.io;

public class GetFallbacksConfigActionResponse extends ActionResponse {
    public GetFallbacksConfigActionResponse() {
        setResponseStatus("OK");
    }

    private String fallbacksConfig;

    public String getFallbacksConfig() {
        return fallbacksConfig;
    }

    public void setFallbacksConfig(String fallbacksConfig) {
        this.fallbacksConfig = fallbacksConfig;
    }

}
