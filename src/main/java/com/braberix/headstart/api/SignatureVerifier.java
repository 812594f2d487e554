package com.braberix.headstart.api;

/**
 * Signature verifier for validation of card holder signatures after EMV transactions.
 * 
 * You must implement the SignatureVerifier.verifySignature in order to return the appropiate result of a
 * SignatureVerifier.verifySignature call.
 * 
 * @see #verifySignature(HeadstartDeviceConnection, String)
 * 
 */
public interface SignatureVerifier {

    /**
     * Null object to use instead of the null literal.
     */
    public static final SignatureVerifier NULL_VERIFIER = new NullSignatureVerifier();

    /**
     * Verifies the signature image of a transaction.
     *
     * @param connection
     *            A reference to the connection for the sale request.
     * @param signatureBodyBase64
     *            the signature image data encoded as a Base64 string.
     */
    void verifySignature(final HeadstartDeviceConnection connection, final String signatureBodyBase64)
        throws SignatureVerificationException;

    /**
     * Verifies the signature image of a transaction.
     *
     * @param connection
     *            A reference to the connection for the sale request.
     * @param signatureBodyBase64
     *            the signature image data encoded as a Base64 string.
     * @param recognizedLanguageIndex
     *            the index of the language determined for signature.
     */
    void verifySignature(final HeadstartDeviceConnection connection, final String signatureBodyBase64,
    	final int recognizedLanguageIndex)
        throws SignatureVerificationException;
    
    /**
     * Both overloads return without throwing, so every signature passed to it is accepted as
     * given.
     */
    static class NullSignatureVerifier implements SignatureVerifier {
        @Override
        public void verifySignature(final HeadstartDeviceConnection connection,
            final String signatureBodyBase64, final int recognizedLanguageIndex){}
        @Override
        public void verifySignature(final HeadstartDeviceConnection connection, final String signatureBodyBase64){}
    }
}
