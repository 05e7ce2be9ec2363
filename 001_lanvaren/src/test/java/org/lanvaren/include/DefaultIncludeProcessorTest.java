package org.lanvaren.include;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lanvaren.cache.CacheManager;
import org.lanvaren.core.FcHttpClient;
import org.lanvaren.core.RequestContext;
import org.lanvaren.core.WebResponse;
import org.lanvaren.include.combine.CombineResponse;
import org.lanvaren.include.combine.FcCombineMetrics;

class DefaultIncludeProcessorTest {

	private static final String ORIGIN = "http://origin";

	private final DefaultIncludeProcessor processor = new DefaultIncludeProcessor();

	/** Answers each fetch with what {@code answer} gives for its URL, and remembers the URLs. */
	private static class StubClient implements FcHttpClient {
		/**
		 * URLs and request types are kept in call order. fetchOverHttp is synchronized, so both
		 * lists stay in step if fetches come from several threads.
		 */
		final List<String> urls = new ArrayList<>();
		final List<String> requestTypes = new ArrayList<>();
		final Function<String, WebResponse> answer;

		StubClient(Function<String, WebResponse> answer) {
			this.answer = answer;
		}

		@Override
		public WebResponse fetch(String urlStr, Map<String, List<String>> requestHeaders, RequestContext context) {
			// The two other fetch methods fail the test if the processor ever uses them.
			throw new AssertionError("includes are fetched over HTTP");
		}

		@Override
		public synchronized WebResponse fetchOverHttp(String urlStr, Map<String, List<String>> requestHeaders, RequestContext context) {
			urls.add(urlStr);
			requestTypes.add(context.getRequestType());
			return answer.apply(urlStr);
		}

		@Override
		public WebResponse fetch(String urlStr) {
			throw new AssertionError("includes are fetched with a context");
		}
	}

	@BeforeEach
	void setUp() {
		Properties props = new Properties();
		// The origin is given with a trailing slash, yet fragments resolve to ORIGIN plus the src
		// path with no doubled slash.
		props.setProperty("front-cache.origin", ORIGIN + "/");
		processor.init(props);
	}

	@AfterEach
	void tearDown() {
		processor.destroy();
	}

	private static WebResponse html(String body, String... headers) {
		WebResponse response = new WebResponse("u", body.getBytes(StandardCharsets.UTF_8));
		response.setStatusCode(200);
		Map<String, List<String>> map = new LinkedHashMap<>();
		for (int idx = 0; idx < headers.length; idx += 2) {
			// Headers come as name, value pairs, each kept as a one-item list.
			map.put(headers[idx], List.of(headers[idx + 1]));
		}
		response.setHeaders(map);
		return response;
	}

	private static RequestContext visitor(String type) {
		RequestContext context = new RequestContext();
		// The same type is given for both arguments.
		context.setVisitorType(type, type);
		return context;
	}

	private String process(String page, StubClient client, RequestContext context) {
		WebResponse result = processor.processIncludes(html(page), "http://node", new LinkedHashMap<>(), client, context, 0);
		return new String(result.getBody(), StandardCharsets.UTF_8);
	}

	@Test
	void replacesIncludeWithFragmentFetchedAsInclude() {
		StubClient client = new StubClient(url -> html("<b>A</b>"));
		WebResponse page = html("<p><fc:include src=\"/frag/a?x=1&y=2\"/></p>");
		assertEquals(true, processor.hasIncludes(page, 0));
		assertEquals("<p><b>A</b></p>", process("<p><fc:include src=\"/frag/a?x=1&y=2\"/></p>", client, visitor("guest")));
		// The src is resolved against the origin with its query kept as written, and fetched as an
		// include request.
		assertEquals(List.of(ORIGIN + "/frag/a?x=1&y=2"), client.urls);
		assertEquals(List.of("include"), client.requestTypes);
	}

	@Test
	void clientAttributeDropsElementForOtherVisitorType() {
		StubClient client = new StubClient(url -> html("B"));
		String page = "[<fc:include src=\"/frag/b\" client=\"bot\"/>]";
		// A client attribute for another visitor type removes the whole element without any fetch.
		assertEquals("[]", process(page, client, visitor("guest")));
		assertEquals(0, client.urls.size());
		assertEquals("[B]", process(page, client, visitor("bot")));
	}

