/*
 * Answers management requests in a fixed order: read access first, then write access for the
 * actions in GATED_WRITES, then dispatch routes the action name to a built-in handler, to the
 * cache warmer handlers or to a plugin's ManagementAction. A handler either returns an
 * ActionResponse, which handle serializes to JSON with a status chosen from its type and
 * responseStatus, or writes the body itself and returns null. Raw bodies are used for cache key
 * lists, serialized cache entries, raw warmer lists and plugin raw output. Exceptions from a
 * handler become ERROR answers. The writes in FLAG_WRITES are not refused here; their handlers
 * receive authorizedToWrite, and any ERROR they return while it is false is sent as 403.
 */
package org.lanvaren.io;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.lanvaren.FCConfig;
import org.lanvaren.LanvaRenEngine;
import org.lanvaren.bots.BotClassifier;
import org.lanvaren.bots.BotRule;
import org.lanvaren.bots.BotRuleEntry;
import org.lanvaren.cache.CacheProcessor;
import org.lanvaren.core.ApiKey;
import org.lanvaren.core.FcNodeStats;
import org.lanvaren.core.RequestContext;
import org.lanvaren.core.WebResponse;
import org.lanvaren.guard.GuardRule;
import org.lanvaren.guard.GuardRuleEntry;
import org.lanvaren.plugin.ManagementAction;
import org.lanvaren.plugin.ManagementRequest;
import org.lanvaren.plugin.host.CoreEvents;
import org.lanvaren.plugin.host.LanvarenPlugins;
import org.lanvaren.warmer.CacheWarmer;
import org.lanvaren.warmer.WarmerRunParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The management API at /lanvaren-io?action=&lt;id&gt;: checks access, runs the action and writes
 * its answer - the ActionResponse as JSON (200 OK, 403 access denied, 400 any other ERROR), or a
 * raw body for the few actions that stream one.
 */
public class ManagementApi {

    private static final Logger logger = LoggerFactory.getLogger(ManagementApi.class);

    /**
     * One shared mapper serves every request; Jackson's ObjectMapper can serialize from many
     * threads once it is configured, and it is never reconfigured here.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * the actions this dispatcher refuses itself without write authority
     */
    private static final Set<String> GATED_WRITES = Set.of("purge", "patch", "backup", "dump-keys",
            "reload-bots", "reload-guard-rules", "reload-dynamic-urls",
            "put-to-cache", "remove-from-cache", "remove-from-cache-all");

    /**
     * the writes that take the write flag themselves - their refusal is a 403 when the flag was false
     */
    private static final Set<String> FLAG_WRITES = Set.of("set-config", "put-warmer-list", "delete-warmer-list",
            "warmer-start", "warmer-update", "warmer-pause", "warmer-resume", "warmer-stop");

    private ManagementApi() {
    }

    public static void handle(HttpServletRequest request, HttpServletResponse response, RequestContext context)
            throws IOException {
        String action = request.getParameter("action");

        // The read check comes before anything looks at the action, so even a request with no
        // action gets a 403 here, with a null action echoed in the JSON.
        if (!ApiKey.isAuthorized(request)) {
            write(response, HttpServletResponse.SC_FORBIDDEN, action, new AccessDeniedActionResponse());
            return;
        }

        boolean authorizedToWrite = ApiKey.isAuthorizedToWrite(request);
        // The null test must come first: contains(null) on a Set.of set throws
        // NullPointerException instead of returning false.
        if (null != action && GATED_WRITES.contains(action) && !authorizedToWrite) {
            write(response, HttpServletResponse.SC_FORBIDDEN, action, new AccessDeniedActionResponse());
            return;
        }

        ActionResponse answer;
        try {
            // dispatch may already have written to the response; a null answer tells handle not to
            // write again.
            answer = dispatch(action, request, response, authorizedToWrite);
        } catch (IllegalArgumentException e) {
            // a parameter that can't be used
            answer = error(e.getMessage());
        } catch (Exception e) {
            // Only unexpected failures are logged; an IllegalArgumentException is taken as a
            // caller mistake and answered with its message alone.
            logger.error("Management action '" + action + "' failed", e);
            answer = error("action '" + action + "' failed: " + e);
        }

        // null = the action has written its own raw answer
        if (null == answer) {
            // Writing JSON now would append it to a body the action has already sent.
            return;
        }

        int status = HttpServletResponse.SC_OK;
        // This type check runs before the ERROR check, so an AccessDeniedActionResponse returned
        // by any action, including a plugin's, is a 403 whatever its responseStatus says.
        if (answer instanceof AccessDeniedActionResponse) {
            status = HttpServletResponse.SC_FORBIDDEN;
        } else if ("ERROR".equals(answer.getResponseStatus())) {
            // For the self-gated writes, every ERROR becomes 403 when write authority is missing,
            // even one caused by a bad parameter; with authority the same ERROR is a 400. For
            // example, set-config without authority that returns ERROR gets 403.
            status = null != action && FLAG_WRITES.contains(action) && !authorizedToWrite
                    ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_BAD_REQUEST;
        }
        write(response, status, action, answer);
    }

