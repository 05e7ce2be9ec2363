package org.lanvaren.resilience;

/**
 * Signals a caller error rather than a dependency outage. Thrown from the calling thread of
 * {@link FcCommand#execute()}, it propagates without a fallback.
 */
public class FcBadRequestException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so run() can throw it directly; runUnchecked passes runtime exceptions through
   * unchanged.
   */
  public FcBadRequestException(String message) {
    super(message);
  }

  public FcBadRequestException(String message, Throwable cause) {
    super(message, cause);
  }
}
