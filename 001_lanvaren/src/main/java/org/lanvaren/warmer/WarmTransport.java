package org.lanvaren.warmer;

import java.io.Closeable;
import java.io.IOException;

/**
 * How the warmer executes one request.
 */
public interface WarmTransport extends Closeable {

    /** Status plus the x-lanvaren-warm-result and -key headers of the warmed response. */
    final class Outcome {
        /**
         * Outcome of one warm request: status code, plus result and key when the node sent them.
         */
        private final int status;
        private final String result;
        private final String key;

        public Outcome(int status, String result) {
            // This form leaves the key null.
            this(status, result, null);
        }

        public Outcome(int status, String result, String key) {
            this.status = status;
            this.result = result;
            this.key = key;
        }

        public int getStatus() {
            return status;
        }

        public String getResult() {
            return result;
        }

        public String getKey() {
            return key;
        }
    }

    /** @param pathAndQuery request target ("/path?query") */
    Outcome warm(String pathAndQuery) throws IOException;

    /**
     * No-op by default, so transports without resources need not override it.
     */
    @Override
    default void close() throws IOException {
    }
}
