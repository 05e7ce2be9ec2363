package org.lanvaren.core;

/**
 * A failure to get a response from the origin, with the origin's HTTP status when it answered one.
 */
public class LanvaRenException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The origin's status, 0 when none. */
	private final int originStatus;

	public LanvaRenException(String message, Throwable cause) {
		super(message, cause);
		this.originStatus = 0;
	}

	/** The origin answered, but with a status that counts as a failure. */
	public LanvaRenException(String message, int originStatus) {
		super(message);
		this.originStatus = originStatus;
	}

	/** The origin's HTTP status, 0 when the origin gave none. */
	public int getOriginStatus() {
		return originStatus;
	}
}
