/*
 * A script step in which the simulated terminal reports a state code with a display name and
 * whether cancelling is allowed. asString appends the code and name in brackets, such as "(3
 * WAITING)", after the text the superclass writes.
 */
package com.braberix.headstart.pc.simulator;

/**
 * The terminal reports a state (see eft.DeviceState) and whether it may be cancelled in it.
 */
public class DeviceStatusSimulation extends Simulation {
    private final int code;
    private final String name;
    public final boolean cancelAllowed;

    DeviceStatusSimulation(int code, String name, boolean cancelAllowed) {
        this.code = code;
        this.name = name;
        this.cancelAllowed = cancelAllowed;
    }

    public static DeviceStatusSimulation status(int code, String name, boolean cancelAllowed) {
        return new DeviceStatusSimulation(code, name, cancelAllowed);
    }

    public int code() {
        return code;
    }

    @Override
    protected void asString(StringBuilder b) {
        super.asString(b);
        b.append('(').append(code).append(' ').append(name).append(')');
    }
}
