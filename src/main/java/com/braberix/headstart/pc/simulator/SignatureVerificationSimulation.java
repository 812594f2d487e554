package com.braberix.headstart.pc.simulator;

/**
 * The terminal asks the merchant to check the card holder's signature.
 */
public class SignatureVerificationSimulation extends Simulation {

    /**
     * Holds no state, so each call makes a new, equal instance.
     */
    public static SignatureVerificationSimulation signature() {
        return new SignatureVerificationSimulation();
    }
}
