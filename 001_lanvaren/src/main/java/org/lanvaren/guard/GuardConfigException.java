/*
 * Unchecked exception holding a message and an optional cause, so throwers need no throws clause.
 */
package org.lanvaren.guard;

public class GuardConfigException extends RuntimeException {
    public GuardConfigException(String message) {
        super(message);
    }

    public GuardConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
