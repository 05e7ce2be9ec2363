/*
 * Checks that the front-cache.cache.processor property set to noop makes CacheManager build a
 * NoopCacheProcessor. It also checks that getInstance keeps returning that one instance until
 * destroy clears it. The home is a temp folder that is deleted after the test.
 */
package org.lanvaren.cache;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lanvaren.cache.impl.NoopCacheProcessor;

class CacheManagerTest {

    private Path home;

    @AfterEach
    void stop() throws Exception {
        // Destroyed before the home is deleted, so the processor no longer uses the folder.
        CacheManager.destroy();
        System.clearProperty("lanvaren.home");
        try (Stream<Path> files = Files.walk(home)) {
            // Reverse order deletes children before their folders.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Test
    void theProcessorPropertySelectsNoopAndDestroyClearsTheInstance() throws Exception {
        home = Files.createTempDirectory("lanvaren-home");
        Files.createDirectories(home.resolve("conf"));
        Files.writeString(home.resolve("conf/lanvaren.properties"), "front-cache.cache.processor=noop\n");
        System.setProperty("lanvaren.home", home.toString());

        // Clears any instance left by an earlier test, so getInstance has to build one from this
        // home's properties.
        CacheManager.destroy();
        assertNull(CacheManager.existingInstance());
        CacheProcessor processor = CacheManager.getInstance();
        assertInstanceOf(NoopCacheProcessor.class, processor);
        // The built instance is the one existingInstance reports.
        assertSame(processor, CacheManager.existingInstance());
        CacheManager.destroy();
        assertNull(CacheManager.existingInstance());
    }
}
