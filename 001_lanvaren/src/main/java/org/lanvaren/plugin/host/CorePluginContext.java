package org.lanvaren.plugin.host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.lanvaren.FCConfig;
import org.lanvaren.cache.CacheManager;
import org.lanvaren.cache.CacheProcessor;
import org.lanvaren.core.EvidenceCookies;
import org.lanvaren.license.BuildInfo;
import org.lanvaren.plugin.PluginKind;
import org.lanvaren.plugin.PluginManifest;
import org.lanvaren.plugin.serve.EvidenceSigner;
import org.lanvaren.warmer.WarmRequest;

/**
 * The node's {@link BundledPluginContext}. A node without the evidence-cookie
 * key cannot sign at all, and says so by handing out no {@link EvidenceSigner}.
 */
final class CorePluginContext implements BundledPluginContext {

    /**
     * Keyed client-key hashing needs a secret only this node holds. Randomised per
     * process rather than fixed: a fixed or guessable key would make the hash
     * reversible.
     */
    private static final byte[] CLIENT_KEY_SECRET = new byte[32];
    static {
        // A fresh secret per process, so hashes of the same client key differ across restarts and
        // across nodes.
        new SecureRandom().nextBytes(CLIENT_KEY_SECRET);
    }
    private static final ThreadLocal<Mac> HMAC = ThreadLocal.withInitial(() -> {
        try {
            // Mac is not thread-safe: one instance per thread
            Mac mac = Mac.getInstance("HmacSHA256");
            // Every thread's Mac uses the same process secret, so hashes agree across threads.
            mac.init(new SecretKeySpec(CLIENT_KEY_SECRET, "HmacSHA256"));
            return mac;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 is not available", e);
        }
    });

    /** The first 16 bytes of the HMAC, hex-encoded. */
    static String hash(String key) {
        if (null == key) return null;
        // doFinal resets the Mac, so each thread can reuse its instance for the next key.
        byte[] mac = HMAC.get().doFinal(key.getBytes(StandardCharsets.UTF_8));
        // The 32-byte HMAC-SHA256 is cut to 16 bytes, giving 32 hex characters.
        return HexFormat.of().formatHex(mac, 0, 16);
    }

    private final PluginManifest manifest;
    private final String publicDomain;
    private final PluginScheduler scheduler;

    CorePluginContext(PluginManifest manifest, String publicDomain) {
        // Without a scheduler, scheduler() returns null.
        this(manifest, publicDomain, null);
    }

    CorePluginContext(PluginManifest manifest, String publicDomain, PluginScheduler scheduler) {
        this.manifest = manifest;
        this.publicDomain = publicDomain;
        this.scheduler = scheduler;
    }

    @Override public PluginManifest manifest() { return manifest; }
    @Override public String publicDomain() { return publicDomain; }
    @Override public String nodeId() { return FCConfig.getProperty("front-cache.id"); }
    @Override public String coreVersion() {
        return BuildInfo.current().getVersion();
    }
    @Override public String hashClientKey(String clientKey) {
        return hash(clientKey);
    }

    @Override
    public File lanvarenHome() {
        // The node's home (-Dlanvaren.home, else $LANVAREN_HOME). With neither set this yields null,
        // and dataDirectory() then yields null too.
        return FCConfig.getHome();
    }

    @Override
    public File dataDirectory() {
        File home = lanvarenHome();
        if (null == home) return null;
        // keyed by the plugin id from its manifest
        File dir = new File(home, "plugins/" + manifest.id() + "/data");
        // Resolves to <home>/plugins/<id>/data. An existing directory is reused; one that cannot
        // be created yields null.
        return !dir.isDirectory() && !dir.mkdirs() ? null : dir;
    }

    @Override
    public EvidenceSigner evidenceSigner() {
        // only for a serving plugin that has a cookie to put it in, on a node that holds
        // the signing key
        if (!manifest.declares(PluginKind.SERVE)) return null;
        // A plugin that names no cookie gets no signer, since sign() would refuse every cookie.
        if (manifest.cookies().isEmpty()) return null;
        if (!EvidenceCookies.isConfigured()) return null;
        // A new signer on every call; callers must handle null.
        return new CoreEvidenceSigner(manifest);
    }

    @Override
    public ScheduledExecutorService scheduler() {
        return scheduler;
    }

    @Override
    public int writeList(String relativePath, List<String> hosts) throws IOException {
        // only a manage plugin may write a list
        if (!manifest.declares(PluginKind.MANAGE)) {
            throw new UnsupportedOperationException("plugin '" + manifest.id()
                    + "' does not declare kind 'manage' - writing a list the core decides on is a manage plugin's");
        }
        // The kind check runs before anything is written.
        return PluginLists.write(manifest.id(), relativePath, hosts);
    }

    @Override
    public String property(String key) {
        return FCConfig.getProperty(key);
    }

    @Override
    public CacheProcessor existingCacheProcessor() {
        return CacheManager.existingInstance();
    }

    @Override
    public String warmRequestToken() {
        return WarmRequest.token();
    }
}
