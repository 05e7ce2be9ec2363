package org.lanvaren.cache;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.lanvaren.FCConfig;
import org.lanvaren.core.RequestContext;
import org.lanvaren.core.WebResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common part of the cache processors: lookups counted in {@link FcCacheMetrics}, and backup and key dumps
 * written from {@link #getCachedKeys()} and {@link #getFromCacheImpl(String)}.
 */
public abstract class CacheProcessorBase implements CacheProcessor {

    private static final Logger logger = LoggerFactory.getLogger(CacheProcessorBase.class);

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final AtomicBoolean backupRunning = new AtomicBoolean();
    private final AtomicBoolean dumpRunning = new AtomicBoolean();

    protected abstract WebResponse getFromCacheImpl(String url);

    protected abstract void putToCacheImpl(String url, WebResponse component);

    /** The tier a hit on this key is served from; read before the lookup, which may move the entry. */
    protected FcCacheMetrics.Outcome hitOutcome(String url) {
        return FcCacheMetrics.Outcome.HIT_L1;
    }

    @Override
    public WebResponse getFromCache(String url, RequestContext context) {
        if (null == context) {
            // an internal lookup (e.g. the warmer's preflight probe) is not a visitor's read
            return getFromCacheImpl(url);
        }
        final FcCacheMetrics.Outcome hit = hitOutcome(url);
        final WebResponse response = getFromCacheImpl(url);
        FcCacheMetrics.recordHitOrMiss(response, hit);
        return response;
    }

    @Override
    public void putToCache(String url, WebResponse response, RequestContext context) {
        putToCacheImpl(url, response);
    }

    @Override
    public List<String> getCachedKeys(int max) {
        final List<String> keys = getCachedKeys();
        return keys.size() <= max ? keys : new ArrayList<>(keys.subList(0, max));
    }

    @Override
    public CacheStats getCacheStats() {
        return CacheStats.NOT_TRACKED;
    }

    /**
     * The entries go to {@code <home>/backup/<yyyyMMdd-HHmmss>/entries.ser}: Java serialization of each key
     * followed by its {@link WebResponse}, ended by a null key.
     */
    @Override
    public String backup() {
        if (!backupRunning.compareAndSet(false, true)) {
            return null;
        }
        final File dir = new File(home(), "backup/" + stamp());
        Thread.ofVirtual().name("fc-cache-backup").start(() -> {
            try {
                Files.createDirectories(dir.toPath());
                try (ObjectOutputStream out = new ObjectOutputStream(
                        new BufferedOutputStream(new FileOutputStream(new File(dir, "entries.ser"))))) {
                    for (String key : getCachedKeys()) {
                        final WebResponse response = getFromCacheImpl(key);
                        // removed since the keys were listed
                        if (null == response) {
                            continue;
                        }
                        out.writeObject(key);
                        out.writeObject(response);
                        // forget the written objects, so the stream does not hold the whole cache
                        out.reset();
                    }
                    out.writeObject(null);
                }
                logger.info("cache backup written to {}", dir);
            } catch (IOException | RuntimeException e) {
                logger.error("cache backup to {} failed", dir, e);
            } finally {
                backupRunning.set(false);
            }
        });
        return dir.getAbsolutePath();
    }

    @Override
    public File dumpKeys() {
        if (!dumpRunning.compareAndSet(false, true)) {
            return null;
        }
        // the name fits the warmer's list names, so the file can be warmed as it is
        final File file = new File(home(), "warmer/keys-" + stamp() + ".txt");
        Thread.ofVirtual().name("fc-cache-dump-keys").start(() -> {
            try {
                Files.createDirectories(file.getParentFile().toPath());
                try (BufferedWriter out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                    for (String key : getCachedKeys()) {
                        out.write(key);
                        out.newLine();
                    }
                }
                logger.info("cache keys written to {}", file);
            } catch (IOException | RuntimeException e) {
                logger.error("dumping cache keys to {} failed", file, e);
            } finally {
                dumpRunning.set(false);
            }
        });
        return file;
    }

    @Override
    public void shutdown() {
    }

    /** The node's home folder, or the temp folder when no home is set. */
    protected static File home() {
        final File home = FCConfig.getHome();
        return null == home ? new File(System.getProperty("java.io.tmpdir")) : home;
    }

    private static String stamp() {
        return LocalDateTime.now().format(STAMP);
    }
}
