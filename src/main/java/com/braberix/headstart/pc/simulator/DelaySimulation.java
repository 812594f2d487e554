package com.braberix.headstart.pc.simulator;

/**
 * A pause in the script, as the terminal waits for the card holder or the host.
 */
public class DelaySimulation extends Simulation {
    private final long millis;

    DelaySimulation(long millis) {
        this.millis = millis;
    }

    public static DelaySimulation delay(long millis) {
        return new DelaySimulation(millis);
    }

    /**
     * An interrupt ends the pause early.
     */
    public void sleep() {
        try {
            // A negative millis makes Thread.sleep throw IllegalArgumentException.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the script runner can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void asString(StringBuilder b) {
        super.asString(b);
        // Appends the pause, e.g. "(500)".
        b.append('(').append(millis).append(')');
    }
}