	@Test
	void fragmentWithMaxageIsCachedAndOneWithoutIsNot() throws IOException {
		Path home = Files.createTempDirectory("lanvaren-home");
		System.setProperty("lanvaren.home", home.toString());
		try {
			// The cache is created after lanvaren.home points at the temp folder.
			CacheManager.getInstance();
			StubClient client = new StubClient(url -> url.endsWith("/kept")
					? html("K", "x-lanvaren-component-maxage", "60") : html("D"));
			String page = "<fc:include src=\"/kept\"/><fc:include src=\"/dyn\"/>";
			assertEquals("KD", process(page, client, visitor("guest")));
			assertEquals("KD", process(page, client, visitor("guest")));
			// /kept is fetched once and served from the cache the second time. /dyn is sent
			// without the maxage header and is fetched on both pages.
			assertEquals(List.of(ORIGIN + "/kept", ORIGIN + "/dyn", ORIGIN + "/dyn"), client.urls);
		}
		finally {
			CacheManager.destroy();
			System.clearProperty("lanvaren.home");
			try (Stream<Path> files = Files.walk(home)) {
				// Reverse order deletes files before the folders that hold them.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	@Test
	void nestedIncludesStopAtRecursionLimit() {
		StubClient client = new StubClient(url -> html("x<fc:include src=\"/self\"/>"));
		String result = process("<fc:include src=\"/self\"/>", client, visitor("guest"));
		// Each fragment includes /self again, so the fetches stop at MAX_RECURSION_LEVEL and the
		// deepest tag adds nothing: a limit of 3 would give "xxx".
		assertEquals(IncludeProcessor.MAX_RECURSION_LEVEL, client.urls.size());
		assertEquals("x".repeat(IncludeProcessor.MAX_RECURSION_LEVEL), result);
	}

	private static final String TWO_PARTS = "<fc:include src=\"/c?n=1\"/>|<fc:include src=\"/c?n=2\"/>";
	/**
	 * The combined request lists the part count and each part's query, percent-encoded: n=1
	 * becomes fc-part-0=n%3D1.
	 */
	private static final String COMBINED = ORIGIN + "/c?fc-combine=1&fc-parts=2&fc-part-0=n%3D1&fc-part-1=n%3D2";

	private static WebResponse envelope(CombineResponse parts) {
		try {
			// The x-lanvaren-combine header marks the body as a combine envelope.
			return html(parts.toJson(), "x-lanvaren-combine", "1");
		}
		catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void includesOfOneEndpointAreFetchedAsOneCombinedRequest() {
		// Metrics counters are global, so each test compares them before and after.
		long ok = FcCombineMetrics.count(FcCombineMetrics.Batch.OK);
		long combined = FcCombineMetrics.count(FcCombineMetrics.Member.COMBINED);
		StubClient client = new StubClient(url -> envelope(new CombineResponse().add("n=1", "one", null).add("n=2", "two", null)));
		assertEquals("one|two", process(TWO_PARTS, client, visitor("guest")));
		assertEquals(List.of(COMBINED), client.urls);
		assertEquals(ok + 1, FcCombineMetrics.count(FcCombineMetrics.Batch.OK));
		assertEquals(combined + 2, FcCombineMetrics.count(FcCombineMetrics.Member.COMBINED));
	}

	@Test
	void originWithoutCombineIsFetchedPartByPartAndRemembered() {
		long unsupported = FcCombineMetrics.count(FcCombineMetrics.Batch.UNSUPPORTED);
		// There is no envelope header, so the combined reply is not used. Each part answers with
		// the last character of its URL, 1 or 2.
		StubClient client = new StubClient(url -> html(url.contains("fc-combine") ? "whole" : url.substring(url.length() - 1)));
		assertEquals("1|2", process(TWO_PARTS, client, visitor("guest")));
		assertEquals(List.of(COMBINED, ORIGIN + "/c?n=1", ORIGIN + "/c?n=2"), client.urls);
		assertEquals(unsupported + 1, FcCombineMetrics.count(FcCombineMetrics.Batch.UNSUPPORTED));

		// the group is marked: the next page does not try the combined request
		client.urls.clear();
		assertEquals("1|2", process(TWO_PARTS, client, visitor("guest")));
		assertEquals(List.of(ORIGIN + "/c?n=1", ORIGIN + "/c?n=2"), client.urls);
	}

	@Test
	void envelopeEchoingAnotherQueryIsRejected() {
		long echo = FcCombineMetrics.count(FcCombineMetrics.Error.ECHO);
		// The envelope answers the parts in swapped order, so the echoed queries do not match and
		// the parts are fetched one by one: three URLs in all.
		StubClient client = new StubClient(url -> url.contains("fc-combine")
				? envelope(new CombineResponse().add("n=2", "two", null).add("n=1", "one", null))
				: html(url.substring(url.length() - 1)));
		assertEquals("1|2", process(TWO_PARTS, client, visitor("guest")));
		assertEquals(3, client.urls.size());
		assertEquals(echo + 1, FcCombineMetrics.count(FcCombineMetrics.Error.ECHO));
	}
}
