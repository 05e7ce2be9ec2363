package org.lanvaren.io;

/**
 * Response for the {@code get-plugin-config} action: the content of one
 * plugin config file (plugin id, file name, config text).
 */
public class GetPluginConfigActionResponse extends ActionResponse {

    /**
     * All three fields stay null until set. The constructor fills only the action and the status.
     */
    private String plugin;
    private String file;
    private String pluginConfig;

    public GetPluginConfigActionResponse() {
        setAction("get-plugin-config");
        setResponseStatus("OK");
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getPluginConfig() {
        return pluginConfig;
    }

    public void setPluginConfig(String pluginConfig) {
        this.pluginConfig = pluginConfig;
    }

}
