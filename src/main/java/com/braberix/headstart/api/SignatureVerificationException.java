package com.braberix.headstart.api;

/**
 * Thrown by a SignatureVerifier that rejects the customer's signature.
 */
public class SignatureVerificationException extends HeadstartOperationException {

    /**
     * Has no message; the type alone tells the rejection apart.
     */
    public SignatureVerificationException() {
        super();
    }
}
