package org.lanvaren.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;

/**
 * Reads, hashes, backs up and writes the whole config files that set-config handles.
 * A backup goes to a "backup" folder beside the file (conf/backup for a file in conf/),
 * named after the file plus a timestamp: bots.conf.20250101-120000-000.
 */
public class ConfigFileStore {

    private static final String BACKUP_DIR = "backup";

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private ConfigFileStore() {
    }

    /**
     * CRLF and CR -> LF, and a non-empty text ends with a line feed.
     */
    public static String normalize(String content) {
        // CRLF is replaced before CR, so "\r\n" becomes one "\n" and not two.
        String normalized = content.replace("\r\n", "\n").replace("\r", "\n");
        if (!normalized.isEmpty() && !normalized.endsWith("\n")) {
            normalized += "\n";
        }
        return normalized;
    }

    /**
     * the file's text as it is on disk (UTF-8) - "" for a missing file
     */
    public static String readOnDisk(File file) throws IOException {
        if (!file.isFile()) {
            return "";
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * lower-case hex SHA-256 of the UTF-8 bytes of the text - the baseHash a write sends back
     */
    public static String hash(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /**
     * Copies the present file into the backup folder; returns the backup's path, or null when
     * there is no file to back up.
     */
    public static String backup(File file) throws IOException {
        if (!file.isFile()) {
            return null;
        }
        File dir = new File(file.getAbsoluteFile().getParentFile(), BACKUP_DIR);
        Files.createDirectories(dir.toPath());
        File backup = new File(dir, file.getName() + "." + LocalDateTime.now().format(STAMP));
        // Without REPLACE_EXISTING an earlier backup is never overwritten.
        Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        return backup.getAbsolutePath();
    }

    /**
     * Writes the text as UTF-8 to a temp file beside the target and moves it over the target in
     * one step, so a failed write leaves the present file as it was.
     */
    public static void write(File file, String content) throws IOException {
        Path dir = file.getAbsoluteFile().getParentFile().toPath();
        Files.createDirectories(dir);
        // The temp file sits in the same directory, so the move stays on one file system.
        Path temp = Files.createTempFile(dir, "." + file.getName() + ".", ".tmp");
        try {
            Files.write(temp, content.getBytes(StandardCharsets.UTF_8));
            Files.move(temp, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp file is gone, and this is a no-op.
            Files.deleteIfExists(temp);
        }
    }
}
