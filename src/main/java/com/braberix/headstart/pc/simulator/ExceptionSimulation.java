/*
 * A script step that ends the simulated operation with a terminal status code. fire throws it as a
 * DeviceException, and asString appends the code in brackets.
 */
package com.braberix.headstart.pc.simulator;

import com.braberix.headstart.api.DeviceException;
import com.braberix.headstart.api.HeadstartOperationException;

/**
 * The terminal ends the operation with a failing status (see eft.OperationStatus).
 */
public class ExceptionSimulation extends Simulation {
    private final int code;

    ExceptionSimulation(int code) {
        this.code = code;
    }

    public static ExceptionSimulation error(int code) {
        return new ExceptionSimulation(code);
    }

    public void fire() throws HeadstartOperationException {
        // Callers read the status back from DeviceException.code.
        throw new DeviceException(code);
    }

    @Override
    protected void asString(StringBuilder b) {
        super.asString(b);
        b.append('(').append(code).append(')');
    }
}
