package org.lanvaren.warmer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.lanvaren.FCConfig;

/**
 * The warmer directory of lists. Per-name caches of counts and hashes are checked against length
 * and mtime, and are dropped on write and delete.
 */
public class WarmerListStore {

    /**
     * The longest name is 1 + 99 + 4 = 104 characters. A name cannot start with '.', so temp files
     * and .state never match.
     */
    public static final Pattern NAME = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._-]{0,99}\\.txt$");

    private static final String STATE_DIR = ".state";
    private static final String CHECKPOINT_FILE = "run.json";
    private static final String FAILED_INFIX = ".failed-";

    private final File dir;

    private final Map<String, CountCache> counts = new ConcurrentHashMap<>();
    private final Map<String, HashCache> hashes = new ConcurrentHashMap<>();

    public WarmerListStore(File dir) {
        this.dir = dir;
    }

    /**
     * The system property takes precedence over the environment variable.
     */
    public static WarmerListStore forNode() {
        String home = System.getProperty(FCConfig.HOME_PROPERTY);
        if (null == home) {
            home = System.getenv(FCConfig.HOME_ENV);
        }
        if (null == home) {
            throw new IllegalStateException("LANVAREN_HOME is not set - there is no warmer/ directory");
        }
        File dir = new File(home, "warmer");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Can't create " + dir.getAbsolutePath());
        }
        return new WarmerListStore(dir);
    }

    public File getDirectory() {
        return dir;
    }

    public static String nameProblem(String name) {
        if (null == name || name.isEmpty()) {
            return "no list name";
        }
        if (!NAME.matcher(name).matches()) {
            return "'" + name + "' is not a list name - letters, digits, '.', '_' and '-', starting "
                    + "with a letter or digit, ending in .txt, at most 104 characters";
        }
        return null;
    }

    /**
     * NAME allows no separator. The canonical check also rejects a symlink that leads outside the
     * directory. The method returns the non-canonical file.
     */
    public File resolve(String name) {
        String problem = nameProblem(name);
        if (null != problem) {
            throw new IllegalArgumentException(problem);
        }
        File file = new File(dir, name);
        try {
            File canonical = file.getCanonicalFile();
            if (!canonical.getParentFile().equals(dir.getCanonicalFile())) {
                throw new IllegalArgumentException("'" + name + "' resolves outside the warmer directory");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("can't resolve '" + name + "': " + e.getMessage());
        }
        return file;
    }

    public boolean exists(String name) {
        return resolve(name).isFile();
    }

    /**
     * Any earlier ".failed-" part is cut off, so repeated failures do not chain. For example,
     * "news.failed-A.txt" with stamp "B" gives "news.failed-B.txt". The base is shortened so that
     * the part before ".txt" fits in 100 characters, keeping at least one character.
     */
    public static String failedListName(String listName, String stamp) {
        String base = listName.toLowerCase(Locale.ROOT).endsWith(".txt")
                ? listName.substring(0, listName.length() - 4) : listName;
        int failed = base.indexOf(FAILED_INFIX);
        if (-1 < failed) {
            base = base.substring(0, failed);
        }
        String suffix = FAILED_INFIX + stamp;
        int room = 100 - suffix.length();
        if (base.length() > room) {
            base = base.substring(0, Math.max(1, room));
        }
        return base + suffix + ".txt";
    }

    public List<WarmerListInfo> list(long editMaxBytes) throws IOException {
        File[] files = dir.listFiles((d, name) -> NAME.matcher(name).matches());
        if (null == files) {
            return Collections.emptyList();
        }
        List<File> sorted = new ArrayList<>(Arrays.asList(files));
        // Lists are ordered newest first, and ties are broken by name.
        sorted.sort(Comparator.comparingLong(File::lastModified).reversed()
                .thenComparing(File::getName));
        List<WarmerListInfo> lists = new ArrayList<>();
        for (File file : sorted) {
            if (!file.isFile()) {
                continue;
            }
            try {
                resolve(file.getName());
            } catch (IllegalArgumentException e) {
                continue; // e.g. a symlink leading outside the directory
            }
            lists.add(info(file, editMaxBytes));
        }
        return lists;
    }

    public WarmerListInfo info(String name, long editMaxBytes) throws IOException {
        File file = resolve(name);
        if (!file.isFile()) {
            return null;
        }
        return info(file, editMaxBytes);
    }

    private WarmerListInfo info(File file, long editMaxBytes) throws IOException {
        WarmerListInfo info = new WarmerListInfo();
        info.setName(file.getName());
        info.setBytes(file.length());
        info.setModified(file.lastModified());
        info.setEntries(count(file).entries);
        // A list is editable exactly when its length is at most editMaxBytes. read() uses the same
        // rule.
        info.setEditable(file.length() <= editMaxBytes);
        return info;
    }

    /** Parse-based counts, cached by name + length + mtime. */
    CountCache count(File file) throws IOException {
        CountCache cached = counts.get(file.getName());
        // The cache is keyed by name alone, so a replaced file is detected only through its length
        // or mtime.
        if (null != cached && cached.modified == file.lastModified() && cached.bytes == file.length()) {
            return cached;
        }
        // Taken before the file is read, so a list swapped in meanwhile does not match them later.
        long modified = file.lastModified();
        long bytes = file.length();
        long entries = 0;
        long invalid = 0;
        try (BufferedReader reader = openReader(file)) {
            String line;
            while (null != (line = reader.readLine())) {
                // With a null key base, no entry is marked rebased. Invalid lines count as entries
                // as well as invalid, while blank and comment lines count as neither.
                WarmerEntry entry = WarmerEntry.parse(line, null);
                if (entry.isEntry()) {
                    entries++;
                } else if (entry.isInvalid()) {
                    entries++;
                    invalid++;
                }
            }
        }
        CountCache fresh = new CountCache(modified, bytes, entries, invalid);
        counts.put(file.getName(), fresh);
        return fresh;
    }

    static final class CountCache {
        final long modified;
        final long bytes;
        final long entries;
        final long invalid;

        CountCache(long modified, long bytes, long entries, long invalid) {
            this.modified = modified;
            this.bytes = bytes;
            this.entries = entries;
            this.invalid = invalid;
        }
    }

    /** A UTF-8 reader over a whole list. */
    public BufferedReader openReader(String name) throws IOException {
        return openReader(resolve(name));
    }

    private static BufferedReader openReader(File file) throws IOException {
        // InputStreamReader replaces malformed UTF-8 rather than failing.
        return new BufferedReader(new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8), 65536);
    }

    /** The raw stream: the disk bytes, as-is. */
    public InputStream openRaw(String name) throws IOException {
        return new BufferedInputStream(new FileInputStream(resolve(name)));
    }

    /** Content for an editable list, a preview for a large one, plus the hash of what is on disk. */
    public WarmerListView read(String name, long editMaxBytes, int previewLines) throws IOException {
        File file = resolve(name);
        if (!file.isFile()) {
            return null;
        }
        WarmerListView view = new WarmerListView();
        view.setName(name);
        view.setBytes(file.length());
        view.setModified(file.lastModified());
        CountCache count = count(file);
        view.setEntries(count.entries);
        view.setInvalid(count.invalid);
        // Only a list within editMaxBytes is read whole into memory.
        if (file.length() <= editMaxBytes) {
            String content = normalize(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8));
            view.setEditable(true);
            view.setContent(content);
            view.setHash(hash(name));
            return view;
        }
        view.setEditable(false);
        view.setHash(hash(name));
        List<WarmerLine> head = new ArrayList<>();
        // The tail is a rolling window that never overlaps the head. With previewLines=3, ten
        // lines give head 1-3 and tail 8-10, while five lines give head 1-3 and tail 4-5.
        Deque<WarmerLine> tail = new ArrayDeque<>();
        long lineNo = 0;
        try (BufferedReader reader = openReader(file)) {
            String line;
            while (null != (line = reader.readLine())) {
                lineNo++;
                // The BOM can only sit on the first line, and it is removed as normalize() does.
                if (1 == lineNo) {
                    line = stripBom(line);
                }
                if (head.size() < previewLines) {
                    head.add(new WarmerLine(lineNo, line));
                } else {
                    tail.addLast(new WarmerLine(lineNo, line));
                    if (tail.size() > previewLines) {
                        tail.removeFirst();
                    }
                }
            }
        }
        view.setLines(lineNo);
        view.setHead(head);
        view.setTail(new ArrayList<>(tail));
        return view;
    }

    /**
     * The match is case-insensitive under Locale.ROOT and is tested on the raw line. The scan
     * stops once max matches are found. A null or empty needle returns no matches.
     */
    public List<WarmerLine> grep(String name, String needle, int max) throws IOException {
        List<WarmerLine> matches = new ArrayList<>();
        if (null == needle || needle.isEmpty()) {
            return matches;
        }
        String lowerNeedle = needle.toLowerCase(Locale.ROOT);
        long lineNo = 0;
        try (BufferedReader reader = openReader(name)) {
            String line;
            while (null != (line = reader.readLine()) && matches.size() < max) {
                lineNo++;
                if (line.toLowerCase(Locale.ROOT).contains(lowerNeedle)) {
                    matches.add(new WarmerLine(lineNo, 1 == lineNo ? stripBom(line) : line));
                }
            }
        }
        return matches;
    }

    /**
     * What a list means: CRLF and CR -> LF, a leading BOM removed.
     */
    public static String normalize(String content) {
        if (null == content) {
            return "";
        }
        // CRLF is replaced before CR, so "\r\n" becomes one "\n" and not two.
        return stripBom(content.replace("\r\n", "\n").replace("\r", "\n"));
    }

    private static String stripBom(String s) {
        return !s.isEmpty() && '\uFEFF' == s.charAt(0) ? s.substring(1) : s;
    }

    /** The hash of a piece of content, under the {@link #normalize normalization}. */
    public static String hashOf(String content) {
        MessageDigest digest = sha256();
        digest.update(normalize(content).getBytes(StandardCharsets.UTF_8));
        return hex(digest.digest());
    }

    /**
     * The hash that guards an edit: SHA-256 over the normalized content of
     * the list on disk.
     */
    public String hash(String name) throws IOException {
        File file = resolve(name);
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = sha256();
        try (InputStream in = new FileInputStream(file)) {
            // Streams of any size, one BOM possibly split across reads.
            Normalizer normalizer = new Normalizer();
            byte[] buf = new byte[65536];
            // The output buffer must hold n + MAX_GROWTH bytes, because of the held-back BOM
            // bytes.
            byte[] normalized = new byte[buf.length + Normalizer.MAX_GROWTH];
            int n;
            while (-1 != (n = in.read(buf))) {
                int len = normalizer.normalize(buf, n, normalized);
                digest.update(normalized, 0, len);
            }
        }
        return hex(digest.digest());
    }

    /** {@link #hash}, cached by length + mtime. */
    public String cachedHash(String name) throws IOException {
        File file = resolve(name);
        if (!file.isFile()) {
            return null;
        }
        HashCache cached = hashes.get(name);
        if (null != cached && cached.modified == file.lastModified() && cached.bytes == file.length()) {
            return cached.hash;
        }
        // Length and mtime are taken before hashing, so a change during
        // hashing leaves the entry stale and the next call hashes again.
        long modified = file.lastModified();
        long bytes = file.length();
        String hash = hash(name);
        hashes.put(name, new HashCache(modified, bytes, hash));
        return hash;
    }

    private static final class HashCache {
        final long modified;
        final long bytes;
        final String hash;

        HashCache(long modified, long bytes, String hash) {
            this.modified = modified;
            this.bytes = bytes;
            this.hash = hash;
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Character.forDigit gives lowercase hex. write() compares base hashes
            // case-insensitively.
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }

    /**
     * Streaming normalization for {@link #hash} and {@link #write}: CRLF and
     * CR -> LF, a leading BOM removed, everything else untouched. The only
     * expansion is up to two bytes of a partial BOM held back from the
     * previous read, so the output buffer is always {@link #MAX_GROWTH}
     * bytes larger than the input; a BOM split across reads is matched
     * byte by byte and never counted as content.
     */
    static final class Normalizer {

        static final int MAX_GROWTH = 2; // up to two held-back BOM bytes
        private static final int[] BOM = {0xEF, 0xBB, 0xBF};

        private boolean start = true;
        private int bomMatched = 0;
        private boolean lastWasCR = false;

        /**
         * Returns the number of bytes put in out. State carries across calls, so a CR ending one
         * read and an LF starting the next still give a single LF.
         */
        int normalize(byte[] in, int n, byte[] out) {
            int o = 0;
            for (int i = 0 ; i < n ; i++) {
                byte b = in[i];
                if (start) {
                    // While start is set, bomMatched stays below BOM.length, so the index is in
                    // range.
                    if ((b & 0xFF) == BOM[bomMatched]) {
                        bomMatched++;
                        if (BOM.length == bomMatched) {
                            start = false; // BOM complete and dropped
                        }
                        continue;
                    }
                    // Not a BOM after all - the held bytes are content.
                    start = false;
                    for (int k = 0 ; k < bomMatched ; k++) {
                        out[o++] = (byte) BOM[k];
                    }
                }
                // A CR emits LF at once, and a directly following LF is then skipped.
                if ('\r' == b) {
                    out[o++] = '\n';
                    lastWasCR = true;
                } else if ('\n' == b && lastWasCR) {
                    lastWasCR = false; // part of the CRLF already emitted
                } else {
                    lastWasCR = false;
                    out[o++] = b;
                }
            }
            return o;
        }
    }

    /** Thrown when a write is refused; nothing was written. */
    public static class RefusedException extends Exception {

        private static final long serialVersionUID = 1L;

        private final String currentHash;

        RefusedException(String message, String currentHash) {
            super(message);
            this.currentHash = currentHash;
        }

        public String getCurrentHash() {
            return currentHash;
        }
    }

    /**
     * Writes a list: streamed (never materialized) to a temp file in the
     * warmer directory under the {@link #normalize} contract, size-bounded
     * during the copy, hash-checked under the write, and swapped in
     * atomically, so a failed write never touches the file it replaces.
     *
     * @param maxBytes refuse (and delete the temp file) past this
     * @param baseHash when non-empty and the list exists, the write goes
     *                 ahead only if the file currently on disk has this hash
     */
    public WarmerListInfo write(String name, InputStream body, long maxBytes, String baseHash,
            long editMaxBytes) throws IOException, RefusedException {
        File target = resolve(name);
        // The temp file sits in the same directory, so ATOMIC_MOVE stays on one file system. Its
        // leading '.' keeps it out of list().
        Path temp = Files.createTempFile(dir.toPath(), "." + name + ".", ".tmp");
        try {
            long written = 0;
            // Closing this block also closes the caller's body stream.
            try (InputStream in = body; OutputStream out = Files.newOutputStream(temp, StandardOpenOption.WRITE)) {
                Normalizer normalizer = new Normalizer();
                byte[] buf = new byte[65536];
                byte[] normalized = new byte[buf.length + Normalizer.MAX_GROWTH];
                int n;
                while (-1 != (n = in.read(buf))) {
                    int len = normalizer.normalize(buf, n, normalized);
                    written += len;
                    // The limit counts normalized bytes. It is checked before the chunk is
                    // written, and the finally block deletes the temp file.
                    if (written > maxBytes) {
                        throw new RefusedException(name + " is larger than " + maxBytes
                                + " bytes (front-cache.warmer.max-list-bytes) - nothing was written", null);
                    }
                    out.write(normalized, 0, len);
                }
            }
            // With a blank baseHash or no existing list, there is no check, and the write creates
            // or replaces the list. The comparison trims baseHash and ignores case.
            // One check and swap at a time, so two writes from the same base cannot both pass.
            synchronized (WarmerListStore.class) {
                if (null != baseHash && !baseHash.trim().isEmpty() && target.isFile()) {
                    String current = hash(name);
                    if (!baseHash.trim().equalsIgnoreCase(current)) {
                        throw new RefusedException(name + " changed on this node since it was read - nothing was written", current);
                    }
                }
                Files.move(temp, target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp file is gone, and this is a no-op.
            Files.deleteIfExists(temp);
        }
        // The caches are dropped after the swap, so a new file with the same length and mtime is
        // still re-read.
        counts.remove(name);
        hashes.remove(name);
        return info(target, editMaxBytes);
    }

    public boolean delete(String name) throws IOException {
        // An invalid or missing name throws IllegalArgumentException from resolve before the
        // caches are touched.
        File file = resolve(name);
        counts.remove(name);
        hashes.remove(name);
        return Files.deleteIfExists(file.toPath());
    }

    /** Creates a new list for failed entries; fails if it already exists. */
    public BufferedWriter createFailedList(String name) throws IOException {
        // CREATE_NEW throws FileAlreadyExistsException when the list exists. The caller must close
        // the writer.
        return new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(resolve(name).toPath(),
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE),
                StandardCharsets.UTF_8));
    }

    public File checkpointFile() {
        // ".state" cannot match NAME, so the checkpoint is never listed as a list. Neither the
        // directory nor the file is created here.
        return new File(new File(dir, STATE_DIR), CHECKPOINT_FILE);
    }
}
