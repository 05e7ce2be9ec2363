package org.lanvaren.resilience.fr;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.lanvaren.FCConfig;
import org.lanvaren.LanvaRenEngine;
import org.lanvaren.core.FCUtils;
import org.lanvaren.core.FcHttpClient;
import org.lanvaren.core.WebResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fallback pages from fallbacks.conf: each line {@code <url regex> <file> [init url]} names a page
 * (a path relative to the conf folder, or a bundled default of that name) served with status 503
 * for the URLs the regex finds a match in. An init url is fetched from the origin at init; its
 * page is served instead and stored in the file, which keeps the last copy for a start while the
 * origin is down.
 */
public class DefaultFallbackResolver implements FallbackResolver {

	private static final Logger logger = LoggerFactory.getLogger(DefaultFallbackResolver.class);

	public static final String FALLBACKS_FILE = "fallbacks.conf";

	static final String DEFAULT_CONTENT_TYPE = "text/html";

	// entries in file order; the first match wins
	private final Map<FallbackConfigEntryImpl, FallbackPage> pages = new LinkedHashMap<>();

	@Override
	public void init(FcHttpClient httpClient) {
		pages.clear();
		for (FallbackConfigEntryImpl entry : readEntries()) {
			FallbackPage page = load(entry, httpClient);
			if (null != page) {
				pages.put(entry, page);
			}
		}
		logger.info(pages.size() + " fallback page(s) loaded from " + FALLBACKS_FILE);
	}

	/**
	 * The fallback for a URL (the path and query, as the origin commands pass it): a 503 with the page of
	 * the first entry whose regex finds a match in it, null when none does. The fallback type (the failure
	 * that led here) does not change the page.
	 */
	@Override
	public WebResponse getFallback(String url, String fallbackType) {
		for (Map.Entry<FallbackConfigEntryImpl, FallbackPage> e : pages.entrySet()) {
			if (e.getKey().getUrlRegexpPattern().matcher(url).find()) {
				logger.debug("Fallback " + e.getKey().getFile() + " for " + url + " (" + fallbackType + ")");
				// A fresh response each time, so a caller changing it leaves the page untouched.
				WebResponse response = new WebResponse(url, e.getValue().body);
				response.setStatusCode(503);
				Map<String, List<String>> headers = new LinkedHashMap<>();
				headers.put("Content-Type", new ArrayList<>(List.of(e.getValue().contentType)));
				response.setHeaders(headers);
				return response;
			}
		}
		return null;
	}

	@Override
	public Set<FallbackConfigEntry> getFallbackEntries() {
		return new LinkedHashSet<>(pages.keySet());
	}

	/** Parses fallbacks.conf; a line that is not {@code <url regex> <file> [init url]} is skipped with a warning. */
	static List<FallbackConfigEntryImpl> readEntries() {
		List<FallbackConfigEntryImpl> entries = new ArrayList<>();
		InputStream is = FCConfig.getConfigInputStream(FALLBACKS_FILE);
		if (null == is) {
			return entries;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
			String line;
			while (null != (line = reader.readLine())) {
				String trimmed = line.trim();
				if (0 == trimmed.length() || trimmed.startsWith("#")) continue;
				// split on single spaces, as io/ConfigFileValidator checks it
				String[] words = trimmed.split(" ");
				if (2 != words.length && 3 != words.length) {
					logger.warn(FALLBACKS_FILE + ": skipped, expected '<url regex> <file> [init url]': " + trimmed);
					continue;
				}
				FallbackConfigEntryImpl entry = new FallbackConfigEntryImpl();
				try {
					entry.setUrlRegexpPattern(Pattern.compile(words[0]));
				} catch (PatternSyntaxException e) {
					logger.warn(FALLBACKS_FILE + ": skipped, not a valid regular expression: " + trimmed);
					continue;
				}
				entry.setUrlPattern(words[0]);
				entry.setFile(words[1]);
				entry.setInitUrl(3 == words.length ? words[2] : null);
				entries.add(entry);
			}
		} catch (IOException e) {
			logger.error("Can't read " + FALLBACKS_FILE, e);
		}
		return entries;
	}

	/** The page of one entry: fetched from its init url when that answers 2xx, else read from its file. */
	private static FallbackPage load(FallbackConfigEntryImpl entry, FcHttpClient httpClient) {
		if (null != entry.getInitUrl() && null != httpClient) {
			String url = entry.getInitUrl();
			// a path is taken on the origin
			if (url.startsWith("/")) {
				url = FCConfig.getProperty(LanvaRenEngine.ORIGIN_PROPERTY, "") + url;
			}
			try {
				WebResponse fetched = httpClient.fetch(url);
				if (fetched.getStatusCode() >= 200 && fetched.getStatusCode() < 300) {
					store(entry.getFile(), fetched.getBody());
					String contentType = FCUtils.firstHeader(fetched.getHeaders(), "Content-Type");
					return new FallbackPage(fetched.getBody(), null == contentType ? DEFAULT_CONTENT_TYPE : contentType);
				}
				logger.warn("Fallback init url " + url + " answered " + fetched.getStatusCode() + ", reading " + entry.getFile());
			} catch (Exception e) {
				logger.warn("Fallback init url " + url + " failed, reading " + entry.getFile() + ": " + e);
			}
		}
		try (InputStream is = FCConfig.getConfigInputStream(entry.getFile())) {
			if (null == is) {
				logger.warn("Fallback page " + entry.getFile() + " not found, line skipped: " + entry.getUrlPattern());
				return null;
			}
			return new FallbackPage(is.readAllBytes(), DEFAULT_CONTENT_TYPE);
		} catch (IOException | RuntimeException e) {
			logger.warn("Can't read fallback page " + entry.getFile() + ", line skipped: " + e);
			return null;
		}
	}

	/** Keeps the fetched page in the conf folder; without one it lives in memory only. */
	private static void store(String file, byte[] body) {
		File target = FCConfig.getWritableConfigFile(file);
		if (null == target) {
			return;
		}
		try {
			target.getParentFile().mkdirs();
			Files.write(target.toPath(), body);
		} catch (IOException e) {
			logger.warn("Can't store fallback page " + target + ": " + e);
		}
	}

	private static class FallbackPage {
		final byte[] body;
		final String contentType;

		FallbackPage(byte[] body, String contentType) {
			this.body = body;
			this.contentType = contentType;
		}
	}
}
