/*
 * Checks that WarmerListStore.delete(null) throws IllegalArgumentException with the message "no
 * list name", the same text the node test expects from delete-warmer-list sent without a name.
 */
package org.lanvaren.warmer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WarmerListStoreTest {

    @TempDir
    Path dir;

    @Test
    void deleteWithoutANameIsRefusedAsAnArgument() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new WarmerListStore(dir.toFile()).delete(null));
        assertEquals("no list name", e.getMessage());
    }
}
