package org.lanvaren.plugin;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.lanvaren.plugin.serve.EvidenceSigner;

/**
 * What a plugin is handed at {@link LanvarenPlugin#start}: its read-only manifest and the
 * host's services.
 */
public interface PluginContext {

  /**
   * The plugin's own manifest - read-only metadata (id, version, kinds, cookies, challenges).
   */
  PluginManifest manifest();

  /**
   * The public domain of this deployment.
   */
  String publicDomain();

  /**
   * The id of this Lanvaren node.
   */
  String nodeId();

  /**
   * The running Lanvaren version.
   */
  String coreVersion();

  /**
   * The Lanvaren installation root directory.
   */
  File lanvarenHome();

  /**
   * The plugin's data directory.
   */
  File dataDirectory();

  /**
   * Hashes a client key the way the host does.
   *
   * @param key the client key
   * @return the hash
   */
  String hashClientKey(String key);

  /**
   * The host evidence-signing service, or {@code null} when none is offered.
   */
  default EvidenceSigner evidenceSigner() { return null; }

  /**
   * The host scheduler for the plugin's recurring work, or {@code null} when none is offered.
   */
  default ScheduledExecutorService scheduler() { return null; }

  /**
   * Writes a named list of lines; nodes that do not offer this throw
   * {@link UnsupportedOperationException}.
   *
   * @param name  the list name
   * @param lines the lines
   * @return a count reported by the node
   * @throws IOException on an I/O failure
   */
  default int writeList(final String name, final List<String> lines) throws IOException {
    // By default this always throws, so a plugin calling writeList must expect
    // UnsupportedOperationException unless the node overrides this method. Unlike evidenceSigner()
    // and scheduler(), which return null when the node offers nothing, this signals absence by
    // throwing.
    throw new UnsupportedOperationException("this node does not offer writeList");
  }

}