    /**
     * runs one action; null when the answer was written raw
     */
    private static ActionResponse dispatch(String action, HttpServletRequest request, HttpServletResponse response,
                                           boolean authorizedToWrite) throws Exception {
        if (null == action) {
            // handle turns this into a 400, because no action is in FLAG_WRITES.
            return error("no 'action' parameter");
        }

        // Built-in names are matched first, so a plugin action with the same name as a case here
        // is never reached.
        switch (action) {
            case "ping":
                return new PingActionResponse();
            case "get-node-stats":
                return nodeStats();
            case "purge":
                processor().purge();
                return new PurgeActionResponse();
            case "patch":
                processor().patch();
                return new PatchActionResponse();
            case "backup":
                return backup();
            case "dump-keys":
                return dumpKeys();
            case "reload-bots":
                // the reload publishes its own config:reloaded event
                BotClassifier.reload();
                return new ReloadBotsActionResponse();
            case "reload-guard-rules":
                LanvaRenEngine.getLanvaRen().getGuardRuleEngine().reload();
                return new ReloadGuardRulesActionResponse();
            case "reload-dynamic-urls":
                ReloadDynamicUrlsActionResponse reloaded = new ReloadDynamicUrlsActionResponse();
                // The pattern count the reload returns is kept in the answer and reused for the
                // event below.
                reloaded.setPatternCount(FCConfig.reloadDynamicURLs());
                // FCConfig's reload publishes no event of its own
                CoreEvents.configReloaded(FCConfig.DYNAMIC_URLS_FILE, true, reloaded.getPatternCount(), List.of());
                return reloaded;
            case "get-bots":
                return bots();
            case "get-guard-rules":
                return guardRules();
            case "get-bots-config":
                GetBotsConfigActionResponse botsConfig = new GetBotsConfigActionResponse();
                // Each get-*-config case builds its typed answer and hands withConfigText a method
                // reference, so one helper fills the right field of each answer type.
                return withConfigText(botsConfig, ConfigFile.BOTS, botsConfig::setBotsConfig);
            case "get-guard-config":
                GetGuardConfigActionResponse guardConfig = new GetGuardConfigActionResponse();
                return withConfigText(guardConfig, ConfigFile.GUARD_RULES, guardConfig::setGuardConfig);
            case "get-resilience-config":
                GetResilienceConfigActionResponse resilienceConfig = new GetResilienceConfigActionResponse();
                return withConfigText(resilienceConfig, ConfigFile.RESILIENCE, resilienceConfig::setResilienceConfig);
            case "get-dynamic-urls-config":
                GetDynamicURLsConfigActionResponse dynamicURLsConfig = new GetDynamicURLsConfigActionResponse();
                return withConfigText(dynamicURLsConfig, ConfigFile.DYNAMIC_URLS, dynamicURLsConfig::setDynamicURLsConfig);
            case "get-fallbacks-config":
                GetFallbacksConfigActionResponse fallbacksConfig = new GetFallbacksConfigActionResponse();
                return withConfigText(fallbacksConfig, ConfigFile.FALLBACKS, fallbacksConfig::setFallbacksConfig);
            case "get-plugin-config":
                return pluginConfig(request.getParameter("plugin"));
            case "set-config":
                // apply goes through Boolean.parseBoolean, so an absent value or anything but
                // "true" (in any case) is false; the body is read in full before perform is
                // called.
                return ConfigWriteAction.perform(request.getParameter("file"), content(request),
                        request.getParameter("baseHash"), Boolean.parseBoolean(request.getParameter("apply")),
                        authorizedToWrite);
            case "get-cached-keys":
                cachedKeys(response);
                // cachedKeys has written the plain-text body, so null stops handle from adding
                // JSON.
                return null;
            case "get-from-cache":
                // fromCache returns null both when it streams an entry and when it writes its own
                // 404, and otherwise an ERROR for a missing key.
                return fromCache(request.getParameter("key"), response);
            case "put-to-cache":
                return putToCache(request);
            case "remove-from-cache":
                String filter = request.getParameter("filter");
                // Only an absent filter is refused; an empty string is passed on to
                // removeFromCache.
                if (null == filter) {
                    return error("'filter' is required");
                }
                processor().removeFromCache(filter);
                return ok("removed from cache: " + filter);
            case "remove-from-cache-all":
                processor().removeFromCacheAll();
                return ok("removed all from cache");
            // One multi-label case sends every warmer action to warmer, which must list the same
            // names in its own switch.
            case "warmer-status", "warmer-lists", "get-warmer-list", "get-warmer-list-raw", "put-warmer-list",
                 "delete-warmer-list", "warmer-preflight", "warmer-start", "warmer-update", "warmer-pause",
                 "warmer-resume", "warmer-stop":
                return warmer(action, request, response, authorizedToWrite);
            default:
                // Every name that no case matches is offered to the plugins, and an unknown one
                // ends as an ERROR there.
                return plugin(action, request, response, authorizedToWrite);
        }
    }

