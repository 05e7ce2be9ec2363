/*
 * Builds a dry-run report for a warming request. It checks that no run is active and validates the
 * parameters, then streams the list file once to count lines, invalid entries, rebased entries and
 * duplicates while keeping a small random sample of paths. With a cache processor it compares
 * cached keys against the key base and, in fill mode, probes the sample to estimate how much is
 * already fresh. It then derives an ETA from the origin's recorded latency, the configured delay
 * and the concurrency, with -1 marking figures that could not be computed.
 */
package org.lanvaren.warmer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.lanvaren.cache.CacheProcessor;
import org.lanvaren.core.FCUtils;
import org.lanvaren.core.WebResponse;
import org.lanvaren.resilience.FcCommandKeys;
import org.lanvaren.resilience.FcCommandMetrics;

/**
 * Preflight for a run request - the job described without running it: counts, samples, warnings and an ETA.
 * <p>
 * Bytes, entries and skips are exact from one streaming pass over the list. Duplicates are exact up to
 * max-list-entries and skipped above it. How much of the list is already cached is estimated from a reservoir
 * sample of {@link #CACHED_SAMPLE} entries. Refusals are recorded in {@code errors} rather than thrown.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WarmerPreflight {

    /**
     * Passed to the processor when fetching cached keys to check whether the cache already uses
     * the run's key base.
     */
    static final int KEY_SAMPLE = 1000;
    /**
     * Also the reservoir's capacity, so fill mode makes at most this many cache lookups.
     */
    static final int CACHED_SAMPLE = 200;
    /**
     * Caps invalidLines only; the invalid counter keeps counting past it.
     */
    static final int INVALID_REPORTED = 20;
    /**
     * Keys are taken from the first valid entries in file order, duplicates included.
     */
    static final int SAMPLE_KEYS = 3;

    /**
     * The validated parameters, or the request itself when validation refused it.
     */
    private WarmerRunParams params;
    private String loopbackTarget;

    /**
     * Taken from the resolved file's length rather than counted while reading.
     */
    private long bytes;
    /**
     * Valid plus invalid entries; ignored lines are counted separately and left out.
     */
    private long entries;
    private long ignoredLines;
    private long invalid;
    private List<WarmerError> invalidLines = new ArrayList<>();
    /** -1 = skipped, the list is above max-list-entries. */
    private long duplicates;
    /**
     * Valid entries the parser flagged as rebased, reported as a warning.
     */
    private long rebased;
    private List<String> sampleKeys = new ArrayList<>();
    /**
     * Also copied into warnings, so the text appears both there and in this field.
     */
    private String keyBaseWarning;

    /** -1 unless mode = "fill" and the cache was sampled. */
    private long cachedSampled = -1;
    /**
     * Sampled entries found cached, cacheable and not expired for the run's client type.
     */
    private long cachedFresh = -1;
    /** -1 until the Cache-Miss metrics have a positive mean - an unknown baseline, not a fast origin. */
    private long originLatencyMs = -1;
    /** -1 when neither an origin latency nor a delay is known. */
    private long etaSeconds = -1;

    /**
     * Only a validation refusal or a read failure returns early, so several errors can accumulate
     * in one report.
     */
    private List<String> errors = new ArrayList<>();
    private List<String> warnings = new ArrayList<>();

    /**
     * Returns a report even on failure, so callers inspect errors instead of catching. A null
     * processor skips the key-base check and the cache probe, and a null loopbackProblem adds no
     * error.
     */
    static WarmerPreflight run(CacheWarmer warmer, WarmerRunParams requested, String loopbackTarget,
                        String loopbackProblem, CacheProcessor processor) {
        WarmerPreflight p = new WarmerPreflight();
        WarmerConfig config = warmer.config();
        WarmerListStore store = warmer.getStore();

        // Only recorded: the report is still computed, so the list figures appear alongside the
        // error.
        if (warmer.isRunning()) {
            p.errors.add("a run is already in progress on this node");
        }

        WarmerRunParams params;
        try {
            // On refusal the request is echoed back and nothing else is filled in, so counts stay
            // 0 and the cache and ETA fields stay -1.
            params = warmer.validate(requested, config);
        } catch (CacheWarmer.RefusedException e) {
            p.errors.add(e.getMessage());
            p.params = requested;
            return p;
        }
        p.params = params;

        KeyBase keyBase = KeyBase.parse(params.getKeyBase());

        if (null != loopbackProblem) {
            p.errors.add(loopbackProblem);
        }
        p.loopbackTarget = loopbackTarget;

        // --- streaming pass: exact counts, bounded memory ---
        Set<Long> seen = new HashSet<>();
        // Turned off once the count of valid entries passes max-list-entries, which bounds the
        // seen set at that many hashes.
        boolean dedupe = true;
        List<String> reservoir = new ArrayList<>(); //reservoir sample of pathAndQuery, for the cache probe
        Random random = new Random();
        long validEntries = 0;

        // Try-with-resources closes the reader on every exit, including the IOException return
        // below.
        try (BufferedReader reader = store.openReader(params.getList())) {
            p.bytes = store.resolve(params.getList()).length();
            String line;
            long lineNo = 0;
            while (null != (line = reader.readLine())) {
                lineNo += 1;
                WarmerEntry entry = WarmerEntry.parse(line, keyBase);
                switch (entry.getKind()) {
                    // lineNo has already advanced, so line numbers reported for invalid lines
                    // still match the file.
                    case IGNORED:
                        p.ignoredLines += 1;
                        continue;
                    // Invalid lines count as entries but not as validEntries, so they never reach
                    // dedupe, the reservoir or the ETA.
                    case INVALID:
                        p.entries += 1;
                        p.invalid += 1;
                        if (p.invalidLines.size() < INVALID_REPORTED) {
                            p.invalidLines.add(new WarmerError(lineNo, line, entry.getReason(), 0));
                        }
                        continue;
                    default:
                }
                p.entries += 1;
                validEntries += 1;
                String pathAndQuery = entry.getPathAndQuery();

                if (entry.isRebased()) {
                    p.rebased += 1;
                }
                if (p.sampleKeys.size() < SAMPLE_KEYS) {
                    p.sampleKeys.add(keyBase.keyFor(pathAndQuery));
                }

                if (dedupe) {
                    // Checked before adding. With a limit of 3, the 4th valid entry switches
                    // dedupe off, and any duplicates counted so far are replaced by -1 below.
                    if (validEntries > config.getMaxListEntries()) {
                        //too many entries to keep their hashes in memory
                        dedupe = false;
                        seen = null;
                    } else if (!seen.add(hash64(pathAndQuery))) {
                        p.duplicates += 1;
                    }
                }

                // Reservoir sampling: the first CACHED_SAMPLE entries fill it, then entry n
                // replaces a random slot with probability CACHED_SAMPLE/n, which keeps every valid
                // entry equally likely to be in the sample.
                if (reservoir.size() < CACHED_SAMPLE) {
                    reservoir.add(pathAndQuery);
                } else {
                    // validEntries already includes this entry. For the 1000th valid entry, j is
                    // uniform over 0..999, so the entry lands in slot j with a chance of 200/1000.
                    long j = (long)(random.nextDouble() * validEntries);
                    if (j < CACHED_SAMPLE) {
                        reservoir.set((int)j, pathAndQuery);
                    }
                }
            }
        } catch (IOException e) {
            p.errors.add("can't read " + params.getList() + ": " + e.getMessage());
            return p;
        }

        // Overwrites any partial count, so a skipped check reads as -1 rather than as a low
        // number.
        if (!dedupe) {
            p.duplicates = -1;
            p.warnings.add("duplicate detection was skipped - the list has more than "
                + config.getMaxListEntries() + " entries (front-cache.warmer.max-list-entries)");
        } else if (0 < p.duplicates && WarmRequest.MODE_REFRESH.equals(params.getMode())) {
            p.warnings.add(p.duplicates + " duplicate entries - refresh mode renders each of them again");
        }
        if (0 < p.rebased) {
            p.warnings.add(p.rebased + " absolute entries name a different base and will be stored under "
                + keyBase + " instead");
        }
        if (0 < p.invalid) {
            p.warnings.add(p.invalid + " invalid lines will be skipped - the first "
                + p.invalidLines.size() + " are listed");
        }
        // Not an early return. The reservoir is empty, so the probe is skipped, and toFetch is 0,
        // so a known latency or delay yields an ETA of 0.
        if (0 == validEntries) {
            p.errors.add(params.getList() + " has no entries to warm");
        }

        // --- cache probe: sample only, read-only ---
        if (null != processor) {
            // Runs in every mode, not just fill.
            p.keyBaseWarning = keyBaseWarning(processor.getCachedKeys(KEY_SAMPLE), keyBase);
            if (null != p.keyBaseWarning) {
                p.warnings.add(p.keyBaseWarning);
            }

            // An empty reservoir means there are no valid entries; the cached fields then stay at
            // -1.
            if (WarmRequest.MODE_FILL.equals(params.getMode()) && !reservoir.isEmpty()) {
                long fresh = 0;
                for (String pathAndQuery : reservoir) {
                    // Keys are built the same way as sampleKeys, so the probe looks up what the
                    // run would store.
                    if (isCachedAndFresh(processor, keyBase.keyFor(pathAndQuery), params.getClientType())) {
                        fresh += 1;
                    }
                }
                p.cachedSampled = reservoir.size();
                p.cachedFresh = fresh;
            }
        }

        // --- ETA from the origin latency and the configured delay ---
        FcCommandMetrics originMetrics = FcCommandMetrics.existing(FcCommandKeys.CACHE_MISS);
        // a filter node fetches its misses as Web-Filter
        if (null == originMetrics) {
            originMetrics = FcCommandMetrics.existing(FcCommandKeys.WEB_FILTER);
        }
        if (null != originMetrics) {
            long mean = originMetrics.getLatencyMean();
            // A mean of 0 or less leaves originLatencyMs at -1 rather than treating the origin as
            // instantaneous.
            if (0 < mean) {
                p.originLatencyMs = mean;
            }
        }

        // An ETA needs at least one per-request cost, a measured latency or a positive delay;
        // otherwise etaSeconds stays -1.
        if (0 <= p.originLatencyMs || 0 < params.getDelayMs()) {
            double toFetch = validEntries;
            if (0 < p.cachedSampled) {
                // Only fill mode sets cachedSampled, so only there is the count reduced. With 50
                // fresh of 200 sampled and 10000 valid entries: 10000 * 0.75 = 7500 to fetch.
                toFetch = validEntries * (1.0 - (double)p.cachedFresh / p.cachedSampled);
            }
            // An unknown latency (-1) contributes 0, so with only a delay known the ETA covers the
            // delay alone.
            double perRequestMs = Math.max(0, p.originLatencyMs) + params.getDelayMs();
            // For example, 7500 fetches at 120 ms latency plus 30 ms delay with concurrency 4 give
            // 7500 * 150 / 4 / 1000 = 281.25, rounded up to 282 seconds.
            p.etaSeconds = (long)Math.ceil(toFetch * perRequestMs / params.getConcurrency() / 1000.0);
        }

        return p;
    }

    /**
     * Some entries - but none under the key base the warmer stores under - means the list and the visitor traffic
     * disagree on which key is which. None at all just means this is a cold cache.
     */
    static String keyBaseWarning(List<String> cachedKeys, KeyBase keyBase) {
        // A null or empty key list is a cold cache with nothing to disagree with, so no warning is
        // produced.
        if (null == cachedKeys || cachedKeys.isEmpty()) {
            return null;
        }
        String base = keyBase.toString();
        Map<String, Integer> bases = new HashMap<>();
        for (String key : cachedKeys) {
            // One key under the run's base is enough to stop; the remaining keys are not examined.
            if (keyBase.isBaseOf(key)) {
                return null;
            }
            // Keys with no recognisable base are left out of the tally but still count in the
            // total shown.
            String other = KeyBase.baseOf(key);
            if (null != other) {
                bases.merge(other, 1, Integer::sum);
            }
        }

        String mostCommon = null;
        int count = 0;
        for (Map.Entry<String, Integer> e : bases.entrySet()) {
            // The highest count wins and ties go to the alphabetically smaller base, so the result
            // doesn't depend on HashMap order. A null mostCommon is never compared, because the
            // first entry always beats a count of 0.
            if (e.getValue() > count || (e.getValue() == count && e.getKey().compareTo(mostCommon) < 0)) {
                mostCommon = e.getKey();
                count = e.getValue();
            }
        }
        // The middle clause is dropped when no key had a recognisable base. With 1000 keys, 640 of
        // them under base B, it reads "most common base is B (640 of 1000)".
        return "none of the keys already in this cache start with " + base
            + (null == mostCommon ? "" : " - the most common base is " + mostCommon
                + " (" + count + " of " + cachedKeys.size() + ")")
            + ". Entries warmed under a base no visitor's request arrives with are never read";
    }

    private static boolean isCachedAndFresh(CacheProcessor processor, String key, String clientType) {
        try {
            WebResponse cached = processor.getFromCache(key, null);
            if (null == cached) {
                return false;
            }
            // Fresh means the expiry map marks the entry cacheable for the run's client type and
            // not expired for it.
            Map<String, Long> expireTimeMap = cached.getExpireTimeMap();
            return FCUtils.isWebComponentCacheableForClientType(expireTimeMap, clientType)
                && !FCUtils.isWebComponentExpired(expireTimeMap, clientType);
        } catch (Exception e) {
            //any failure reading the cache counts as not cached
            return false;
        }
    }

    /** 64-bit FNV-1a, so dedupe holds a long per entry rather than the URL itself. */
    static long hash64(String s) {
        // Starts from the FNV-1a 64-bit offset basis and multiplies by the FNV prime. Each UTF-16
        // char is XORed whole rather than byte by byte, and overflow wraps modulo 2^64, which the
        // algorithm relies on.
        long h = 0xcbf29ce484222325L;
        for (int i = 0; i < s.length(); i++) {
            h ^= s.charAt(i);
            h *= 0x100000001b3L;
        }
        return h;
    }

    public WarmerRunParams getParams() {
        return params;
    }

    public void setParams(WarmerRunParams params) {
        this.params = params;
    }

    public String getLoopbackTarget() {
        return loopbackTarget;
    }

    public void setLoopbackTarget(String loopbackTarget) {
        this.loopbackTarget = loopbackTarget;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public long getEntries() {
        return entries;
    }

    public void setEntries(long entries) {
        this.entries = entries;
    }

    public long getIgnoredLines() {
        return ignoredLines;
    }

    public void setIgnoredLines(long ignoredLines) {
        this.ignoredLines = ignoredLines;
    }

    public long getInvalid() {
        return invalid;
    }

    public void setInvalid(long invalid) {
        this.invalid = invalid;
    }

    public List<WarmerError> getInvalidLines() {
        return invalidLines;
    }

    public void setInvalidLines(List<WarmerError> invalidLines) {
        this.invalidLines = invalidLines;
    }

    public long getDuplicates() {
        return duplicates;
    }

    public void setDuplicates(long duplicates) {
        this.duplicates = duplicates;
    }

    public long getRebased() {
        return rebased;
    }

    public void setRebased(long rebased) {
        this.rebased = rebased;
    }

    public List<String> getSampleKeys() {
        return sampleKeys;
    }

    public void setSampleKeys(List<String> sampleKeys) {
        this.sampleKeys = sampleKeys;
    }

    public String getKeyBaseWarning() {
        return keyBaseWarning;
    }

    public void setKeyBaseWarning(String keyBaseWarning) {
        this.keyBaseWarning = keyBaseWarning;
    }

    public long getCachedSampled() {
        return cachedSampled;
    }

    public void setCachedSampled(long cachedSampled) {
        this.cachedSampled = cachedSampled;
    }

    public long getCachedFresh() {
        return cachedFresh;
    }

    public void setCachedFresh(long cachedFresh) {
        this.cachedFresh = cachedFresh;
    }

    public long getOriginLatencyMs() {
        return originLatencyMs;
    }

    public void setOriginLatencyMs(long originLatencyMs) {
        this.originLatencyMs = originLatencyMs;
    }

    public long getEtaSeconds() {
        return etaSeconds;
    }

    public void setEtaSeconds(long etaSeconds) {
        this.etaSeconds = etaSeconds;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public void setWarnings(List<String> warnings) {
        this.warnings = warnings;
    }

}
