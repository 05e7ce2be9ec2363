/*
 * Builds the OK reply to an index backup request; each setter replaces the whole action text, so
 * the last call wins.
 */
package org.lanvaren.io;

public class BackupActionResponse extends ActionResponse{
	
    public BackupActionResponse(){
    	setAction("index backup is started");
        setResponseStatus("OK");
    }

    public void setBackupDir(String backupDir) {
        setAction("index backup is started - will be saved to " + backupDir);
    }
    
    /**
     * The status stays OK; only the action text says the request was ignored.
     */
    public void setAlreadyInProgress() {
        setAction("index backup is already in progress - request ignored");
    }
        
   
}
