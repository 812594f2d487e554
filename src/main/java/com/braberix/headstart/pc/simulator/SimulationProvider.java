/*
 * Supplies a Simulation chain per operation index, under a replaceable context.
 */
package com.braberix.headstart.pc.simulator;

public interface SimulationProvider {
    String name();
    Simulation simulate(int operationIndex);
    void setSimulationContext(SimulationContext ctx);
}
