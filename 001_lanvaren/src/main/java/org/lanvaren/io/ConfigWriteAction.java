package org.lanvaren.io;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.lanvaren.FCConfig;
import org.lanvaren.LanvaRenEngine;
import org.lanvaren.bots.BotClassifier;
import org.lanvaren.plugin.host.LanvarenPlugins;
import org.lanvaren.resilience.FcResilienceReload;
import org.lanvaren.resilience.fr.FallbackResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a whole config file in LANVAREN_HOME/conf:
 *   - the content is validated before it is written, and an invalid content
 *     is not written at all
 *   - concurrent editing is detected via the content hash sent with the request:
 *     if the file changed on this node since it was read, the write is
 *     refused and the current content handed over
 *   - before the overwrite, the present file is backed up
 *   - apply runs the file's reload right away
 *
 * Every write needs a configured API key on the node.
 */
public class ConfigWriteAction {

    private static final Logger logger = LoggerFactory.getLogger(ConfigWriteAction.class);

    /**
     * the property that turns config writes on or off (default on)
     */
    public static final String CONFIG_WRITE_PROPERTY = "front-cache.management.config-write";

    /**
     * the prefix in the 'file' request field for a plugin's own config
     * instead of a core file id
     */
    public static final String PLUGIN_PREFIX = "plugin:";

    /**
     * Applies an already written core config file.
     */
    interface Applier {
        List<String> apply(ConfigFile configFile);
    }

    /**
     * the file a request addressed: its on-disk name, its validation and its
     * reapplication
     */
    private record Target(String fileName, Function<String, List<String>> validator, Supplier<List<String>> applier) {
    }

    private ConfigWriteAction() {
    }

    public static SetConfigActionResponse perform(String fileId,
                                                  String content,
                                                  String baseHash,
                                                  boolean apply,
                                                  boolean authorizedToWrite) {
        return perform(fileId, content, baseHash, apply, authorizedToWrite, LIVE_APPLIER);
    }

    /**
     * This does the same as the public perform, with the applier passed in. The public perform
     * uses LIVE_APPLIER. One write at a time, so a base hash is compared with what is on disk
     * when it is written.
     */
    static synchronized SetConfigActionResponse perform(String fileId,
                                           String content,
                                           String baseHash,
                                           boolean apply,
                                           boolean authorizedToWrite,
                                           Applier applier) {
        SetConfigActionResponse aResponse = new SetConfigActionResponse();

        // Each refusal returns before anything is read or written. The order is key, switch,
        // target, content, conf directory, validation.
        if (!authorizedToWrite) {
            aResponse.refuse("config writes require a configured front-cache.api-key on this node - " +
                    "an un-keyed node is readable but not writable");
            return aResponse;
        }

        // Only a value of "true" in any case keeps writes on. Any other value turns them off, and
        // so does a typo.
        if (!Boolean.parseBoolean(FCConfig.getProperty(CONFIG_WRITE_PROPERTY, "true"))) {
            aResponse.refuse("config writes are disabled on this node (" + CONFIG_WRITE_PROPERTY + "=false)");
            return aResponse;
        }

        Target target = target(fileId, applier);

        if (null == target) {
            aResponse.refuse("unknown 'file' - expected one of " + ConfigFile.ids() +
                    ", or " + PLUGIN_PREFIX + "<id> for a loaded plugin with a config");
            return aResponse;
        }

        String fileName = target.fileName();
        // The file name is in the response even when a later check refuses.
        aResponse.setFile(fileName);

        if (null == content) {
            aResponse.refuse("'content' is required - the whole file, not a patch");
            return aResponse;
        }

        // normalize the content before it is validated and written
        String normalized = ConfigFileStore.normalize(content);

        File file = FCConfig.getWritableConfigFile(fileName);
        if (null == file) {
            aResponse.refuse("this node has no LANVAREN_HOME/conf directory on disk, so there is no file to write - " +
                    "its configuration comes from the classpath");
            return aResponse;
        }

        // The normalized text is validated. It is the same text that is compared and written
        // below.
        List<String> validationErrors = target.validator().apply(normalized);
        if (!validationErrors.isEmpty()) {
            aResponse.setValidationErrors(validationErrors);
            aResponse.refuse(fileName + " was NOT written - " + validationErrors.size() +
                    (null == ConfigFile.byId(fileId) ? " reason(s) the plugin refuses it" : " line(s) cannot be used"));
            return aResponse;
        }

        try {
            String onDisk = ConfigFileStore.readOnDisk(file);

            // A blank or absent baseHash skips the check. The sent hash is trimmed and compared
            // ignoring case.
            if (null != baseHash && 0 < baseHash.trim().length()) {
                if (!baseHash.trim().equalsIgnoreCase(ConfigFileStore.hash(onDisk))) {
                    aResponse.setCurrentContent(onDisk);
                    aResponse.refuse(fileName + " changed on this node since it was read - nothing was written. " +
                            "The current content is in 'currentContent'.");
                    return aResponse;
                }
            } else {
                aResponse.addWarning("saved without a concurrency check - no 'baseHash' was sent, " +
                        "so a change made on this node since the file was read would have been overwritten");
            }

            // This is taken before the write, because afterwards the file always exists.
            boolean created = !file.exists();

            // Identical content is neither backed up nor rewritten. It is still applied below when
            // apply is set.
            if (normalized.equals(onDisk)) {
                aResponse.addWarning("the content is identical to what is on disk - nothing was written");
            } else {
                // The backup comes first. If it throws, the write is skipped and the present file
                // stays as it was.
                aResponse.setBackupFile(ConfigFileStore.backup(file));
                ConfigFileStore.write(file, normalized);
                aResponse.setWritten(true);
            }

            if (created) {
                // a bundled default of the same name is shadowed from now on - the operator must know
                aResponse.addWarning("conf/" + fileName + " did not exist and was created - if this node was " +
                        "using a bundled default of the same name, this file now shadows it");
            }

            // The size is the UTF-8 byte count of the normalized text. It is logged even when
            // nothing was written.
            logger.info("set-config wrote conf/" + fileName + " (" + normalized.getBytes(StandardCharsets.UTF_8).length +
                    " bytes, written=" + aResponse.isWritten() + ", backup=" + aResponse.getBackupFile() + ")");
        } catch (Exception e) {
            logger.error("Can't write conf/" + fileName, e);
            // A failure while reading, hashing, backing up or writing refuses the request, and
            // apply is never run.
            aResponse.refuse("can't write conf/" + fileName + " - " + e.getMessage());

            return aResponse;
        }

        // A written file with apply=false still returns without a refusal. Only the warning says
        // the running node is on the old configuration.
        if (!apply) {
            aResponse.addWarning("written but NOT applied (apply=false) - the running node still has the " +
                    "previous configuration until it is reloaded");
            return aResponse;
        }

        try {
            // The applier's warnings are appended to the response. applied is set only when the
            // reload did not throw.
            aResponse.getWarnings().addAll(target.applier().get());
            aResponse.setApplied(true);
        } catch (Exception e) {
            // the file is written, but the running node keeps its previous config
            logger.error("conf/" + fileName + " was written but could not be applied", e);
            aResponse.addWarning("written, but applying it failed (" + e.getMessage() +
                    ") - the running node still has the previous configuration");
        }

        return aResponse;
    }

