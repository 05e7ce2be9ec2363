/*
 * Drives the node's management endpoint with the bearer key set in lanvaren.properties, and drives
 * the remote LanvaRenClient against the same node. Each test starts a TestNode with the key line
 * and the conf files it needs. Management calls go through io, which sends a browser agent and the
 * Authorization header and returns the whole answer for status and JSON checks.
 */
package org.lanvaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lanvaren.TestNode.status;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanvaren.client.LanvaRenClient;
import org.lanvaren.core.WebResponse;

/** The management API and the remote client against the node as the servlet joins it. */
class ManagementNodeTest {

	private static final String KEY = "the-key";

	/**
	 * The property line that turns on the management API under this key.
	 */
	private static final String KEYED = "front-cache.api-key=" + KEY + "\n";

	@TempDir
	Path home;

	@Test
	void rulesWithHitsConfigTextAndBotsAreRead() throws Exception {
		try (TestNode node = new TestNode(home, KEYED, "guard-rules.conf", "no-admin | uri~^/admin | reject:403 no\n")) {
			assertEquals(403, status(node.get("/admin/x")));

			// After one rejected request, the rule list reports one hit for no-admin.
			String rules = io(node, "get-guard-rules");
			assertTrue(rules.contains("\"name\":\"no-admin\""), rules);
			assertTrue(rules.contains("\"hits\":1"), rules);
			// The config comes back as its raw text, with the newline escaped inside the JSON
			// string.
			assertTrue(io(node, "get-guard-config").contains("\"guardConfig\":\"no-admin | uri~^/admin | reject:403 no\\n\""));
			String bots = io(node, "get-bots");
			assertTrue(bots.contains("\"botKeywords\":[") && bots.contains("\"botRules\":[")
					&& bots.contains("\"visitorTypes\":[{"), bots);
		}
	}

	@Test
	void aBotsReloadThatFindsNoRulesKeepsThePreviousOnes() throws Exception {
		try (TestNode node = new TestNode(home, KEYED, "bots.conf", "preview | ua-contains:preview | bot\n")) {
			// The bots file is deleted before the reload.
			Files.delete(home.resolve("conf/bots.conf"));
			// A reload that finds no rules still answers 200, and the earlier rule stays in use.
			assertEquals(200, status(io(node, "reload-bots")));
			String bots = io(node, "get-bots");
			assertTrue(bots.contains("\"name\":\"preview\""), bots);
		}
	}

	@Test
	void setConfigAppliesARuleAndRefusesAStaleHash() throws Exception {
		try (TestNode node = new TestNode(home, KEYED, "guard-rules.conf", "old | uri~^/old$ | reject:403\n",
				"dynamic-urls.conf", "# live\n/dyn/\n/live/\n")) {
			// Before the change, /new/ paths are still served normally.
			assertEquals(200, status(node.get("/new/a")));

			// The new rule text is URL-encoded as the content parameter, and apply=true puts it
			// into effect at once.
			String set = io(node, "set-config&file=guard-rules&apply=true&content="
					+ URLEncoder.encode("new | uri~^/new/ | reject:403 no\n", StandardCharsets.UTF_8));
			assertEquals(200, status(set), set);
			assertTrue(set.contains("\"applied\":true"), set);
			assertEquals(403, status(node.get("/new/b")));

			// A baseHash that does not match the stored text is refused with 400.
			String stale = io(node, "set-config&file=guard-rules&apply=true&baseHash=0123&content=x+%7C+uri~%5E%2Fx+%7C+allow");
			assertEquals(400, status(stale), stale);
			// The refusal carries the current text, and the file on disk still holds the earlier
			// rule.
			assertTrue(stale.contains("\"currentContent\":\"new |"), stale);
			assertEquals("new | uri~^/new/ | reject:403 no\n", Files.readString(home.resolve("conf/guard-rules.conf")));

			// The dynamic-urls file has a comment line and two patterns, and only the patterns are
			// counted.
			assertTrue(io(node, "reload-dynamic-urls").contains("\"patternCount\":2"));
		}
	}

	@Test
	void purgeBackupAndPatchAnswerOk() throws Exception {
		try (TestNode node = new TestNode(home, KEYED)) {
			node.get("/page");
			assertEquals(200, status(io(node, "purge")));
			assertEquals(200, status(io(node, "patch")));
			String backup = io(node, "backup");
			assertEquals(200, status(backup), backup);
			// The backup is written in the background. The loop polls up to 100 times at 50 ms,
			// about five seconds, for entries.ser in the first folder under backup.
			File[] dirs = home.resolve("backup").toFile().listFiles();
			for (int i = 0; i < 100 && (null == dirs || 0 == dirs.length || !new File(dirs[0], "entries.ser").exists()); i++) {
				Thread.sleep(50);
				dirs = home.resolve("backup").toFile().listFiles();
			}
			assertTrue(new File(dirs[0], "entries.ser").exists());
		}
	}

	@Test
	void anEntryTheClientPutsIsServedByTheNode() throws Exception {
		try (TestNode node = new TestNode(home, KEYED)) {
			// The client talks to the node's base URL with the same key.
			LanvaRenClient client = new LanvaRenClient("http://127.0.0.1:" + node.port(), KEY);
			WebResponse page = new WebResponse("http://localhost/put", "from the client".getBytes(StandardCharsets.UTF_8));
			// A guest expiry of Long.MAX_VALUE means the entry never goes stale.
			page.getExpireTimeMap().put("guest", Long.MAX_VALUE);

			assertTrue(client.putToCache("http://localhost/put", page));
			assertEquals("from the client", new String(client.getFromCache("http://localhost/put").getBody(), StandardCharsets.UTF_8));
			assertEquals(Set.of("http://localhost/put"), client.getCachedKeysSet());
			assertTrue(node.get("/put").endsWith("from the client"));
			// The node serves the entry the client put, so the origin is never called for /put.
			assertEquals(0, node.calls("/put"));

			// Removal by the "/put" filter drops the stored key.
			assertTrue(client.removeFromCache("/put").contains("\"OK\""));
			assertEquals(Set.of(), client.getCachedKeysSet());
			// With the entry gone, the origin answers.
			assertTrue(node.get("/put").endsWith("page /put"));
		}
	}

	/** The whole answer of a management action called with the key. */
	private static String io(TestNode node, String action) throws Exception {
		return node.request("/lanvaren-io?action=" + action, TestNode.BROWSER, "Authorization: Bearer " + KEY);
	}
}
