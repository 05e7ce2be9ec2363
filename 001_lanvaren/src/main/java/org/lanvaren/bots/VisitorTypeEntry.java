package org.lanvaren.bots;

/** A visitor type as listed by get-bots: its name, its root, whether it is no-store, and its hits. */
public class VisitorTypeEntry {

	private final String name;

	/** "bot" or "guest"; a root is its own. */
	private final String root;
	private final boolean noStore;

	/** Summed over the non-dry-run rules classifying into the type. */
	private final long hits;

	public VisitorTypeEntry(String name, String root, boolean noStore, long hits) {
		this.name = name;
		this.root = root;
		this.noStore = noStore;
		this.hits = hits;
	}

	public String getName() {
		return name;
	}

	public String getRoot() {
		return root;
	}

	public boolean isNoStore() {
		return noStore;
	}

	public long getHits() {
		return hits;
	}
}
