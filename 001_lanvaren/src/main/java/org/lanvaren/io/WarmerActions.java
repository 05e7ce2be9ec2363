package org.lanvaren.io;

import java.io.InputStream;

import org.lanvaren.cache.CacheProcessor;
import org.lanvaren.warmer.CacheWarmer;
import org.lanvaren.warmer.LoopbackWarmTransport;
import org.lanvaren.warmer.WarmerConfig;
import org.lanvaren.warmer.WarmerListStore;
import org.lanvaren.warmer.WarmerListView;
import org.lanvaren.warmer.WarmerRunParams;
import org.lanvaren.warmer.WarmerStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Warmer operations: the refusal gates and the run plumbing, decided in one place.
 *
 * Every action method returns a populated ActionResponse; status-"ERROR" (via refuse())
 * means the operation didn't complete.
 */
public class WarmerActions {
    private static final Logger logger = LoggerFactory.getLogger(WarmerActions.class);

    /** Lines shown in the detail response's preview. */
    static final int PREVIEW_LINES = 100;

    /** Match rows shown per grep. */
    static final int GREP_MAX = 100;

    /**
     * Static entry points only; the class is never instantiated.
     */
    private WarmerActions() {
    }


    // Refusals - null when the gate passes, otherwise the reason.


    /** Refusal shared by everything: the warmer is switched off on this node. */
    static String disabledProblem(WarmerConfig config) {
        // Each gate returns null to pass and a reason to refuse, so callers test for null and hand
        // the string straight to refuse().
        return config.isEnabled() ? null
                : "the cache warmer is disabled on this node (front-cache.warmer.enabled=false)";
    }

    /** Refusal for anything that *acts* - starting or changing a run - without write
     * authority. */
    static String writeProblem(WarmerConfig config, boolean authorizedToWrite) {
        // The disabled check runs first, so a disabled node reports "disabled" even to an un-keyed
        // caller rather than the authority message.
        String disabled = disabledProblem(config);
        if (null != disabled) {
            return disabled;
        }
        if (!authorizedToWrite) {
            return "the cache warmer can only be started or changed on a node with a "
                    + "configured front-cache.api-key - an un-keyed node is readable "
                    + "but not writable";
        }
        return null;
    }

    /** Refusal for changing a stored list (replace / delete) - two gates in one:
     * write authority, and this node's own list-write flag. */
    static String listWriteProblem(WarmerConfig config, boolean authorizedToWrite) {
        // Gates are checked in order: disabled, then write authority, then the list-write flag.
        // Only the first failing reason is reported.
        String write = writeProblem(config, authorizedToWrite);
        if (null != write) {
            return write;
        }
        return config.isListWrite() ? null
                : "URI lists are read-only on this node (front-cache.warmer.list-write=false) "
                + "- copy the file into warmer/ the way this node's lists are deployed";
    }

    /** The node's loopback target (no trailing slash): the configured loopback URL, or
     * 127.0.0.1 on the given listen port. */
    public static String loopbackTarget(WarmerConfig config, int localPort) {
        String configured = config.getLoopbackUrl();
        if (null != configured) {
            return configured.endsWith("/") ? configured.substring(0, configured.length() - 1)
                    : configured;
        }
        // The fallback is always plain http, whatever scheme the request came in on.
        return "http://127.0.0.1:" + localPort;
    }

    /** Default a missing or blank key base to the warmer's default for the request's
     * scheme. */
    private static void applyDefaultKeyBase(WarmerRunParams params, WarmerConfig config,
                                            boolean requestSecure) {
        // Null params are left alone. A whitespace-only key base counts as missing, so "  " is
        // replaced by the default.
        if (null != params
                && (null == params.getKeyBase() || params.getKeyBase().trim().isEmpty())) {
            params.setKeyBase(CacheWarmer.defaultKeyBase(config, requestSecure));
        }
    }

    /** Fill the suggested keyBase onto the status of a status-bearing action response,
     * then hand it on. Non-warmer responses pass through. */
    public static ActionResponse withRequestDefaults(ActionResponse response,
                                                     WarmerConfig config,
                                                     boolean requestSecure) {
        // Only status-bearing responses get the default key base. A response whose status is null
        // is returned unchanged.
        if (response instanceof WarmerStatusActionResponse) {
            WarmerStatusActionResponse statusResponse =
                    (WarmerStatusActionResponse) response;
            if (null != statusResponse.getWarmer()) {
                statusResponse.getWarmer()
                        .setDefaultKeyBase(CacheWarmer.defaultKeyBase(config, requestSecure));
            }
        }
        return response;
    }


    // Reader actions


    public static WarmerStatusActionResponse status(CacheWarmer warmer) {
        WarmerStatusActionResponse response = new WarmerStatusActionResponse("warmer-status");
        response.setWarmer(warmer.status());
        return response;
    }

