/*
 * Exercises EhcacheCacheProcessor in a temp home created before and deleted after each test. The
 * tests cover reads and miss counting, removal by filter and in full, purging of entries stale for
 * every visitor type, patch and stats, and the background files written by dumpKeys and backup.
 * Entries are WebResponses whose body is their own URL, with a guest expiry relative to now.
 */
package org.lanvaren.cache.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lanvaren.cache.CacheStats;
import org.lanvaren.cache.FcCacheMetrics;
import org.lanvaren.core.RequestContext;
import org.lanvaren.core.WebResponse;

/** The two-tier cache in a temp home. */
class EhcacheCacheProcessorTest {

    private Path home;
    private EhcacheCacheProcessor cache;

    @BeforeEach
    void start() throws Exception {
        home = Files.createTempDirectory("lanvaren-home");
        System.setProperty("lanvaren.home", home.toString());
        // Built only after the home property is set, so its files go under this test's folder.
        cache = new EhcacheCacheProcessor();
    }

    @AfterEach
    void stop() throws Exception {
        // Shut down before the folder is deleted.
        cache.shutdown();
        System.clearProperty("lanvaren.home");
        try (Stream<Path> files = Files.walk(home)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /**
     * A negative offset stores an entry that is already stale for guests.
     */
    private static WebResponse response(String url, long expiresInMillis) {
        WebResponse response = new WebResponse(url, url.getBytes(StandardCharsets.UTF_8));
        response.getExpireTimeMap().put("guest", System.currentTimeMillis() + expiresInMillis);
        return response;
    }

    private void put(String url, long expiresInMillis) {
        // Stored with a null third argument.
        cache.putToCache(url, response(url, expiresInMillis), null);
    }

    @Test
    void aStoredResponseIsReadBackAndLookupsAreCounted() {
        // The miss counter is shared, so the test compares against its value at the start.
        long misses = FcCacheMetrics.count(FcCacheMetrics.Outcome.MISS);
        put("http://h/a", 60_000);

        WebResponse read = cache.getFromCache("http://h/a", new RequestContext());
        assertArrayEquals("http://h/a".getBytes(StandardCharsets.UTF_8), read.getBody());
        // A miss counted with a request context.
        assertNull(cache.getFromCache("http://h/b", new RequestContext()));
        // an internal lookup without a request is not counted
        assertNull(cache.getFromCache("http://h/c", null));
        // Only the miss that came with a request context raised the counter, by one.
        assertEquals(misses + 1, FcCacheMetrics.count(FcCacheMetrics.Outcome.MISS));
    }

    @Test
    void removeByFilterTakesTheKeysItFindsAndRemoveAllTheRest() {
        put("http://h/news/1", 60_000);
        put("http://h/news/2", 60_000);
        put("http://h/home", 60_000);

        // Every key containing "/news/" is removed and the home entry stays.
        cache.removeFromCache("/news/");
        assertEquals(List.of("http://h/home"), cache.getCachedKeys());
        cache.removeFromCacheAll();
        assertEquals(List.of(), cache.getCachedKeys());
    }

    @Test
    void purgeDropsOnlyEntriesStaleForEveryVisitorType() {
        // Stale by one second for guests.
        put("http://h/stale", -1_000);
        put("http://h/fresh", 60_000);
        WebResponse mixed = response("http://h/mixed", -1_000);
        // Stale for guests but fresh for bots, so the purge keeps it.
        mixed.getExpireTimeMap().put("bot", System.currentTimeMillis() + 60_000);
        cache.putToCache("http://h/mixed", mixed, null);

        cache.purge();
        // Compared as sets because the key order is not fixed.
        assertEquals(Set.of("http://h/fresh", "http://h/mixed"), Set.copyOf(cache.getCachedKeys()));
    }

    @Test
    void patchAndStatsKeepAndCountEveryEntry() {
        put("http://h/a", 60_000);
        put("http://h/b", 60_000);
        cache.getFromCache("http://h/a", null);

        cache.patch();
        assertNotNull(cache.getFromCache("http://h/b", null));
        CacheStats stats = cache.getCacheStats();
        // Entries are counted in both tiers, and together they make the two stored.
        assertEquals(2, stats.getL1Entries() + stats.getL2Entries());
        assertEquals(20, stats.getL1ContentBytes());
    }

    @Test
    void dumpKeysAndBackupWriteEveryEntryInTheBackground() throws Exception {
        put("http://h/a", 60_000);

        File keys = cache.dumpKeys();
        // backup() returns a folder, and the entries are in entries.ser within it.
        File backup = new File(cache.backup(), "entries.ser");
        // both files are buffered, so their first bytes reach the disk as they are closed
        for (int i = 0; i < 100 && !(keys.length() > 0 && backup.length() > 0); i++) {
            // At most 100 waits of 50 ms, about five seconds.
            Thread.sleep(50);
        }
        // The key dump goes into the home's warmer folder.
        assertEquals(new File(home.toFile(), "warmer"), keys.getParentFile());
        // One key per line.
        assertEquals(List.of("http://h/a"), Files.readAllLines(keys.toPath()));
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(backup))) {
            // The backup stream holds pairs of a key and its WebResponse, ended by a null.
            assertEquals("http://h/a", in.readObject());
            assertEquals("http://h/a", ((WebResponse) in.readObject()).getUrl());
            assertNull(in.readObject());
        }
    }
}
