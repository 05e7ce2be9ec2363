package org.lanvaren.plugin.host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.lanvaren.FCConfig;
import org.lanvaren.core.Cidr;
import org.lanvaren.guard.IpLists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>The plugin-lists writer - a plugin writes one named address list, published through
 * {@link IpLists#publish}, and only into a file that it owns.</b>
 * <p>The file is {@code conf/lists/<name>.txt}.
 * <h2>Ownership is in the bytes</h2>
 * The first line of a file this class writes is {@code # managed by plugin <name>}; a file with any
 * other first line is another plugin's or an operator's list and is NEVER overwritten.
 * <h2>Checks before one byte</h2>
 * <ul>
 *   <li>the name shape ({@code [a-z0-9][a-z0-9._-]{0,63}}, no {@code ..});</li>
 *   <li>at most {@value #MAX_LINES} entries, each of them one line;</li>
 *   <li>every entry parses as an address or {@code ip/mask} CIDR block - else the WHOLE write is
 *       refused and the list keeps what it had.</li>
 * </ul>
 */
final class PluginLists {

    private static final Logger logger = LoggerFactory.getLogger(PluginLists.class);

    /** A list name. */
    static final Pattern NAME = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}");

    /** The most entries one write carries. */
    static final int MAX_LINES = 100_000;

    /** writes of lists are serialised - two writers cannot both swap the same file */
    private static final Object LOCK = new Object();

    private PluginLists() {
    }

    /** What stamps a file as this plugin's own - {@link #write} refuses to replace a file whose first
     * line is anything else. */
    static String marker(String plugin) {
        return "# managed by plugin " + plugin;
    }

    /**
     * Writes {@code conf/lists/<name>.txt} for {@code plugin} and publishes it through
     * {@link IpLists#publish}. Returns how many address blocks the list now holds.
     *
     * @throws IllegalArgumentException bad name, too many lines, or an entry that is not one CIDR/IP
     *                                  - the list is left as it was
     * @throws IOException              the node has no conf/ to write in, the file is not this plugin's,
     *                                  or the write failed
     */
    static int write(final String plugin, final String name, final List<String> lines) throws IOException {
        // The regex alone admits a name such as "a..b", so ".." is refused separately. A null name
        // is refused here, before anything else.
        if (null == name || !NAME.matcher(name).matches() || name.contains("..")) {
            throw new IllegalArgumentException("'" + name + "' is not a list name - lower case letters, "
                    + "digits, '.', '_' and '-', starting with a letter or digit, at most 64 characters "
                    + "(.txt is added)");
        }
        // A null list writes a file that holds only the marker line and publishes zero blocks.
        final List<String> body = null == lines ? List.of() : lines;
        if (body.size() > MAX_LINES) {
            throw new IllegalArgumentException("a list holds at most " + MAX_LINES + " lines, not "
                    + body.size());
        }

        // Note: the list is validated BEFORE anything is written, so a bad entry refuses the whole
        // write and the file on disk keeps what it had.
        final List<Cidr> cidrs = new ArrayList<>();
        final List<String> bad = new ArrayList<>();
        int badCount = 0;
        // The marker is always line one, so the ownership check of the next write by the same
        // plugin finds it.
        final StringBuilder bytes = new StringBuilder(marker(plugin)).append('\n');
        for (String line : body) {
            // A null element is written as an empty line.
            final String text = null == line ? "" : line;
            if (-1 < text.indexOf('\n') || -1 < text.indexOf('\r')) {
                // Note: one element IS one line - an embedded break would put an unvalidated entry
                // into the file
                throw new IllegalArgumentException("an entry of a list is one line - one holds a line break");
            }
            final String trimmed = text.trim();
            // Blank and '#' lines go into the file as they are, but they are not parsed or counted
            // as blocks.
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                final Cidr c = Cidr.parse(trimmed);
                if (null == c) {
                    ++badCount;
                    // At most ten bad entries are quoted, each cut to 64 characters plus "...".
                    // badCount still counts every bad entry, and the message ends in ", ..." when
                    // some are not quoted.
                    if (bad.size() < 10) {
                        bad.add("'" + (trimmed.length() > 64 ? trimmed.substring(0, 64) + "..." : trimmed) + "'");
                    }
                } else {
                    cidrs.add(c);
                }
            }
            // The line is written as given, not trimmed, so the file keeps the plugin's own
            // spacing.
            bytes.append(text).append('\n');
        }
        if (0 < badCount) {
            throw new IllegalArgumentException(badCount + " entr" + (1 == badCount ? "y is" : "ies are")
                    + " not an address or CIDR block - the list keeps what it had: "
                    + String.join(", ", bad) + (badCount > bad.size() ? ", ..." : ""));
        }

        final String relative = "lists/" + name + ".txt";
        final File target = FCConfig.getWritableConfigFile(relative);
        if (null == target) {
            throw new IOException("this node has no LANVAREN_HOME/conf directory to write conf/" + relative
                    + " in");
        }

        synchronized (LOCK) {
            final File dir = target.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("can't create conf/lists/");
            // The ownership check and the swap both run under LOCK, so no other write from this
            // class can replace the file between them.
            if (target.exists()) {
                final String first = firstLine(target);
                // An existing empty file gives a null first line, never matches, and is reported
                // as an operator's.
                if (!marker(plugin).equals(first))
                    throw new IOException("conf/" + relative + " is not managed by plugin '" + plugin
                            + "' - its first line is not '" + marker(plugin) + "', so it is "
                            + (null != first && first.startsWith("# managed by plugin ")
                                    ? "another plugin's" : "an operator's") + " and is never overwritten");
            }
            // The temp file sits in the target directory, so the move is a rename within one
            // filesystem. The leading dot keeps it apart from the list files.
            final Path tmp = Files.createTempFile(dir.toPath(), "." + name + ".", ".tmp");
            try {
                Files.writeString(tmp, bytes, StandardCharsets.UTF_8);
                try {
                    Files.move(tmp, target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (AtomicMoveNotSupportedException noAtomic) {
                    // Note: a filesystem without atomic rename gets a plain replace
                    Files.move(tmp, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // After a successful move the temp file is gone, so this only removes what a
                // failed write or move left behind.
                Files.deleteIfExists(tmp);
            }
            // Publishing inside the lock keeps the order of publishes the same as the order of
            // file swaps.
            IpLists.publish(relative, cidrs, target);
        }
        logger.info("Plugin '{}' wrote conf/{}: {} address block(s)", plugin, relative, cidrs.size());
        CoreEvents.configReloaded(relative, true, cidrs.size(), List.of());
        return cidrs.size();
    }

    private static String firstLine(final File f) throws IOException {
        try (var in = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            final String line = in.readLine();
            // readLine drops the line break and trim drops surrounding spaces, so "# managed by
            // plugin x  " still matches. An empty file gives null.
            return null == line ? null : line.trim();
        }
    }
}