    private static CacheProcessor processor() {
        // The processor is looked up on every call, not kept in a field.
        return LanvaRenEngine.getLanvaRen().getCacheProcessor();
    }

    private static NodeStatsActionResponse nodeStats() {
        NodeStatsActionResponse stats = new NodeStatsActionResponse(processor().getCacheStats(), FcNodeStats.current());
        // Both the loaded plugin ids and the per-plugin stats are added after construction, onto
        // the cache and node figures.
        stats.setModules(LanvarenPlugins.loadedIds());
        stats.setPlugins(LanvarenPlugins.stats());
        return stats;
    }

    private static BackupActionResponse backup() {
        BackupActionResponse backup = new BackupActionResponse();
        String backupDir = processor().backup();
        // null = a backup is already running
        if (null == backupDir) {
            backup.setAlreadyInProgress();
        } else {
            backup.setBackupDir(backupDir);
        }
        return backup;
    }

    private static DumpKeysActionResponse dumpKeys() {
        DumpKeysActionResponse dump = new DumpKeysActionResponse();
        File keysFile = processor().dumpKeys();
        // null = a dump is already running
        if (null == keysFile) {
            dump.setAlreadyInProgress();
        } else {
            dump.setOutputFile(keysFile.getPath());
        }
        return dump;
    }

    private static GetBotsActionResponse bots() {
        BotClassifier classifier = BotClassifier.getInstance();
        List<BotRuleEntry> rules = new ArrayList<>();
        // Rules are turned into entry objects so that the answer carries plain data for the JSON.
        for (BotRule rule : classifier.getRules()) {
            rules.add(rule.toEntry());
        }
        GetBotsActionResponse bots = new GetBotsActionResponse();
        bots.setBotKeywords(classifier.getKeywords());
        bots.setBotRules(rules);
        bots.setVisitorTypes(classifier.getVisitorTypeEntries());
        return bots;
    }

    private static GetGuardRulesActionResponse guardRules() {
        List<GuardRuleEntry> rules = new ArrayList<>();
        for (GuardRule rule : LanvaRenEngine.getLanvaRen().getGuardRuleEngine().getRules()) {
            rules.add(rule.toEntry());
        }
        GetGuardRulesActionResponse guardRules = new GetGuardRulesActionResponse();
        guardRules.setGuardRules(rules);
        return guardRules;
    }

    /**
     * the answer with the text of a core config file (conf, else the bundled default); ERROR when there is none
     */
    private static ActionResponse withConfigText(ActionResponse answer, ConfigFile configFile,
                                                 Consumer<String> setter) throws IOException {
        String text = configText(configFile.getFileName());
        if (null == text) {
            return error("there is no " + configFile.getFileName() + " on this node");
        }
        setter.accept(text);
        return answer;
    }

