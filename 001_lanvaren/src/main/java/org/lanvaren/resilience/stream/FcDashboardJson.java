/*
 * Builds JSON text frames, one for each command's metrics and one for each live thread pool, which
 * a monitoring stream can send to a dashboard. frames() collects them all, and commandFrame() and
 * threadPoolFrame() build single objects by hand in a StringBuilder. Each object is written
 * through the field helpers, which add name, colon, value and a trailing comma, and the object
 * closes with lastField, which leaves the comma off. The class is static only, and its one piece
 * of shared state is the constant percentile key list.
 */
package org.lanvaren.resilience.stream;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.lanvaren.resilience.FcCommandConfig;
import org.lanvaren.resilience.FcCommandMetrics;
import org.lanvaren.resilience.FcEventType;
import org.lanvaren.resilience.FcResilienceConfig;
import org.lanvaren.resilience.FcResilienceRegistry;
import org.lanvaren.resilience.FcThreadPools;

public class FcDashboardJson {

    /**
     * Fixed order and spelling of the percentile keys written into every latency block; the
     * snapshot map must use exactly these strings (for example "99.5", not "99.50") or that entry
     * is written as 0.
     */
    private static final String[] PERCENTILE_KEYS = new String[]{
            "0", "25", "50", "75", "90", "95", "99", "99.5", "100"
    };

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private FcDashboardJson() {
    }

    /**
     * Command frames come first, then pool frames; the result is an empty list when no metrics and
     * no pool keys are registered.
     */
    public static List<String> frames() {
        List<String> frames = new ArrayList<String>();
        for (FcCommandMetrics metrics : FcCommandMetrics.all()) {
            frames.add(commandFrame(metrics));
        }
        for (String poolKey : FcThreadPools.all()) {
            ThreadPoolExecutor pool = FcThreadPools.existing(poolKey);
            // A pool key whose executor is not found (null) is skipped, while every metrics object
            // always gets a frame.
            if (null != pool) frames.add(threadPoolFrame(poolKey, pool));
        }
        return frames;
    }

