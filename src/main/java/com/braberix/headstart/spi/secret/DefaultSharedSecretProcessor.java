package com.braberix.headstart.spi.secret;

import com.braberix.headstart.spi.SharedSecretProcessor;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Proves knowledge of the shared secret: the response is the HMAC-SHA256 of the terminal's random
 * number under the shared secret, and the session secret the HMAC of that response.
 */
public class DefaultSharedSecretProcessor implements SharedSecretProcessor {

    private static final String ALGORITHM = "HmacSHA256";

    private final byte[] sharedSecret;

    public DefaultSharedSecretProcessor(byte[] sharedSecret) {
        // Stored as passed, not copied.
        this.sharedSecret = sharedSecret;
    }

    public SecretHolder processSharedSecret(byte[] random) throws GeneralSecurityException {
        // Checked first because SecretKeySpec rejects an empty key with IllegalArgumentException,
        // not GeneralSecurityException.
        if (sharedSecret == null || sharedSecret.length == 0) {
            throw new GeneralSecurityException("No shared secret.");
        }
        byte[] response = hmac(random);
        // Both values are 32 bytes; the session secret is derived from the response, not sent.
        return new SecretHolder(response, hmac(response));
    }

    private byte[] hmac(byte[] data) throws GeneralSecurityException {
        // A new Mac for each call, since a Mac instance carries state between calls.
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(sharedSecret, ALGORITHM));
        return mac.doFinal(data);
    }
}
