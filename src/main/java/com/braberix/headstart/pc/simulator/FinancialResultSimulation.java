package com.braberix.headstart.pc.simulator;

/**
 * The end of a script: the operation status (see eft.OperationStatus) and the financial status
 * (1 approved, 2 declined, 3 processed, 4 not processed).
 */
public class FinancialResultSimulation extends Simulation {
    /**
     * Exposed both as public fields and through the accessors below.
     */
    public final int operationStatus;
    public final int financialStatus;

    FinancialResultSimulation(int operationStatus, int financialStatus) {
        this.operationStatus = operationStatus;
        this.financialStatus = financialStatus;
    }

    /**
     * No range is checked; any int is kept as given.
     */
    public static FinancialResultSimulation result(int operationStatus, int financialStatus) {
        return new FinancialResultSimulation(operationStatus, financialStatus);
    }

    public int operationStatus() {
        return operationStatus;
    }

    public int financialStatus() {
        return financialStatus;
    }

    @Override
    protected void asString(StringBuilder b) {
        super.asString(b);
        // e.g. result(5, 2) appends "(5, 2)".
        b.append('(').append(operationStatus).append(", ").append(financialStatus).append(')');
    }
}