    public static String commandFrame(FcCommandMetrics metrics) {
        // The null second argument is passed as it stands; config is dereferenced later without a
        // check, so this lookup must return a config for every command that has metrics.
        FcCommandConfig config = FcResilienceConfig.getInstance().forCommand(metrics.getCommandKey(), null);
        CircuitBreaker breaker = FcResilienceRegistry.existingCircuitBreaker(metrics.getCommandKey());
        StringBuilder json = new StringBuilder(2048);
        json.append('{');
        field(json, "type", "HystrixCommand");
        field(json, "name", metrics.getCommandKey());
        field(json, "group", metrics.getGroup());
        field(json, "currentTime", System.currentTimeMillis());
        // A missing breaker counts as closed, and only the OPEN state reports true, so HALF_OPEN
        // is written as false.
        field(json, "isCircuitBreakerOpen", null != breaker && CircuitBreaker.State.OPEN == breaker.getState());
        field(json, "errorPercentage", metrics.getErrorPercentage());

        field(json, "errorCount", metrics.getRollingErrorCount());
        field(json, "requestCount", metrics.getRollingTotalRequests());
        field(json, "rollingCountBadRequests", metrics.getRollingCount(FcEventType.BAD_REQUEST));
        field(json, "rollingCountCollapsedRequests", metrics.getRollingCount(FcEventType.COLLAPSED));
        // These counters are always written as the constant 0, which keeps the field present in
        // every frame.
        field(json, "rollingCountEmit", 0L);
        field(json, "rollingCountExceptionsThrown", metrics.getRollingCount(FcEventType.EXCEPTION_THROWN));
        field(json, "rollingCountFailure", metrics.getRollingCount(FcEventType.FAILURE));
        field(json, "rollingCountFallbackEmit", 0L);
        field(json, "rollingCountFallbackFailure", metrics.getRollingCount(FcEventType.FALLBACK_FAILURE));
        field(json, "rollingCountFallbackMissing", 0L);
        field(json, "rollingCountFallbackRejection", metrics.getRollingCount(FcEventType.FALLBACK_REJECTION));
        field(json, "rollingCountFallbackSuccess", metrics.getRollingCount(FcEventType.FALLBACK_SUCCESS));
        field(json, "rollingCountResponsesFromCache", metrics.getRollingCount(FcEventType.RESPONSE_FROM_CACHE));
        field(json, "rollingCountSemaphoreRejected", metrics.getRollingCount(FcEventType.SEMAPHORE_REJECTED));
        field(json, "rollingCountShortCircuited", metrics.getRollingCount(FcEventType.SHORT_CIRCUITED));
        field(json, "rollingCountSuccess", metrics.getRollingCount(FcEventType.SUCCESS));
        field(json, "rollingCountThreadPoolRejected", metrics.getRollingCount(FcEventType.THREAD_POOL_REJECTED));
        field(json, "rollingCountTimeout", metrics.getRollingCount(FcEventType.TIMEOUT));

        field(json, "currentConcurrentExecutionCount", metrics.getCurrentConcurrentExecutionCount());
        field(json, "rollingMaxConcurrentExecutionCount", metrics.getRollingMaxConcurrentExecutionCount());

        // One snapshot feeds both the execute and the total latency blocks, so the two always
        // carry identical mean and percentile values.
        FcCommandMetrics.LatencySnapshot latency = metrics.latencySnapshot();
        field(json, "latencyExecute_mean", latency.getMean());
        percentiles(json, "latencyExecute", latency.getPercentiles());
        field(json, "latencyTotal_mean", latency.getMean());
        percentiles(json, "latencyTotal", latency.getPercentiles());

        field(json, "propertyValue_circuitBreakerRequestVolumeThreshold", config.getRequestVolumeThreshold());
        field(json, "propertyValue_circuitBreakerSleepWindowInMilliseconds", config.getSleepWindowMs());
        field(json, "propertyValue_circuitBreakerErrorThresholdPercentage", config.getErrorThresholdPercentage());
        // Force flags, enabled flag and the cache and log flags are written as fixed constants,
        // not read from config.
        field(json, "propertyValue_circuitBreakerForceOpen", false);
        field(json, "propertyValue_circuitBreakerForceClosed", false);
        field(json, "propertyValue_circuitBreakerEnabled", true);
        field(json, "propertyValue_executionIsolationStrategy", config.getIsolation().name());
        field(json, "propertyValue_executionIsolationThreadTimeoutInMilliseconds", config.getTimeoutMs());
        field(json, "propertyValue_executionTimeoutInMilliseconds", config.getTimeoutMs());
        field(json, "propertyValue_executionIsolationThreadInterruptOnTimeout", config.isInterruptOnTimeout());
        // The cast picks the String overload, which writes a JSON null for this property.
        field(json, "propertyValue_executionIsolationThreadPoolKeyOverride", (String) null);
        field(json, "propertyValue_executionIsolationSemaphoreMaxConcurrentRequests", config.getSemaphoreMaxConcurrentRequests());
        field(json, "propertyValue_fallbackIsolationSemaphoreMaxConcurrentRequests", config.getFallbackSemaphoreMaxConcurrentRequests());
        field(json, "propertyValue_requestCacheEnabled", false);
        field(json, "propertyValue_requestLogEnabled", false);

        field(json, "propertyValue_metricsRollingStatisticalWindowInMilliseconds", config.getRollingStatsMs());
        field(json, "reportingHosts", 1L);
        field(json, "threadPool", config.getThreadPoolKey());
        // Must stay the last field because it writes no trailing comma; a field appended after it
        // would need this call changed to field() or the JSON breaks.
        lastField(json, "rollingCountBudgetOverrunObserved", metrics.getRollingCount(FcEventType.BUDGET_OVERRUN_OBSERVED));
        json.append('}');
        return json.toString();
    }

