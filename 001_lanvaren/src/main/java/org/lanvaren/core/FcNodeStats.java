/*
 * Snapshots the running JVM's heap usage, heap limit, process CPU load and uptime into an
 * immutable value through the static current() factory, which asks the platform management beans
 * for each figure. Each reader falls back to a -1 sentinel when its bean is missing or throws, so
 * current() still returns a snapshot instead of failing. NOT_TRACKED holds the sentinel in every
 * field. The CPU reader needs the com.sun.management extension of the operating-system bean, and a
 * shared flag makes it log that bean's absence only once.
 */
package org.lanvaren.core;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FcNodeStats {
    private static final Logger logger = LoggerFactory.getLogger(FcNodeStats.class);

    public static final long UNKNOWN = -1L;

    public static final double UNKNOWN_LOAD = -1.0;

    /**
     * Shared snapshot whose every field holds the unknown sentinel.
     */
    public static final FcNodeStats NOT_TRACKED = new FcNodeStats(UNKNOWN, UNKNOWN, UNKNOWN_LOAD, UNKNOWN);

    private final long heapUsedBytes;
    private final long heapMaxBytes;
    private final double cpuProcessLoad;
    private final long uptimeMillis;

    public FcNodeStats(long heapUsedBytes, long heapMaxBytes, double cpuProcessLoad, long uptimeMillis) {
        this.heapUsedBytes = heapUsedBytes;
        this.heapMaxBytes = heapMaxBytes;
        this.cpuProcessLoad = cpuProcessLoad;
        this.uptimeMillis = uptimeMillis;
    }

    public long getHeapUsedBytes() {
        return heapUsedBytes;
    }

    public long getHeapMaxBytes() {
        return heapMaxBytes;
    }

    public double getCpuProcessLoad() {
        return cpuProcessLoad;
    }

    public long getUptimeMillis() {
        return uptimeMillis;
    }

    /**
     * Compares only against the -1 sentinel, so a real 0 counts as tracked: uptime 0 gives true,
     * UNKNOWN gives false.
     */
    public boolean isTracked(long value) {
        return UNKNOWN != value;
    }

    /**
     * Any negative load, including the -1.0 sentinel, is untracked, while 0.0 to 1.0 counts as
     * tracked.
     */
    public boolean isTracked(double load) {
        return !(load < 0.0);
    }

    public static FcNodeStats current() {
        return new FcNodeStats(heapUsed(), heapMax(), processCpuLoad(), uptime());
    }

    private static long heapUsed() {
        try {
            MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
            return (null == mem) ? UNKNOWN : mem.getHeapMemoryUsage().getUsed();
        } catch (Exception ignore) {
            return UNKNOWN;
        }
    }

    private static long heapMax() {
        try {
            MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
            if (null == mem) {
                return UNKNOWN;
            }
            // A negative maximum means the heap has no defined limit, which maps onto the same
            // sentinel.
            long max = mem.getHeapMemoryUsage().getMax();
            return (max < 0) ? UNKNOWN : max;
        } catch (Exception ignore) {
            return UNKNOWN;
        }
    }

    /**
     * Flipped on the first unavailable-CPU report, so the warning is logged at most once across
     * all threads and calls.
     */
    private static final AtomicBoolean cpuUnavailableReported = new AtomicBoolean(false);

    private static double processCpuLoad() {
        try {
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            // Process CPU load is read only from the com.sun.management extension, so any other
            // implementation, or a null bean, is reported as unavailable.
            if (! (os instanceof com.sun.management.OperatingSystemMXBean)) {
                return cpuUnavailable(null == os ? "no OperatingSystemMXBean" : os.getClass().getName());
            }
            double load = ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad();
            // A NaN or negative reading comes back as unknown without the warning, because the
            // bean itself is usable.
            if (Double.isNaN(load) || 0 > load) {
                return UNKNOWN_LOAD;
            }
            // Clamps to at most 1.0, so a reading of 1.03 becomes 1.0.
            return (load > 1.0) ? 1.0 : load;
        } catch (Throwable t) {
            return cpuUnavailable(t.toString());
        }
    }

    private static double cpuUnavailable(String detail) {
        // compareAndSet lets exactly one caller win the false-to-true switch, even when calls run
        // concurrently.
        if (cpuUnavailableReported.compareAndSet(false, true)) {
            logger.warn("Process CPU is not available in this JVM, so 'JVM CPU' reads as unknown on the console's Edges "
                    + "status - and lanvaren_process_cpu_usage is empty too, since Micrometer's ProcessorMetrics reads "
                    + "the same bean. com.sun.management.OperatingSystemMXBean is unusable here ({}). On an embedded "
                    + "runtime that means the jlink module set is missing jdk.management - see "
                    + "scripts/dist/build-runtime-bundles.sh. Heap and uptime are unaffected.", detail);
        }
        return UNKNOWN_LOAD;
    }

    private static long uptime() {
        try {
            RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
            return (null == rt) ? UNKNOWN : rt.getUptime();
        } catch (Exception ignore) {
            return UNKNOWN;
        }
    }

    @Override
    public String toString() {
        return "FcNodeStats{heapUsedBytes=" + heapUsedBytes + ", heapMaxBytes=" + heapMaxBytes
                + ", cpuProcessLoad=" + cpuProcessLoad + ", uptimeMillis=" + uptimeMillis + "}";
    }
}
