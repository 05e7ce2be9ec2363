package org.lanvaren.io;

import java.util.ArrayList;
import java.util.List;

import org.lanvaren.cache.CacheStats;
import org.lanvaren.core.FcNodeStats;

/**
 * Response for the {@code get-node-stats} action: cache fill for the two
 * cache levels (L1 and L2) reported separately, heap, process CPU, uptime,
 * installed modules and per-plugin stats.
 *
 * <p>Every basic field defaults to {@code -1} ("not reported") and stays
 * {@code -1} when the source does not carry it.
 */
public class NodeStatsActionResponse extends ActionResponse {

    private long cachedEntries = -1;
    private long l1Entries = -1;
    private long l1Evictions = -1;
    private long l1ContentBytes = -1;
    private long l2Entries = -1;
    private long l2DiskBytes = -1;
    private long heapUsedBytes = -1;
    private long heapMaxBytes = -1;
    /**
     * The double field uses the same -1 "not reported" sentinel as the long fields.
     */
    private double cpuProcessLoad = -1;
    private long uptimeMillis = -1;

    /** Installed plugin module ids. Empty when none installed. */
    private List<String> modules = new ArrayList<>();

    /** Per-plugin stats. Empty when there are none. */
    private List<PluginStats> plugins = new ArrayList<>();

    /**
     * All numeric fields keep -1 and both lists stay empty until their setters run.
     */
    public NodeStatsActionResponse() {
        // No action/status is set; fields are populated through setters.
    }

    /**
     * A null cacheStats or nodeStats leaves its whole group at -1. So a source with only one part
     * still gives a usable response.
     */
    public NodeStatsActionResponse(CacheStats cacheStats, FcNodeStats nodeStats) {
        setAction("get-node-stats");
        setResponseStatus("OK");
        if (null != cacheStats) {
            this.l1Entries = cacheStats.getL1Entries();
            this.l1Evictions = cacheStats.getL1Evictions();
            this.l1ContentBytes = cacheStats.getL1ContentBytes();
            this.l2Entries = cacheStats.getL2Entries();
            this.l2DiskBytes = cacheStats.getL2DiskBytes();
            // Must run after the two level counts are copied, because it reads them. For example,
            // 120 L1 + 30 L2 gives 150, while -1 L1 with 30 L2 stays -1.
            this.cachedEntries = total(l1Entries, l2Entries);
        }
        if (null != nodeStats) {
            this.heapUsedBytes = nodeStats.getHeapUsedBytes();
            this.heapMaxBytes = nodeStats.getHeapMaxBytes();
            this.cpuProcessLoad = nodeStats.getCpuProcessLoad();
            this.uptimeMillis = nodeStats.getUptimeMillis();
        }
    }

    /**
     * Entries across both cache levels. {@code -1} ("not reported") when either
     * level is unreported.
     */
    private static long total(long l1, long l2) {
        // Without the check, a -1 sentinel would be summed into a plausible count. For example, -1
        // + 30 would report 29.
        return (CacheStats.UNKNOWN == l1 || CacheStats.UNKNOWN == l2) ? CacheStats.UNKNOWN : l1 + l2;
    }

    public long getCachedEntries() {
        return cachedEntries;
    }

    /**
     * Independent of the L1/L2 setters: changing those through setters does not recompute this
     * total.
     */
    public void setCachedEntries(long cachedEntries) {
        this.cachedEntries = cachedEntries;
    }

    public long getL1Entries() {
        return l1Entries;
    }

    public void setL1Entries(long l1Entries) {
        this.l1Entries = l1Entries;
    }

    public long getL1Evictions() {
        return l1Evictions;
    }

    public void setL1Evictions(long l1Evictions) {
        this.l1Evictions = l1Evictions;
    }

    public long getL1ContentBytes() {
        return l1ContentBytes;
    }

    public void setL1ContentBytes(long l1ContentBytes) {
        this.l1ContentBytes = l1ContentBytes;
    }

    public long getL2Entries() {
        return l2Entries;
    }

    public void setL2Entries(long l2Entries) {
        this.l2Entries = l2Entries;
    }

    public long getL2DiskBytes() {
        return l2DiskBytes;
    }

    public void setL2DiskBytes(long l2DiskBytes) {
        this.l2DiskBytes = l2DiskBytes;
    }

    public long getHeapUsedBytes() {
        return heapUsedBytes;
    }

    public void setHeapUsedBytes(long heapUsedBytes) {
        this.heapUsedBytes = heapUsedBytes;
    }

    public long getHeapMaxBytes() {
        return heapMaxBytes;
    }

    public void setHeapMaxBytes(long heapMaxBytes) {
        this.heapMaxBytes = heapMaxBytes;
    }

    public double getCpuProcessLoad() {
        return cpuProcessLoad;
    }

    public void setCpuProcessLoad(double cpuProcessLoad) {
        this.cpuProcessLoad = cpuProcessLoad;
    }

    public long getUptimeMillis() {
        return uptimeMillis;
    }

    public void setUptimeMillis(long uptimeMillis) {
        this.uptimeMillis = uptimeMillis;
    }

    public List<String> getModules() {
        return modules;
    }

    public void setModules(List<String> modules) {
        // A null list is replaced by a new empty list, so getModules never returns null. A
        // non-null list is stored as given, not copied.
        this.modules = (null == modules) ? new ArrayList<>() : modules;
    }

    public List<PluginStats> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<PluginStats> plugins) {
        // Same rule as setModules: null becomes a new empty list, and a non-null list is stored
        // without copying.
        this.plugins = (null == plugins) ? new ArrayList<>() : plugins;
    }

}