    /**
     * Reads the executor's live counters at call time; the "rolling" fields reuse cumulative
     * values (completed tasks, largest pool size), and the statistical window is the fixed 10000
     * ms.
     */
    public static String threadPoolFrame(String poolKey, ThreadPoolExecutor pool) {
        FcResilienceConfig config = FcResilienceConfig.getInstance();
        StringBuilder json = new StringBuilder(1024);
        json.append('{');
        field(json, "type", "HystrixThreadPool");
        field(json, "name", poolKey);
        field(json, "currentTime", System.currentTimeMillis());
        field(json, "currentActiveCount", pool.getActiveCount());
        field(json, "currentCompletedTaskCount", pool.getCompletedTaskCount());
        field(json, "currentCorePoolSize", pool.getCorePoolSize());
        field(json, "currentLargestPoolSize", pool.getLargestPoolSize());
        field(json, "currentMaximumPoolSize", pool.getMaximumPoolSize());
        field(json, "currentPoolSize", pool.getPoolSize());
        field(json, "currentQueueSize", pool.getQueue().size());
        field(json, "currentTaskCount", pool.getTaskCount());
        field(json, "rollingCountThreadsExecuted", pool.getCompletedTaskCount());
        field(json, "rollingMaxActiveThreads", pool.getLargestPoolSize());
        // Rejections come from the counter kept per pool key, not from the executor itself.
        field(json, "rollingCountCommandRejections", FcThreadPools.rejectionCount(poolKey));
        field(json, "propertyValue_queueSizeRejectionThreshold", config.poolMaxQueueSize(poolKey));
        field(json, "propertyValue_metricsRollingStatisticalWindowInMilliseconds", 10000L);
        lastField(json, "reportingHosts", 1L);
        json.append('}');
        return json.toString();
    }

    /**
     * A null value becomes a bare JSON null, and any other value is escaped and quoted; like every
     * field overload it ends with a comma, so each object relies on lastField to close.
     */
    private static void field(StringBuilder json, String name, String value) {
        json.append('"').append(name).append("\":");
        if (null == value) json.append("null"); else json.append('"').append(escape(value)).append('"');
        json.append(',');
    }

    /**
     * Numbers are written unquoted; int arguments such as pool sizes widen to this long overload.
     */
    private static void field(StringBuilder json, String name, long value) {
        json.append('"').append(name).append("\":").append(value).append(',');
    }

    /**
     * Written as the bare literals true or false.
     */
    private static void field(StringBuilder json, String name, boolean value) {
        json.append('"').append(name).append("\":").append(value).append(',');
    }

    private static void lastField(StringBuilder json, String name, long value) {
        json.append('"').append(name).append("\":").append(value);
    }

    /**
     * Writes a nested object holding all nine keys in PERCENTILE_KEYS order, for example
     * "latencyExecute":{"0":3,...,"100":40}, with a comma after the closing brace because more
     * fields always follow.
     */
    private static void percentiles(StringBuilder json, String name, Map<String, Long> values) {
        json.append('"').append(name).append("\":{");
        for (int i = 0; i < PERCENTILE_KEYS.length; i++) {
            Long value = values.get(PERCENTILE_KEYS[i]);
            json.append('"').append(PERCENTILE_KEYS[i]).append("\":").append(null == value ? 0L : value.longValue());
            // The comma goes only between entries, never after the last key.
            if (i < PERCENTILE_KEYS.length - 1) json.append(',');
        }
        json.append("},");
    }

    private static String escape(String value) {
        // The extra 8 chars leave room for a few escapes before the builder has to grow.
        StringBuilder escaped = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                case '\t':
                    escaped.append("\\t");
                    break;
                default:
                    if (c < ' ') {
                        escaped.append(String.format("\\u%04x", Integer.valueOf(c)));
                    } else {
                        escaped.append(c);
                    }
                    break;
            }
        }
        return escaped.toString();
    }
}
