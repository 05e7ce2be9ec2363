package org.lanvaren.guard;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.lanvaren.FCConfig;
import org.lanvaren.core.Cidr;
import org.lanvaren.core.CidrSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Address lists kept in writable config files under {@link #DIRECTORY}, one address or address/prefix per
 * line. Each list is cached per name and re-read when its file's modification time or size changes; a
 * missing or unreadable file, or a bad line, is logged rather than thrown.
 */
public final class IpLists {

	private static final Logger logger = LoggerFactory.getLogger(IpLists.class);

	/** The directory, under the writable config, that holds the lists. */
	public static final String DIRECTORY = "lists/";

	/** A list read from its file, and the file's state at the time it was read. */
	public static final class LiveList {

		private final String name;
		private volatile CidrSet blocks = CidrSet.EMPTY;
		private volatile long modified = -1L;
		private volatile long length = -1L;

		LiveList(String name) {
			this.name = name;
		}

		/** Whether the address is in any block of the list. */
		public boolean contains(String address) {
			return blocks.contains(address);
		}

		public int size() {
			return blocks.size();
		}

		public String name() {
			return name;
		}
	}

	/**
	 * This is one cache per process, keyed by list name, shared by get and publish.
	 */
	private static final ConcurrentHashMap<String, LiveList> LISTS = new ConcurrentHashMap<>();

	private IpLists() {
	}

	/** Whether the name points into {@link #DIRECTORY}. */
	public static boolean isLive(String name) {
		return null != name && name.startsWith(DIRECTORY);
	}

	/**
	 * The live list a name stands for, re-read when its file's modification time or size has moved since the
	 * last look. Never null; a missing or unreadable file keeps what the list held.
	 */
	static LiveList get(String name, String expr) {
		// Every caller shares one LiveList per name. The lock is per list, so different lists
		// refresh independently. The fields are volatile so contains can read them without the
		// lock.
		LiveList list = LISTS.computeIfAbsent(name, LiveList::new);
		synchronized (list) {
			File file = FCConfig.getWritableConfigFile(name);
			if (null == file || !file.isFile()) {
				// This logs when a file that was read earlier has gone, or when the list is still
				// empty. The blocks are not cleared.
				if (-1L != list.modified || list.blocks.isEmpty())
					logger.warn("conf/{} named by '{}' does not exist - an empty list until it is written", name, expr);
				return list;
			}

			// A change in either the modification time or the size triggers a re-read.
			if (file.lastModified() == list.modified && file.length() == list.length)
				return list; // unchanged since the last look

			try {
				List<Cidr> blocks = read(file, name, expr);
				// On IOException none of these fields change, so the next call tries the read
				// again.
				list.blocks = CidrSet.of(blocks);
				list.modified = file.lastModified();
				list.length = file.length();
				logger.info("conf/{} read: {} address block(s)", name, blocks.size());
			} catch (IOException e) {
				// list.size() here is the block count, not the recorded file length.
				logger.error("Can't read conf/" + name + " named by '" + expr + "' - the list keeps what it held (" + list.size() + " blocks)", e);
			}
			return list;
		}
	}

	/**
	 * Replaces a list's blocks with ones just written to its file, and records the file's state so the next
	 * look does not read it again.
	 */
	public static void publish(String name, List<Cidr> blocks, File file) {
		// The file must already hold these blocks. Recording its time and length stops get from
		// reading it again.
		LiveList list = LISTS.computeIfAbsent(name, LiveList::new);
		synchronized (list) {
			list.blocks = CidrSet.of(blocks);
			list.modified = file.lastModified();
			list.length = file.length();
		}
	}

	/** Drops every cached list. */
	static void clear() {
		LISTS.clear();
	}

	/**
	 * Reads one address per line, trimmed; blank lines and {@code #} comments are skipped; an unparseable
	 * line is logged and skipped.
	 */
	private static List<Cidr> read(File file, String name, String expr) throws IOException {
		List<Cidr> blocks = new ArrayList<>();
		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			int number = 0;
			String line;
			while (null != (line = reader.readLine())) {
				// Line numbers start at 1 and count blank and comment lines, so they match the
				// file.
				number++;
				String trimmed = line.trim();
				if (trimmed.isEmpty() || trimmed.startsWith("#"))
					continue;

				Cidr block = Cidr.parse(trimmed);
				if (null == block) {
					logger.error("Ignoring unparseable entry '" + trimmed + "' (conf/" + name + ":" + number + ") named by '" + expr + "' - expected an address or address/prefix");
					continue;
				}
				blocks.add(block);
			}
		}
		return Collections.unmodifiableList(blocks);
	}
}