    /**
     * the text of a config file, null when there is none
     */
    private static String configText(String fileName) throws IOException {
        InputStream is = FCConfig.getConfigInputStream(fileName);
        if (null == is) {
            return null;
        }
        // The stream is put in try-with-resources so it is closed even when reading fails; the
        // text is decoded as UTF-8.
        try (InputStream in = is) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static ActionResponse pluginConfig(String pluginId) throws IOException {
        // A null file name covers both an unknown plugin and a plugin without a config file, and
        // both get the same ERROR.
        String fileName = LanvarenPlugins.configFile(pluginId);
        if (null == fileName) {
            return error("plugin '" + pluginId + "' is not loaded or has no config file");
        }
        GetPluginConfigActionResponse pluginConfig = new GetPluginConfigActionResponse();
        pluginConfig.setPlugin(pluginId);
        pluginConfig.setFile(fileName);
        // an absent file is an empty config to the plugin
        String text = configText(fileName);
        pluginConfig.setPluginConfig(null == text ? "" : text);
        return pluginConfig;
    }

    // Cache entries, for the remote client (LanvaRenClient) and replication

    private static void cachedKeys(HttpServletResponse response) throws IOException {
        // The body has one key per line, each ending in "\n"; an empty list gives an empty 200
        // body.
        List<String> keys = processor().getCachedKeys();
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/plain; charset=UTF-8");
        OutputStream out = response.getOutputStream();
        for (String key : keys) {
            out.write((key + "\n").getBytes(StandardCharsets.UTF_8));
        }
        out.flush();
    }

    private static ActionResponse fromCache(String key, HttpServletResponse response) throws IOException {
        if (null == key) {
            return error("'key' is required");
        }
        // A null result means there is no entry, and it is answered as 404, not 400.
        WebResponse cached = processor().getFromCache(key, null);
        if (null == cached) {
            // an absent entry is not a bad request
            write(response, HttpServletResponse.SC_NOT_FOUND, "get-from-cache",
                    error("there is no cache entry '" + key + "'"));
            // The 404 JSON has already been written above, so null keeps handle from writing a
            // second body.
            return null;
        }
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/octet-stream");
        // The entry is sent with Java serialization, so the reader must use an ObjectInputStream;
        // the constructor already writes the stream header.
        ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
        out.writeObject(cached);
        // The flush pushes out data the object stream still buffers; the servlet stream is left
        // open for the container.
        out.flush();
        return null;
    }

    private static ActionResponse putToCache(HttpServletRequest request) throws IOException {
        String key = request.getParameter("key");
        if (null == key) {
            return error("'key' is required");
        }
        WebResponse entry;
        try {
            entry = WebResponse.read(request.getInputStream());
        } catch (InvalidClassException | ClassNotFoundException | ClassCastException e) {
            return error("the body is not a serialized WebResponse: " + e.getMessage());
        }
        processor().putToCache(key, entry, null);
        return ok("put to cache: " + key);
    }

    // Cache warmer

    private static ActionResponse warmer(String action, HttpServletRequest request, HttpServletResponse response,
                                         boolean authorizedToWrite) throws IOException {
        CacheWarmer warmer = CacheWarmer.getInstance();
        // Read once and reused by preflight, start and withRequestDefaults.
        boolean secure = request.isSecure();
        ActionResponse answer;

        switch (action) {
            case "warmer-status":
                answer = WarmerActions.status(warmer);
                break;
            case "warmer-lists":
                answer = WarmerActions.lists(warmer);
                break;
            case "get-warmer-list":
                answer = WarmerActions.getList(warmer, request.getParameter("name"), request.getParameter("grep"));
                break;
            case "get-warmer-list-raw":
                String name = request.getParameter("name");
                String problem = WarmerActions.rawListProblem(warmer, name);
                if (null != problem) {
                    // This return skips withRequestDefaults below, so a refused raw read gets no
                    // request defaults added.
                    return new WarmerListActionResponse(action).refuse(problem);
                }
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("text/plain; charset=UTF-8");
                // The list is copied byte for byte after the 200 status and text content type are
                // set; try-with-resources closes the store's stream.
                try (InputStream raw = warmer.getStore().openRaw(name)) {
                    raw.transferTo(response.getOutputStream());
                }
                return null;
            case "put-warmer-list":
                // The body stream, whether the parameter copy or the request's own input, is
                // closed once putList returns.
                try (InputStream body = bodyStream(request)) {
                    answer = WarmerActions.putList(warmer, request.getParameter("name"), body,
                            request.getParameter("baseHash"), authorizedToWrite);
                }
                break;
            case "delete-warmer-list":
                answer = WarmerActions.deleteList(warmer, request.getParameter("name"), authorizedToWrite);
                break;
            case "warmer-preflight":
                answer = WarmerActions.preflight(warmer, runParams(request), secure, request.getLocalPort(), processor());
                break;
            case "warmer-start":
                answer = WarmerActions.start(warmer, runParams(request), secure, request.getLocalPort(), authorizedToWrite);
                break;
            case "warmer-update":
                // Absent or blank values arrive as null, which the update call gets as is; a bad
                // number throws IllegalArgumentException, answered with its message.
                answer = WarmerActions.update(warmer, longParameter(request, "delayMs"),
                        intParameter(request, "concurrency"), authorizedToWrite);
                break;
            case "warmer-pause":
                answer = WarmerActions.pause(warmer, authorizedToWrite);
                break;
            case "warmer-resume":
                answer = WarmerActions.resume(warmer, authorizedToWrite);
                break;
            case "warmer-stop":
                answer = WarmerActions.stop(warmer, authorizedToWrite);
                break;
            default:
                // Only a name in dispatch's warmer case but missing here reaches this; handle logs
                // it and answers an ERROR.
                throw new IllegalStateException("not a warmer action: " + action);
        }

        // Every answer built in the switch passes through here, so each one gets the warmer's
        // config defaults for this request's secure flag.
        return WarmerActions.withRequestDefaults(answer, warmer.config(), secure);
    }

    /**
     * the run options from the request; an absent one keeps its default
     */
    private static WarmerRunParams runParams(HttpServletRequest request) {
        WarmerRunParams params = new WarmerRunParams();
        // list and keyBase are set even when absent (null), while mode, clientType and the numbers
        // are set only when sent, so their defaults from WarmerRunParams stay.
        params.setList(request.getParameter("list"));
        if (null != request.getParameter("mode")) {
            params.setMode(request.getParameter("mode"));
        }
        params.setKeyBase(request.getParameter("keyBase"));
        if (null != request.getParameter("clientType")) {
            params.setClientType(request.getParameter("clientType"));
        }
        Long delayMs = longParameter(request, "delayMs");
        if (null != delayMs) {
            params.setDelayMs(delayMs);
        }
        Integer concurrency = intParameter(request, "concurrency");
        if (null != concurrency) {
            params.setConcurrency(concurrency);
        }
        Long resumeFromLine = longParameter(request, "resumeFromLine");
        if (null != resumeFromLine) {
            params.setResumeFromLine(resumeFromLine);
        }
        return params;
    }

    private static Long longParameter(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        // A blank value counts as absent; otherwise the value is trimmed, so " 250 " gives 250 and
        // "abc" throws "'delayMs' is not a number: abc".
        if (null == value || value.isBlank()) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + name + "' is not a number: " + value);
        }
    }

    private static Integer intParameter(HttpServletRequest request, String name) {
        Long value = longParameter(request, name);
        // Parsing as long first lets the range be checked exactly: concurrency=3000000000 is out
        // of range, while a value beyond the long range fails earlier as not a number.
        if (null != value && (Integer.MAX_VALUE < value || Integer.MIN_VALUE > value)) {
            throw new IllegalArgumentException("'" + name + "' is out of range: " + value);
        }
        return null == value ? null : value.intValue();
    }

    // Plugin actions

    private static ActionResponse plugin(String action, HttpServletRequest request, HttpServletResponse response,
                                         boolean authorizedToWrite) throws IOException {
        ManagementAction pluginAction = LanvarenPlugins.managementAction(action);
        if (null == pluginAction) {
            return error("unknown action '" + action + "'");
        }
        // The wrapper records whether the plugin opened the raw output, and that decides what
        // handle writes afterward.
        ServletManagementRequest pluginRequest = new ServletManagementRequest(action, request, response, authorizedToWrite);
        ActionResponse answer = pluginAction.handle(pluginRequest);
        // A plugin that wrote raw output has its returned answer dropped, even a non-null one,
        // because the body has already been sent.
        if (pluginRequest.rawOpened) {
            return null;
        }
        if (null == answer) {
            // A plugin that neither answered nor opened raw output gets an ERROR, so the client
            // still receives a body.
            return error("plugin action '" + action + "' gave no answer");
        }
        return answer;
    }

    /**
     * A management request as a plugin sees it, over the servlet request and response.
     */
    static class ServletManagementRequest implements ManagementRequest {

        private final String action;
        private final HttpServletRequest request;
        private final HttpServletResponse response;
        private final boolean authorizedToWrite;

        /**
         * whether the plugin answered through the raw output
         */
        boolean rawOpened;

        ServletManagementRequest(String action, HttpServletRequest request, HttpServletResponse response,
                                 boolean authorizedToWrite) {
            this.action = action;
            this.request = request;
            this.response = response;
            this.authorizedToWrite = authorizedToWrite;
        }

        @Override
        public String action() {
            return action;
        }

        @Override
        public String parameter(String name) {
            return request.getParameter(name);
        }

        @Override
        public InputStream body() throws IOException {
            return bodyStream(request);
        }

        @Override
        public boolean isSecure() {
            return request.isSecure();
        }

        @Override
        public int localPort() {
            return request.getLocalPort();
        }

        @Override
        public boolean isAuthorizedToWrite() {
            return authorizedToWrite;
        }

        @Override
        public OutputStream openRawOutput(String status, String contentType) throws IOException {
            // the status line's number, e.g. 200 of "200 OK"
            String code = status.trim().split(" ", 2)[0];
            // "404 Not Found" sets 404, while a status with no leading number such as "OK" becomes
            // an IOException.
            try {
                response.setStatus(Integer.parseInt(code));
            } catch (NumberFormatException e) {
                throw new IOException("not a status line: " + status);
            }
            response.setContentType(contentType);
            // This is set only after status and content type succeed, so a bad status throws while
            // rawOpened is still false.
            rawOpened = true;
            return response.getOutputStream();
        }
    }

    // Request bodies and answers

    /**
     * the body: the 'content' parameter when sent, else the request body
     */
    private static InputStream bodyStream(HttpServletRequest request) throws IOException {
        // A 'content' parameter wins over the request body and is encoded as UTF-8 into an
        // in-memory stream.
        String content = request.getParameter("content");
        if (null != content) {
            return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        }
        return request.getInputStream();
    }

    /**
     * the body as text; null when nothing was sent
     */
    private static String content(HttpServletRequest request) throws IOException {
        String content = request.getParameter("content");
        if (null != content) {
            return content;
        }
        byte[] body = request.getInputStream().readAllBytes();
        // An empty body gives null, the same as no body at all, so the caller cannot tell the two
        // apart.
        return 0 == body.length ? null : new String(body, StandardCharsets.UTF_8);
    }

    private static ActionResponse ok(String text) {
        ActionResponse ok = new ActionResponse();
        // The text goes into the action field, so write keeps it and does not fill in the
        // requested name; remove-from-cache of /a shows "removed from cache: /a".
        ok.setAction(text);
        ok.setResponseStatus("OK");
        return ok;
    }

    private static ActionResponse error(String description) {
        ActionResponse error = new ActionResponse();
        // The action stays null, so write fills in the requested action name.
        error.setResponseStatus("ERROR");
        error.setErrorDescription(description);
        return error;
    }

    private static void write(HttpServletResponse response, int status, String action, ActionResponse answer)
            throws IOException {
        // answers that carry no action of their own name the requested one
        if (null == answer.getAction()) {
            answer.setAction(action);
        }
        // Serializing before the status and headers are set means a serialization failure throws
        // before any of the response is committed, and lets the exact length be sent.
        byte[] json = MAPPER.writeValueAsBytes(answer);
        response.setStatus(status);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.setContentLength(json.length);
        response.getOutputStream().write(json);
    }
}
