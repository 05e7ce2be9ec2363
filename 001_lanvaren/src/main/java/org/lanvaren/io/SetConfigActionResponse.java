package org.lanvaren.io;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a set-config: the file it addressed, whether it was written (and its backup) and
 * applied, the warnings, or - on refusal - a status-"ERROR" answer naming the reason (with the
 * validation errors, or the current content on a base-hash mismatch).
 */
public class SetConfigActionResponse extends ActionResponse {

    /** The file name under conf/. */
    private String file;

    /** The lines the validation refused; null unless it refused. */
    private List<String> validationErrors;

    /** The content on disk, on base-hash mismatch. */
    private String currentContent;

    /** Starts empty, so callers can add without a null check. */
    private List<String> warnings = new ArrayList<>();

    /** The backup of the replaced file; null when nothing was backed up. */
    private String backupFile;

    private boolean written;

    private boolean applied;


    public SetConfigActionResponse() {
        setAction("set-config");
        setResponseStatus("OK");
    }


    /** Status-"ERROR" answer with the given reason; fields already set are kept. */
    public SetConfigActionResponse refuse(String reason) {
        setResponseStatus("ERROR");
        setErrorDescription(reason);
        return this;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public List<String> getValidationErrors() {
        return validationErrors;
    }

    public void setValidationErrors(List<String> validationErrors) {
        this.validationErrors = validationErrors;
    }

    public String getCurrentContent() {
        return currentContent;
    }

    public void setCurrentContent(String currentContent) {
        this.currentContent = currentContent;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public void addWarning(String warning) {
        warnings.add(warning);
    }

    public String getBackupFile() {
        return backupFile;
    }

    public void setBackupFile(String backupFile) {
        this.backupFile = backupFile;
    }

    public boolean isWritten() {
        return written;
    }

    public void setWritten(boolean written) {
        this.written = written;
    }

    public boolean isApplied() {
        return applied;
    }

    public void setApplied(boolean applied) {
        this.applied = applied;
    }
}
