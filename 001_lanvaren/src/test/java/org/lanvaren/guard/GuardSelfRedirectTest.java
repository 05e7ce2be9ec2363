package org.lanvaren.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanvaren.core.RequestContext;

/** A relative redirect to the request's own path is skipped at runtime instead of looping. */
class GuardSelfRedirectTest {

	@TempDir
	Path home;

	@AfterEach
	void clearHome() {
		System.clearProperty("lanvaren.home");
	}

	@Test
	void relativeRedirectToItselfIsSkipped() throws Exception {
		Files.createDirectories(home.resolve("conf"));
		Files.writeString(home.resolve("conf/guard-rules.conf"),
				"loop | uri~^/a$ | redirect:302 /a\n"
				+ "go | uri~^/b$ | redirect:302 /a\n");
		System.setProperty("lanvaren.home", home.toString());
		GuardRuleEngine engine = new GuardRuleEngine(0);

		GuardOutcome other = engine.evaluate(request("/b"));
		assertEquals("go", other.getRule().getName());
		assertFalse(engine.evaluate(request("/a")).isTerminal());
	}

	private static RequestContext request(String uri) {
		RequestContext context = new RequestContext();
		context.setLanvaRenProtocol("http");
		context.setLanvaRenHost("node.test");
		context.setRequestURI(uri);
		context.setRequestQueryString("");
		return context;
	}
}