    /** warmer/ listing + the node's editing settings. A warmer/ that can't be listed
     * reports the refusal, the settings are still filled in. */
    public static WarmerListsActionResponse lists(CacheWarmer warmer) {
        WarmerConfig config = warmer.config();
        WarmerListsActionResponse response = new WarmerListsActionResponse("warmer-lists");
        // The settings are filled before listing, so they still reach the caller when the listing
        // below fails.
        response.setListWrite(config.isListWrite());
        response.setEditMaxBytes(config.getEditMaxBytes());
        response.setMaxListBytes(config.getMaxListBytes());
        try {
            // On failure setLists is never called, so the response keeps its initial empty list.
            response.setLists(warmer.getStore().list(config.getEditMaxBytes()));
        } catch (Exception e) {
            logger.warn("can't list warmer/", e);
            response.refuse("can't list warmer/: " + e.getMessage());
        }
        return response;
    }

    /** Detail: the list read up to the edit cap with a first-lines preview, optionally grepped. */
    public static WarmerListActionResponse getList(CacheWarmer warmer, String name, String grep) {
        WarmerConfig config = warmer.config();
        WarmerListActionResponse response = new WarmerListActionResponse("get-warmer-list");
        // Reads are gated only by the disabled flag; write authority is not required.
        String disabled = disabledProblem(config);
        if (null != disabled) {
            return response.refuse(disabled);
        }
        try {
            WarmerListView view = warmer.getStore().read(name, config.getEditMaxBytes(), PREVIEW_LINES);
            // A null view means the store has no file by that name.
            if (null == view) {
                return response.refuse("there is no list '" + name + "' in warmer/");
            }
            // An empty grep string is treated like no grep, so no match rows are attached.
            if (null != grep && !grep.isEmpty()) {
                view.setMatches(warmer.getStore().grep(name, grep, GREP_MAX));
            }
            response.setList(view);
        } catch (IllegalArgumentException e) {
            response.refuse(e.getMessage());
        } catch (Exception e) {
            logger.warn("can't read warmer list " + name, e);
            response.refuse("can't read " + name + ": " + e.getMessage());
        }
        return response;
    }

