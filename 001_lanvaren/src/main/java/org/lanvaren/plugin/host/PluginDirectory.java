package org.lanvaren.plugin.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.lanvaren.FCConfig;
import org.lanvaren.plugin.NodeMode;
import org.lanvaren.plugin.PluginManifest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plugin directory - <b>where a plugin's jars live</b>.
 *
 * <p>The directory holds <b>one plugin per subdirectory</b>: the directory name is the id,
 * {@code <dir>/<id>/*.jar}. It is loaded only when the id is <i>listed</i> in
 * {@code front-cache.plugins} - a binary dropped there is inert until it is named. Optionally the
 * jars' bytes are pinned by {@code front-cache.plugins.<id>.sha256}. Bundled plugins need no
 * listing.
 *
 * <p>Anything off is refused with a named reason - except a subdirectory nobody has listed, which
 * is reported as <i>found</i> (informational, not an error).
 */
final class PluginDirectory {

    private static final Logger logger = LoggerFactory.getLogger(PluginDirectory.class);

    /** Overrides {@link #DIR_ENV}. */
    static final String DIR_PROPERTY = "lanvaren.plugins.dir";
    /** Where plugin jars live. */
    static final String DIR_ENV = "LANVAREN_PLUGINS";
    /** The ids to load, comma or whitespace separated. */
    static final String ENABLED_PROPERTY = "front-cache.plugins";
    /**
     * Per plugin: the SHA-256 of each of its jars, comma or whitespace separated. The directory
     * must hold exactly this set; blank skips the check. {@code %s} is the plugin id.
     */
    static final String PIN_PROPERTY = "front-cache.plugins.%s.sha256";

    /**
     * Lowercase only: pins are lowercased before they are matched, so a pin written in uppercase
     * hex still passes.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    private PluginDirectory() {}

    /**
     * The directory to scan, or {@code null} when none applies: {@link #DIR_PROPERTY} overrides
     * {@link #DIR_ENV}; failing both, a non-filter node defaults to {@code <lanvaren.home>/plugins},
     * while the filter has none.
     */
    static File directory(NodeMode mode) {
        // A blank property counts as unset and falls through to the environment. isDefault repeats
        // this lookup, and the two must stay in step.
        String path = System.getProperty(DIR_PROPERTY);
        if (null == path || path.isBlank()) {
            path = System.getenv(DIR_ENV);
        }
        if (null != path && !path.isBlank()) {
            return new File(path.trim());
        }
        // Only the filter has no default: it reads plugins only from a directory named explicitly.
        if (NodeMode.FILTER == mode) {
            return null;
        }
        String home = System.getProperty(FCConfig.HOME_PROPERTY);
        if (null == home || home.isBlank()) {
            home = System.getenv(FCConfig.HOME_ENV);
        }
        // With no home configured either, the result is null. scan then sees no subdirectory, so
        // every listed id is refused.
        return null != home && !home.isBlank() ? new File(home.trim(), "plugins") : null;
    }

    /**
     * True when neither {@link #DIR_PROPERTY} nor {@link #DIR_ENV} names the directory explicitly.
     */
    static boolean isDefault() {
        String path = System.getProperty(DIR_PROPERTY);
        if (null == path || path.isBlank()) {
            path = System.getenv(DIR_ENV);
        }
        return null == path || path.isBlank();
    }

    /** The ids listed in {@link #ENABLED_PROPERTY}; bad tokens are warned, not fatal. */
    static Set<String> enabled() {
        // Insertion order is kept for the refusal messages at the end of scan; a repeated id
        // collapses to one.
        Set<String> enabled = new LinkedHashSet<>();
        String raw = FCConfig.getProperty(ENABLED_PROPERTY);
        if (null == raw) {
            return enabled;
        }
        // A leading separator yields an empty first token: " a, b" splits into "", "a", "b". The
        // empty check below drops it silently.
        for (String token : raw.split("[,\\s]+")) {
            String id = token.trim();
            if (id.isEmpty()) {
            } else if (PluginManifest.ID.matcher(id).matches()) {
                enabled.add(id);
            } else {
                logger.warn("{} names '{}', which is not a plugin id ({}) - ignored", ENABLED_PROPERTY, id,
                        PluginManifest.ID.pattern());
            }
        }
        return enabled;
    }

    /**
     * Loads every listed jar under {@code dir} and names every other subdirectory, into slots.
     *
     * @param taken the plugins already present (the bundled ones): their ids win, the directory may
     *        not shadow them, and their {@code config} names are not available to others
     */
    static List<LanvarenPlugins.Slot> scan(File dir, ClassLoader core, List<LanvarenPlugins.Slot> taken,
            Set<String> enabled) {
        Set<String> reserved = new HashSet<>();
        Set<String> denied = new HashSet<>();
        // A bundled plugin's config name is denied to every directory plugin, whatever the scan
        // order.
        for (LanvarenPlugins.Slot builtin : taken) {
            reserved.add(builtin.id);
            if (null != builtin.manifest && null != builtin.manifest.config()) {
                denied.add(builtin.manifest.config());
            }
        }
        List<LanvarenPlugins.Slot> slots = new ArrayList<>();
        // Listed ids not yet matched to a subdirectory: a bundled plugin needs no listing, and
        // whatever is left at the end is refused, so a typo cannot sit unanswered.
        Set<String> unmatched = new LinkedHashSet<>(enabled);
        // Listing a bundled id only informs. It must leave unmatched, or it would be refused as
        // having no directory.
        for (String id : enabled) {
            if (reserved.contains(id)) {
                logger.info("{} lists '{}', a bundled plugin - a bundled plugin is always loaded and needs no listing",
                        ENABLED_PROPERTY, id);
                unmatched.remove(id);
            }
        }
        // listFiles returns null for a missing or unreadable directory. That is treated as an
        // empty one, so only the listed ids get answered.
        File[] subdirs = null == dir ? null : dir.listFiles(File::isDirectory);
        if (null == subdirs) {
            subdirs = new File[0];
        }
        // Name order, not directory order: the result must not depend on the filesystem.
        Arrays.sort(subdirs, Comparator.comparing(File::getName));
        for (File slotdir : subdirs) {
            String id = slotdir.getName();
            File[] jars = jars(slotdir);
            // This test comes before the id check, so an empty directory with a bad name is
            // ignored without a warning.
            if (0 == jars.length) {
                // A listed id with no jar to back it must still be named; an unlisted empty
                // directory is ignored.
                if (unmatched.contains(id)) {
                    slots.add(refused(id, slotdir, ENABLED_PROPERTY + " lists it, but " + where(slotdir) + " holds no jar"));
                    unmatched.remove(id);
                }
                continue;
            }
            if (!PluginManifest.ID.matcher(id).matches()) {
                logger.warn("Plugin directory {} is not named by a plugin id ({}) - not loaded", where(slotdir),
                        PluginManifest.ID.pattern());
                continue;
            }
            if (reserved.contains(id)) {
                logger.warn("Plugin directory {} has the id of a bundled plugin, which wins - not loaded", where(slotdir));
                continue;
            }
            // remove returns false when the id was not listed and removes it when it was, so one
            // call both tests and marks it matched.
            if (!unmatched.remove(id)) {
                // Present, but not listed: not loaded, but reported.
                LanvarenPlugins.Slot slot = new LanvarenPlugins.Slot(id, null, null, false,
                        LanvarenPlugins.State.NOT_ENABLED, "found in " + where(slotdir) + "; not listed in " + ENABLED_PROPERTY);
                // The digests are reported for an unlisted plugin too, so the bytes can be pinned
                // before the id is listed.
                slot.droppedIn(where(slotdir), digests(jars), false);
                slots.add(slot);
                logger.info("Plugin '{}' found in {}, not enabled - add it to {} to load it", id, where(slotdir), ENABLED_PROPERTY);
                continue;
            }

            LanvarenPlugins.Slot slot = load(id, slotdir, jars, core, reserved, denied);
            slots.add(slot);
            // A refused slot reserves nothing: its id and config name stay free for the
            // directories after it. Since directories are taken in name order, the earlier
            // accepted name holds a config name.
            if (null != slot.manifest && !slot.refused()) {
                reserved.add(slot.id);
                // Only an accepted plugin takes its config name from the next one.
                if (null != slot.manifest.config()) {
                    denied.add(slot.manifest.config());
                }
            }
        }
        // Whatever the scan did not reach is a name with no plugin behind it: say so.
        for (String id : unmatched) {
            slots.add(refused(id, null == dir ? null : new File(dir, id),
                    null == dir
                    ? ENABLED_PROPERTY + " lists it, but this node reads no plugin directory"
                        + " (in filter mode, set -D" + DIR_PROPERTY + " or $" + DIR_ENV + ")"
                    : ENABLED_PROPERTY + " lists it, but there is no directory " + where(new File(dir, id))));
        }
        return slots;
    }

    /** Checks the pin, reads the manifest and instantiates one enabled subdirectory into a slot. */
    private static LanvarenPlugins.Slot load(String id, File slotdir, File[] jars, ClassLoader core,
            Set<String> reserved, Set<String> denied) {
        // Digests are taken before the pin check, so a refused slot still shows what its jars hash
        // to.
        List<String> digests = digests(jars);
        String label = String.format(PIN_PROPERTY, id);
        String pinned = FCConfig.getProperty(label);
        // A blank pin means no check. The flag says whether a pin was applied and is handed to
        // droppedIn with the digests.
        boolean pinApplied = null != pinned && !pinned.isBlank();
        if (pinApplied) {
            String refusal = checkPin(label, pinned, jars, digests);
            if (null != refusal) {
                LanvarenPlugins.Slot slot = refused(id, slotdir, refusal);
                slot.droppedIn(where(slotdir), digests, false);
                return slot;
            }
        }
        URL[] urls = new URL[jars.length];
        try {
            // URLs follow the jar name order, which is also the classpath order.
            for (int i = 0; i < jars.length; i++) {
                urls[i] = jars[i].toURI().toURL();
            }
        } catch (MalformedURLException e) {
            return refused(id, slotdir, "a jar's path is not a URL: " + e.getMessage());
        }
        PluginClassLoader loader = new PluginClassLoader(id, urls, core);
        List<URL> manifests;
        try {
            // By the ClassLoader contract, findResources does not ask the parent, unlike
            // getResources. So only the plugin's own jars can supply a manifest.
            manifests = Collections.list(loader.findResources(PluginManifest.RESOURCE));
        } catch (IOException e) {
            // Closing releases the jar files of a loader that will never be used.
            close(loader);
            return refused(id, slotdir, "can't list its jars: " + e);
        }
        // Exactly one manifest per directory.
        String refusal = null;
        if (manifests.isEmpty()) {
            refusal = "its jars carry no META-INF/lanvaren-plugin.properties";
        } else if (1 < manifests.size()) {
            refusal = "its jars carry " + manifests.size() + " manifests (META-INF/lanvaren-plugin.properties"
                    + ") - one plugin per directory";
        }
        LanvarenPlugins.Slot slot = null != refusal ? refused(id, slotdir, refusal)
                : LanvarenPlugins.fromManifest(manifests.get(0), loader, reserved, denied);
        // Checked only on a slot not already refused, whose id comes from its manifest. A manifest
        // id of "foo" under directory "bar" is refused as "bar".
        if (!slot.refused() && !id.equals(slot.id)) {
            // The directory must be named by the manifest's id.
            slot = refused(id, slotdir, "its manifest's id is '" + slot.id + "' - the directory must be named by it");
        }
        // Recorded on the final slot, including one refused for its manifest id.
        slot.droppedIn(where(slotdir), digests, pinApplied);
        // An accepted slot keeps its loader open; only a refused one closes it here.
        if (slot.refused()) {
            close(loader);
        }
        return slot;
    }

    /**
     * Checks one subdirectory's jar bytes against what the operator pinned. Nothing is admitted
     * beyond the pin, and nothing short of it: every jar must be pinned and every pin must match a
     * jar.
     *
     * @return the refusal reason, or {@code null} when every jar is pinned and every pin holds a jar
     */
    private static String checkPin(String label, String pinned, File[] jars, List<String> digests) {
        // Sorted and de-duplicated, so a pin written twice counts once and the missing ones print
        // in order.
        Set<String> pins = new TreeSet<>();
        for (String token : pinned.split("[,\\s]+")) {
            String pin = token.trim().toLowerCase(Locale.ROOT);
            if (pin.isEmpty()) {
            } else if (SHA256.matcher(pin).matches()) {
                pins.add(pin);
            } else {
                // One malformed token refuses the whole directory rather than being skipped.
                return label + " holds '" + token.trim() + "', which is not a SHA-256 (64 hex digits)";
            }
        }
        List<String> unpinned = new ArrayList<>();
        Set<String> actual = new TreeSet<>();
        for (int i = 0; i < jars.length; i++) {
            // Each entry is "<jar> <sha256>". The digest is taken after the last space because a
            // jar name may hold spaces. An unreadable jar yields "unreadable", which no pin can
            // match, so it is always reported as unpinned.
            String digest = digests.get(i).substring(digests.get(i).lastIndexOf(' ') + 1);
            actual.add(digest);
            if (!pins.contains(digest)) {
                unpinned.add(jars[i].getName() + " is " + digest);
            }
        }
        // No unpinned jar means every digest is pinned; set equality adds that every pin has a
        // jar. Two jars with identical bytes count as one digest.
        if (unpinned.isEmpty() && actual.equals(pins)) {
            return null;
        }
        Set<String> missing = new TreeSet<>(pins);
        missing.removeAll(actual);
        // When both checks fail, the reason reads like "its jars differ from <label>: a.jar is
        // <hex>; no jar has <hex>".
        return "its jars differ from " + label
                + (unpinned.isEmpty() ? "" : ": " + String.join(", ", unpinned))
                + (missing.isEmpty() ? "" : (unpinned.isEmpty() ? ": " : "; ") + "no jar has " + String.join(", ", missing));
    }

    /**
     * A refused slot carries no manifest and no digests. Callers that have digests call droppedIn
     * again with them.
     */
    private static LanvarenPlugins.Slot refused(String id, File dir, String reason) {
        LanvarenPlugins.Slot slot = new LanvarenPlugins.Slot(id, null, null, false, LanvarenPlugins.State.REFUSED, reason);
        if (null != dir) {
            slot.droppedIn(where(dir), List.of(), false);
        }
        return slot;
    }

    /** A directory's {@code .jar} files, in name order - the order both digests and classpath take. */
    static File[] jars(File dir) {
        // Only regular files whose name ends in ".jar" count, and the match is case-sensitive.
        // Nested directories are not searched.
        File[] jars = dir.listFiles(file -> file.isFile() && file.getName().endsWith(".jar"));
        if (null == jars) {
            return new File[0];
        }
        // Name order makes both the digest list and the classpath independent of the filesystem's
        // listing order.
        Arrays.sort(jars, Comparator.comparing(File::getName));
        return jars;
    }

    /** {@code <jar> <sha256>} per jar, in the jars' order. */
    static List<String> digests(File[] jars) {
        List<String> digests = new ArrayList<>();
        for (File jar : jars) {
            digests.add(jar.getName() + " " + sha256(jar));
        }
        return digests;
    }

    /** The SHA-256 of {@code file} as lowercase hex, or {@code "unreadable"}. */
    static String sha256(File file) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Read in 64 KiB blocks, so a large jar is never held in memory whole.
            byte[] buffer = new byte[65536];
            for (int read; -1 != (read = in.read(buffer)); ) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException ignored) {
            return "unreadable";
        }
    }

    /** {@code <parent>/<name>} - how a directory is named in the log and in refusal reasons. */
    static String where(File dir) {
        File parent = dir.getParentFile();
        // Only the last two path parts are shown: /opt/fc/plugins/foo reads "plugins/foo", and a
        // path without a parent is its bare name.
        return (null == parent ? "" : parent.getName() + "/") + dir.getName();
    }

    private static void close(PluginClassLoader loader) {
        try {
            loader.close();
        } catch (IOException ignored) {
            // closing is best effort
        }
    }
}
