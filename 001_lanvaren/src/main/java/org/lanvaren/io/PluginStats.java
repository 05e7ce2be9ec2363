/*
 * Holds one plugin's reported state as a plain mutable bean: identity fields, event and error
 * counters, config load results, serving counters, install details and a group of decide figures.
 * Each field is read and written only through its own getter and setter, with no checks on values
 * and no field derived from another. Numeric fields start at 0 except decideP99Micros, which
 * starts at -1; source starts at SOURCE_BUNDLED and every other String starts null. Six list
 * fields start as empty ArrayLists, and each of their setters turns a null into a fresh empty
 * list, so their getters never return null.
 */
package org.lanvaren.io;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One plugin's observable health, carried per entry on
 * {@link NodeStatsActionResponse}.
 *
 * <p>Unknown fields are ignored on read. List fields default to empty and
 * setters replace a null list with an empty one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PluginStats {

    /**
     * Values for source; the field starts at the bundled one, so an entry whose source is never
     * set reports as bundled.
     */
    public static final String SOURCE_BUNDLED = "bundled";
    public static final String SOURCE_DROPPED_IN = "dropped-in";

    /**
     * A value for state, which otherwise starts null; nothing in this class sets state on its own.
     */
    public static final String STATE_NOT_ENABLED = "not-enabled";

    /**
     * Values for decideState; decideState itself starts null, not at DECIDE_OK, until its setter
     * is called.
     */
    public static final String DECIDE_OK = "ok";
    public static final String DECIDE_OVER_BUDGET = "over-budget";

    private String id;
    private String name;
    private String version;
    private String vendor;
    private String license;
    /**
     * A primitive int, so an entry that never sets it reports 0 rather than an absent value.
     */
    private int pluginApi;

    /**
     * The setters for kinds, jars and predicates keep the caller's list object, so later changes
     * to that list show up here; configErrors, cookies and challenges are copied instead.
     */
    private List<String> kinds = new ArrayList<>();
    private boolean requestPath;

    private String state;
    private String reason;
    private boolean legacy;

    /**
     * Counters start at 0 and are stored as given; nothing here checks for negatives or keeps them
     * in step with each other.
     */
    private long eventsDelivered;
    private long eventsDropped;
    private long errors;

    private String config;
    private String configStatus;
    /**
     * Copied on set, so the caller's list can change afterwards without affecting this entry; the
     * getter still returns the stored list itself, so edits made through it do change the entry.
     */
    private List<String> configErrors = new ArrayList<>();
    private long configLoaded;

    private boolean serves;
    private List<String> cookies = new ArrayList<>();
    private List<String> challenges = new ArrayList<>();
    private long served;
    private long serveRefused;
    private long serveFailed;

    /** Where the plugin came from - {@link #SOURCE_BUNDLED}/{@link #SOURCE_DROPPED_IN}. */
    private String source = SOURCE_BUNDLED;
    /**
     * directory and jars are set independently of source, with no check here that they agree with
     * it.
     */
    private String directory;
    private List<String> jars = new ArrayList<>();
    private boolean pinned;

    private List<String> predicates = new ArrayList<>();

    /** {@link #DECIDE_OK} or {@link #DECIDE_OVER_BUDGET}. */
    private String decideState;
    private String decideReason;
    /**
     * Budget, calls, errors, switch-off count and retry time are stored as given; no unit
     * conversion or comparison with decideP99Micros happens here, so decideState is never derived
     * from them.
     */
    private long decideBudgetMicros;
    /** -1 = not sampled. */
    private double decideP99Micros = -1;
    private long decideCalls;
    private long decideErrors;
    private long decideSwitchedOff;
    private long decideRetryAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public int getPluginApi() {
        return pluginApi;
    }

    public void setPluginApi(int pluginApi) {
        this.pluginApi = pluginApi;
    }

    public List<String> getKinds() {
        return kinds;
    }

    /**
     * Keeps the given list, not a copy; a null becomes a new empty list. Example: setKinds(null)
     * followed by getKinds() gives a list of size 0.
     */
    public void setKinds(List<String> kinds) {
        this.kinds = (null == kinds) ? new ArrayList<>() : kinds;
    }

    /**
     * Named with "is", so Jackson's bean rules expose it as the property requestPath; the same
     * holds for legacy, serves and pinned.
     */
    public boolean isRequestPath() {
        return requestPath;
    }

    public void setRequestPath(boolean requestPath) {
        this.requestPath = requestPath;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public boolean isLegacy() {
        return legacy;
    }

    public void setLegacy(boolean legacy) {
        this.legacy = legacy;
    }

    public long getEventsDelivered() {
        return eventsDelivered;
    }

    public void setEventsDelivered(long eventsDelivered) {
        this.eventsDelivered = eventsDelivered;
    }

    public long getEventsDropped() {
        return eventsDropped;
    }

    public void setEventsDropped(long eventsDropped) {
        this.eventsDropped = eventsDropped;
    }

    public long getErrors() {
        return errors;
    }

    public void setErrors(long errors) {
        this.errors = errors;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getConfigStatus() {
        return configStatus;
    }

    public void setConfigStatus(String configStatus) {
        this.configStatus = configStatus;
    }

    public List<String> getConfigErrors() {
        return configErrors;
    }

    /**
     * Copies into a new ArrayList. Example: passing a list of two errors and then clearing that
     * list still leaves two errors here.
     */
    public void setConfigErrors(List<String> configErrors) {
        this.configErrors = (null == configErrors) ? new ArrayList<>() : new ArrayList<>(configErrors);
    }

    public long getConfigLoaded() {
        return configLoaded;
    }

    public void setConfigLoaded(long configLoaded) {
        this.configLoaded = configLoaded;
    }

    public boolean isServes() {
        return serves;
    }

    public void setServes(boolean serves) {
        this.serves = serves;
    }

    public List<String> getCookies() {
        return cookies;
    }

    /**
     * Copies like setConfigErrors; a null becomes an empty list.
     */
    public void setCookies(List<String> cookies) {
        this.cookies = (null == cookies) ? new ArrayList<>() : new ArrayList<>(cookies);
    }

    public List<String> getChallenges() {
        return challenges;
    }

    /**
     * Same copy-on-set rule as setCookies.
     */
    public void setChallenges(List<String> challenges) {
        this.challenges = (null == challenges) ? new ArrayList<>() : new ArrayList<>(challenges);
    }

    public long getServed() {
        return served;
    }

    public void setServed(long served) {
        this.served = served;
    }

    public long getServeRefused() {
        return serveRefused;
    }

    public void setServeRefused(long serveRefused) {
        this.serveRefused = serveRefused;
    }

    public long getServeFailed() {
        return serveFailed;
    }

    public void setServeFailed(long serveFailed) {
        this.serveFailed = serveFailed;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public List<String> getJars() {
        return jars;
    }

    /**
     * Keeps the caller's list like setKinds; a null becomes an empty list.
     */
    public void setJars(List<String> jars) {
        this.jars = (null == jars) ? new ArrayList<>() : jars;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public List<String> getPredicates() {
        return predicates;
    }

    /**
     * Keeps the caller's list like setKinds; a null becomes an empty list.
     */
    public void setPredicates(List<String> predicates) {
        this.predicates = (null == predicates) ? new ArrayList<>() : predicates;
    }

    public String getDecideState() {
        return decideState;
    }

    public void setDecideState(String decideState) {
        this.decideState = decideState;
    }

    public String getDecideReason() {
        return decideReason;
    }

    public void setDecideReason(String decideReason) {
        this.decideReason = decideReason;
    }

    public long getDecideBudgetMicros() {
        return decideBudgetMicros;
    }

    public void setDecideBudgetMicros(long decideBudgetMicros) {
        this.decideBudgetMicros = decideBudgetMicros;
    }

    public double getDecideP99Micros() {
        return decideP99Micros;
    }

    /**
     * Passing -1 puts back the not-sampled marker; no other value is treated specially here.
     */
    public void setDecideP99Micros(double decideP99Micros) {
        this.decideP99Micros = decideP99Micros;
    }

    public long getDecideCalls() {
        return decideCalls;
    }

    public void setDecideCalls(long decideCalls) {
        this.decideCalls = decideCalls;
    }

    public long getDecideErrors() {
        return decideErrors;
    }

    public void setDecideErrors(long decideErrors) {
        this.decideErrors = decideErrors;
    }

    public long getDecideSwitchedOff() {
        return decideSwitchedOff;
    }

    public void setDecideSwitchedOff(long decideSwitchedOff) {
        this.decideSwitchedOff = decideSwitchedOff;
    }

    public long getDecideRetryAt() {
        return decideRetryAt;
    }

    public void setDecideRetryAt(long decideRetryAt) {
        this.decideRetryAt = decideRetryAt;
    }
}