    /** Whether the raw body of a list can be served: the problem reason, or null. */
    public static String rawListProblem(CacheWarmer warmer, String name) {
        String disabled = disabledProblem(warmer.config());
        if (null != disabled) {
            return disabled;
        }
        // Only IllegalArgumentException is turned into a reason; any other exception from exists()
        // propagates to the caller.
        try {
            return warmer.getStore().exists(name) ? null
                    : "there is no list '" + name + "' in warmer/";
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    /** Replace (or create) a list. baseHash guards against clobbering a file changed
     * since it was read (the current hash is reported on refusal); a list that a run
     * on this node is warming is refused. */
    public static WarmerListActionResponse putList(CacheWarmer warmer, String name,
                                                   InputStream body,
                                                   String baseHash,
                                                   boolean authorizedToWrite) {
        WarmerConfig config = warmer.config();
        WarmerListActionResponse response = new WarmerListActionResponse("put-warmer-list");
        String problem = listWriteProblem(config, authorizedToWrite);
        if (null != problem) {
            return response.refuse(problem);
        }
        // The name is validated after the authority gates and before the running-list check and
        // the write.
        problem = WarmerListStore.nameProblem(name);
        if (null != problem) {
            return response.refuse(problem);
        }
        // The list is refused while a run's params name it, in any non-idle state.
        if (isBeingWarmed(warmer, name)) {
            return response.refuse(name + " is being warmed - stop the run before replacing it");
        }
        try {
            response.setWritten(warmer.getStore().write(name, body, config.getMaxListBytes(),
                    baseHash, config.getEditMaxBytes()));
            logger.info("put-warmer-list wrote warmer/" + name + " (" + response.getWritten().getBytes()
                    + " bytes, " + response.getWritten().getEntries() + " entries)");
        } catch (WarmerListStore.RefusedException e) {
            response.setCurrentHash(e.getCurrentHash());
            response.refuse(e.getMessage());
        } catch (IllegalArgumentException e) {
            response.refuse(e.getMessage());
        } catch (Exception e) {
            logger.error("can't write warmer list " + name, e);
            response.refuse("can't write " + name + ": " + e.getMessage());
        }
        return response;
    }

    public static WarmerListActionResponse deleteList(CacheWarmer warmer,
                                                      String name,
                                                      boolean authorizedToWrite) {
        WarmerConfig config = warmer.config();
        WarmerListActionResponse response = new WarmerListActionResponse("delete-warmer-list");
        String problem = listWriteProblem(config, authorizedToWrite);
        if (null != problem) {
            return response.refuse(problem);
        }
        if (isBeingWarmed(warmer, name)) {
            return response.refuse(name + " is being warmed - stop the run before deleting it");
        }
        try {
            response.setDeleted(warmer.getStore().delete(name));
            // False from delete() means no such file. The answer becomes ERROR with deleted left
            // false.
            if (response.isDeleted()) {
                logger.info("delete-warmer-list removed warmer/" + name);
            } else {
                response.refuse("there is no list '" + name + "' in warmer/");
            }
        } catch (IllegalArgumentException e) {
            response.refuse(e.getMessage());
        } catch (Exception e) {
            logger.error("can't delete warmer list " + name, e);
            response.refuse("can't delete " + name + ": " + e.getMessage());
        }
        return response;
    }

    private static boolean isBeingWarmed(CacheWarmer warmer, String name) {
        WarmerStatus status = warmer.status();
        // Any state other than "idle" counts, paused included. A status without params, or a
        // missing name, never matches.
        return !"idle".equals(status.getState()) && null != status.getParams()
                && status.getParams().getList().equals(name);
    }


    // Run actions


    /**
     * The dry run: the start options checked without starting a run. keyBase is
     * defaulted like start; the loopback target is passed only when it passes the
     * loopback check, otherwise its problem is.
     */
    public static WarmerPreflightActionResponse preflight(CacheWarmer warmer,
                                                          WarmerRunParams params,
                                                          boolean requestSecure,
                                                          int localPort,
                                                          CacheProcessor processor) {
        WarmerConfig config = warmer.config();
        WarmerPreflightActionResponse response = new WarmerPreflightActionResponse("warmer-preflight");
        String disabled = disabledProblem(config);
        if (null != disabled) {
            return response.refuse(disabled);
        }
        // The key base is defaulted before the check so the plan reflects the same key base start
        // would use.
        applyDefaultKeyBase(params, config, requestSecure);
        String target = loopbackTarget(config, localPort);
        // When the target fails the loopback check, the target is passed as null and its problem
        // is passed instead.
        String targetProblem = LoopbackWarmTransport.requireLoopback(target);
        try {
            response.setPreflight(warmer.preflight(params,
                    null == targetProblem ? target : null, targetProblem, processor));
        } catch (Exception e) {
            logger.error("warmer preflight failed", e);
            // The exception's toString is used, so the reason includes the exception class as well
            // as its message.
            response.refuse("the check failed: " + e);
        }
        return response;
    }

    public static WarmerStatusActionResponse start(CacheWarmer warmer,
                                                   WarmerRunParams params,
                                                   boolean requestSecure,
                                                   int localPort,
                                                   boolean authorizedToWrite) {
        WarmerConfig config = warmer.config();
        WarmerStatusActionResponse response = new WarmerStatusActionResponse("warmer-start");
        // Unlike preflight, starting needs write authority as well as an enabled warmer.
        String problem = writeProblem(config, authorizedToWrite);
        if (null != problem) {
            // The current status is attached even on refusal, so the caller sees what is running.
            response.setWarmer(warmer.status());
            return response.refuse(problem);
        }
        applyDefaultKeyBase(params, config, requestSecure);
        try {
            response.setWarmer(warmer.start(params, loopbackTarget(config, localPort)));
        } catch (CacheWarmer.RefusedException e) {
            response.setWarmer(warmer.status());
            response.refuse(e.getMessage());
        }
        return response;
    }

    public static WarmerStatusActionResponse update(CacheWarmer warmer,
                                                    Long delayMs,
                                                    Integer concurrency,
                                                    boolean authorizedToWrite) {
        return control(warmer, "warmer-update", authorizedToWrite, () -> warmer.update(delayMs, concurrency));
    }

    public static WarmerStatusActionResponse pause(CacheWarmer warmer, boolean authorizedToWrite) {
        return control(warmer, "warmer-pause", authorizedToWrite, warmer::pause);
    }

    public static WarmerStatusActionResponse resume(CacheWarmer warmer, boolean authorizedToWrite) {
        return control(warmer, "warmer-resume", authorizedToWrite, warmer::resume);
    }

    public static WarmerStatusActionResponse stop(CacheWarmer warmer, boolean authorizedToWrite) {
        return control(warmer, "warmer-stop", authorizedToWrite, warmer::stop);
    }

    /** Shared shape of the four control operations: gate, act, carry the status, and a
     * refused transition becomes a status-"ERROR" answer naming it. */
    private static WarmerStatusActionResponse control(CacheWarmer warmer,
                                                      String action,
                                                      boolean authorizedToWrite,
                                                      Control control) {
        WarmerStatusActionResponse response = new WarmerStatusActionResponse(action);
        String problem = writeProblem(warmer.config(), authorizedToWrite);
        if (null != problem) {
            response.setWarmer(warmer.status());
            return response.refuse(problem);
        }
        try {
            // On success the status comes from the control operation itself rather than a fresh
            // status() call.
            response.setWarmer(control.apply());
        } catch (CacheWarmer.RefusedException e) {
            response.setWarmer(warmer.status());
            response.refuse(e.getMessage());
        }
        return response;
    }

    /**
     * A dedicated interface is used because apply() throws the checked RefusedException, which
     * java.util.function.Supplier cannot declare.
     */
    private interface Control {
        WarmerStatus apply() throws CacheWarmer.RefusedException;
    }

}
