/*
 * Runs CacheReplicator between two LanvaRenClient subclasses whose network calls are overridden:
 * the source lists one key and returns an empty entry for it, while the target holds no keys and
 * accepts puts only while targetAccepts is true. The tests check that a second run on the same
 * replicator reports only its own result, and that a run begun on an interrupted thread ends
 * CANCELLED.
 */
package org.lanvaren.replication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.lanvaren.client.LanvaRenClient;
import org.lanvaren.core.WebResponse;

class CacheReplicatorTest {

	/**
	 * Read by the target's putToCache on each put, so a test can flip it between two runs.
	 */
	private boolean targetAccepts;

	@Test
	void aCleanSecondRunDoesNotReportTheFirstRunsErrors() {
		CacheReplicator replicator = new CacheReplicator(source(), target());

		// The first run's single put is refused, so it completes with errors.
		assertEquals(ReplicationResult.STATUS_COMPLETED_WITH_ERRORS, replicator.run(null).getStatus());
		targetAccepts = true;
		ReplicationResult second = replicator.run(null);
		assertEquals(ReplicationResult.STATUS_COMPLETED, second.getStatus());
		assertEquals(0, second.getErrors());
	}

	@Test
	void anInterruptedRunIsNotReportedCompleted() {
		// The interrupt flag is set before the run; Thread.interrupted() in finally clears it, so
		// the flag does not carry into later tests on this thread.
		Thread.currentThread().interrupt();
		try {
			assertEquals(ReplicationResult.STATUS_CANCELLED, new CacheReplicator(source(), target()).run(null).getStatus());
		} finally {
			Thread.interrupted();
		}
	}

	private static LanvaRenClient source() {
		return new LanvaRenClient("http://source", "k") {
			@Override
			public boolean getCachedKeys(OutputStream out) {
				try {
					// The key list is written one key per line to the stream the replicator
					// supplies.
					out.write("http://h/a\n".getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					return false;
				}
				return true;
			}

			@Override
			public WebResponse getFromCache(String key) {
				return new WebResponse(key, new byte[0]);
			}
		};
	}

	private LanvaRenClient target() {
		return new LanvaRenClient("http://target", "k") {
			@Override
			public Set<String> getCachedKeysSet() {
				return new HashSet<String>();
			}

			@Override
			public boolean putToCache(String key, WebResponse entry) {
				return targetAccepts;
			}
		};
	}
}
