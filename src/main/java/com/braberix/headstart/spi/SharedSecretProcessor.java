package com.braberix.headstart.spi;

/**
 * Answers the terminal's challenge with what the shared secret gives for its random number.
 */
public interface SharedSecretProcessor {

    /**
     * For operations that hold no secret: answers with empty data.
     */
    public static final SharedSecretProcessor NULL_PROCESSOR = new SharedSecretProcessor() {
        // The random number is ignored; each call returns fresh empty arrays.
        public SecretHolder processSharedSecret(byte[] random) {
            return new SecretHolder(new byte[0], new byte[0]);
        }
    };

    /**
     * The response goes back to the terminal; the secret is kept for the session.
     */
    SecretHolder processSharedSecret(byte[] random) throws Exception;

    public class SecretHolder {

        public final byte[] response;
        public final byte[] secret;

        /**
         * The arrays are stored as passed, not copied.
         */
        public SecretHolder(byte[] response, byte[] secret) {
            this.response = response;
            this.secret = secret;
        }
    }
}
