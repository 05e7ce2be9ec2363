package org.lanvaren.io;

/**
 * Carries the resilience config as one string. Status is preset to "OK" and no action is set.
 */
public class GetResilienceConfigActionResponse extends ActionResponse {
    public GetResilienceConfigActionResponse() {
        setResponseStatus("OK");
    }

    private String resilienceConfig;

    public String getResilienceConfig() {
        return resilienceConfig;
    }

    public void setResilienceConfig(String resilienceConfig) {
        this.resilienceConfig = resilienceConfig;
    }

    /**
     * @deprecated Legacy name of {@link #getResilienceConfig()}.
     */
    @Deprecated
    public String getHystrixConfig() {
        return resilienceConfig;
    }

    /** @deprecated See {@link #getHystrixConfig()}. Only fills the resilience config when it is not yet set. */
    @Deprecated
    public void setHystrixConfig(String hystrixConfig) {
        // The legacy setter fills the field only when it is null, so it never replaces a value
        // from setResilienceConfig. In the reverse order, setResilienceConfig overwrites it.
        if (null == this.resilienceConfig) {
            this.resilienceConfig = hystrixConfig;
        }
    }

}
