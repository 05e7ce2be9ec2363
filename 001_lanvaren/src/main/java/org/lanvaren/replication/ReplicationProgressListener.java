package org.lanvaren.replication;

/**
 * All callbacks arrive on the thread that called CacheReplicator.run.
 */
public interface ReplicationProgressListener {
	/** Called after each entry is processed. */
	void onProgress(long transferred, long skipped, long errors, long remaining);

	/** Called when replication finishes. */
	void onComplete(ReplicationResult result);

	/** Called when a single entry fails to transfer. */
	void onError(String key, Exception e);
}
