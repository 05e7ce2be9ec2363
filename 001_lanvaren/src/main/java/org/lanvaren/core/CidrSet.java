package org.lanvaren.core;

import java.net.InetAddress;
import java.util.List;

/**
 * An immutable set of {@link Cidr} rules, matched against an address literal.
 */
public final class CidrSet {

	public static final CidrSet EMPTY = new CidrSet(List.of());

	private final List<Cidr> cidrs;

	private CidrSet(List<Cidr> cidrs) {
		this.cidrs = cidrs;
	}

	public static CidrSet of(List<Cidr> cidrs) {
		return null == cidrs || cidrs.isEmpty() ? EMPTY : new CidrSet(List.copyOf(cidrs));
	}

	/** Whether any rule holds the address; false for null or anything that is not an address literal. */
	public boolean contains(String addressLiteral) {
		if (cidrs.isEmpty()) {
			return false;
		}
		// Parsed once, not once per rule.
		final InetAddress address = Cidr.parseAddress(addressLiteral);
		if (null == address) {
			return false;
		}
		for (Cidr cidr : cidrs) {
			if (cidr.contains(address)) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return cidrs.size();
	}

	public boolean isEmpty() {
		return cidrs.isEmpty();
	}
}
