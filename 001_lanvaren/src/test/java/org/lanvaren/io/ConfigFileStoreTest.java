/*
 * Checks the file helpers behind set-config in a temp folder: line-ending normalisation, hashing,
 * backup and writing.
 */
package org.lanvaren.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file steps of set-config: normalize, hash, backup and the atomic write. */
class ConfigFileStoreTest {

    @TempDir
    Path home;

    @Test
    void normalizesLineEndingsAndEndsWithNewline() {
        // CRLF and lone CR both become LF and a final newline is added; empty input stays empty.
        assertEquals("a\nb\nc\n", ConfigFileStore.normalize("a\r\nb\rc"));
        assertEquals("", ConfigFileStore.normalize(""));
    }

    @Test
    void hashIsHexSha256OfUtf8() {
        // The well-known SHA-256 digest of "abc", in lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", ConfigFileStore.hash("abc"));
    }

    @Test
    void writesCreatingFoldersAndBacksUpThePresentFile() throws Exception {
        File file = home.resolve("conf/lists/x.txt").toFile();
        // A missing file reads as empty and has nothing to back up, so backup gives null.
        assertEquals("", ConfigFileStore.readOnDisk(file));
        assertNull(ConfigFileStore.backup(file));

        ConfigFileStore.write(file, "one\n");
        String backup = ConfigFileStore.backup(file);
        ConfigFileStore.write(file, "two\n");

        assertEquals("two\n", ConfigFileStore.readOnDisk(file));
        assertEquals("one\n", Files.readString(Path.of(backup)));
        // Backups go into a backup folder beside the file.
        assertEquals(home.resolve("conf/lists/backup").toFile().getAbsoluteFile(), new File(backup).getParentFile());
        // no temp file is left beside the target
        assertEquals(2, file.getParentFile().list().length);
    }
}
