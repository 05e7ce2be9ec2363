package org.lanvaren.core;

import java.net.InetAddress;

/**
 * A single {@code address} or {@code address/prefix} rule.
 *
 * Parsing accepts bare v4/v6 literals (a lone literal is a /32 or /128), optional brackets around
 * a v6 address, a port on a v4 address and a zone-id scope.
 *
 * A malformed entry parses to null, never to a rule that matches anything.
 */
public final class Cidr {
	private final byte[] network;
	private final int prefixBits;
	private final String source;

	private Cidr(byte[] network, int prefixBits, String source) {
		this.network = network;
		this.prefixBits = prefixBits;
		this.source = source;
	}

	/**
	 * @return the parsed rule, or null for anything that is not a valid address or address/prefix.
	 */
	public static Cidr parse(String text) {
		if (null == text) {
			return null;
		}
		String value = text.trim();
		int prefixBits = -1;
		final int slash = value.lastIndexOf('/');
		if (-1 < slash) {
			try {
				prefixBits = Integer.parseInt(value.substring(slash + 1).trim());
			} catch (NumberFormatException e) {
				return null;
			}
			value = value.substring(0, slash).trim();
		}
		final InetAddress address = parseAddress(value);
		if (null == address) {
			return null;
		}
		final byte[] bytes = address.getAddress();
		final int maxBits = bytes.length * 8;
		if (-1 == prefixBits) {
			prefixBits = maxBits;
		}
		// Example: /33 on a v4 address is rejected. /0 is accepted and matches every address of
		// that family.
		if (prefixBits < 0 || maxBits < prefixBits) {
			return null;
		}
		return new Cidr(bytes, prefixBits, text.trim());
	}

	public boolean contains(InetAddress address) {
		if (null == address) {
			return false;
		}
		final byte[] bytes;
		try {
			bytes = address.getAddress();
		} catch (Exception e) {
			return false;
		}
		if (bytes.length != network.length) {
			return false; //a v4 client never matches a v6 rule, and vice versa - no v4-mapped folding
		}
		// Worked example for /20: fullBytes 2, remainingBits 4, mask 0xF0 applied to byte index 2.
		// Both bytes are sign-extended alike, so the masked comparison still holds.
		final int fullBytes = prefixBits / 8;
		for (int i = 0; i < fullBytes; i++) {
			if (bytes[i] != network[i]) {
				return false;
			}
		}
		final int remainingBits = prefixBits % 8;
		// A prefix that is a multiple of 8, including a full /32 or /128, returns here before
		// indexing past the last byte.
		if (0 == remainingBits) {
			return true;
		}
		final int mask = 0xFF << (8 - remainingBits);
		return (bytes[fullBytes] & mask) == (network[fullBytes] & mask);
	}

	public boolean contains(String addressLiteral) {
		return contains(parseAddress(addressLiteral));
	}

	/**
	 * Parses a bare address literal of either family. InetAddress.ofLiteral is used so that no
	 * host name lookup takes place.
	 *
	 * @return the address, or null for anything else.
	 */
	public static InetAddress parseAddress(String text) {
		if (null == text) {
			return null;
		}
		String value = text.trim();
		if (0 == value.length()) {
			return null;
		}
		if (value.startsWith("[")) { //v6 in an "[addr]:port" endpoint; the ":port" part is discarded
			final int close = value.indexOf(']');
			if (-1 == close) {
				return null;
			}
			// "[::1]:443" becomes "::1".
			value = value.substring(1, close);
		} else {
			final int colon = value.indexOf(':');
			if (-1 < colon && colon == value.lastIndexOf(':')) { //v4 with port, never a v6 literal
				value = value.substring(0, colon);
			}
		}
		final int zone = value.indexOf('%'); //link-local scope does not change membership
		if (-1 < zone) {
			value = value.substring(0, zone);
		}
		if (0 == value.length()) {
			return null;
		}
		try {
			return InetAddress.ofLiteral(value);
		} catch (IllegalArgumentException e) {
			return null; //a hostname is not an address literal
		}
	}

	@Override
	public String toString() {
		return source;
	}
}
