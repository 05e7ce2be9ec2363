/*
 * Forwards each of the ten PluginContext calls unchanged to the wrapped context and returns its
 * result. A dropped-in plugin therefore sees the same manifest, directories, signer and scheduler
 * as the context it wraps, and this class adds no state or checks of its own.
 */
package org.lanvaren.plugin.host;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.lanvaren.plugin.PluginContext;
import org.lanvaren.plugin.PluginManifest;
import org.lanvaren.plugin.serve.EvidenceSigner;

/**
 * The context of a dropped-in plugin: passes every call on to the context it wraps.
 */
final class DroppedInPluginContext implements PluginContext {

    /**
     * The wrapped context, fixed at construction; every method below reads only this field.
     */
    private final PluginContext delegate;

    DroppedInPluginContext(final PluginContext delegate) {
        this.delegate = delegate;
    }

    @Override
    public PluginManifest manifest() {
        return this.delegate.manifest();
    }

    @Override
    public String publicDomain() {
        return this.delegate.publicDomain();
    }

    @Override
    public String nodeId() {
        return this.delegate.nodeId();
    }

    @Override
    public String coreVersion() {
        return this.delegate.coreVersion();
    }

    @Override
    public File lanvarenHome() {
        return this.delegate.lanvarenHome();
    }

    @Override
    public File dataDirectory() {
        return this.delegate.dataDirectory();
    }

    @Override
    public String hashClientKey(final String clientKey) {
        return this.delegate.hashClientKey(clientKey);
    }

    @Override
    public EvidenceSigner evidenceSigner() {
        return this.delegate.evidenceSigner();
    }

    @Override
    public ScheduledExecutorService scheduler() {
        return this.delegate.scheduler();
    }

    /**
     * An IOException from the wrapped writeList reaches the plugin unchanged, and the returned
     * count is the delegate's own.
     */
    @Override
    public int writeList(final String name, final List<String> lines) throws IOException {
        return this.delegate.writeList(name, lines);
    }
}