    /**
     * resolves the 'file' request field (a core config file id, or
     * plugin:<id> for a loaded plugin's own config) to its target;
     * null = unknown id / unknown plugin / the plugin has no config file
     */
    private static Target target(String fileId, Applier applier) {
        // A core id is tried first. After that, only a field that starts with "plugin:" once
        // trimmed is considered.
        ConfigFile configFile = ConfigFile.byId(fileId);

        if (null != configFile) {
            return new Target(configFile.getFileName(),
                    content -> ConfigFileValidator.validate(configFile, content),
                    () -> applier.apply(configFile));
        }

        if (null != fileId && fileId.trim().startsWith(PLUGIN_PREFIX)) {
            // Only the whole field is trimmed, so "plugin: foo" gives the plugin id " foo".
            String pluginId = fileId.trim().substring(PLUGIN_PREFIX.length());
            // A plugin without a config file gives null and falls through to the unknown-file
            // refusal.
            String fileName = LanvarenPlugins.configFile(pluginId);

            if (null != fileName) {
                return new Target(fileName,
                        content -> LanvarenPlugins.validateConfig(pluginId, content),
                        () -> applyPluginConfig(pluginId));
            }
        }

        return null;
    }

    /**
     * reloads an already written plugin config; a failed reload throws
     */
    private static List<String> applyPluginConfig(String pluginId) {
        LanvarenPlugins.ConfigReload reload = LanvarenPlugins.reloadConfig(pluginId);

        if (!reload.ok()) {
            // The throw makes perform report the joined reload errors as a failed apply, with
            // applied left false.
            throw new IllegalStateException(String.join("; ", reload.errors()));
        }

        return List.of("plugin '" + pluginId + "' is " + reload.state() + " on the new config");
    }

    /**
     * the live reload of each core config file
     */
    static final Applier LIVE_APPLIER = new Applier() {
        @Override
        public List<String> apply(ConfigFile configFile) {
            List<String> warnings = new ArrayList<>();

            // An exception from any of these reloads is caught in perform. It is reported as
            // written but not applied.
            switch (configFile) {
                case BOTS:
                    BotClassifier.reload();
                    break;
                case GUARD_RULES:
                    LanvaRenEngine.getLanvaRen().getGuardRuleEngine().reload();
                    break;
                case FALLBACKS:
                    // rebuild the fallback resolver
                    FallbackResolverFactory.destroy();
                    FallbackResolverFactory.init(LanvaRenEngine.getLanvaRen().getFcHttpClient());
                    break;
                case DYNAMIC_URLS:
                    // The warning carries the number of patterns that the reload reports as
                    // active.
                    warnings.add(FCConfig.reloadDynamicURLs() + " dynamic URL pattern(s) are now active");
                    break;
                case RESILIENCE:
                    // the reload reports its own warnings
                    warnings.addAll(FcResilienceReload.reload().warnings());
                    break;
            }

            return warnings;
        }
    };
}
