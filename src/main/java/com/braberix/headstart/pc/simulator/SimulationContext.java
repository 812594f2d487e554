package com.braberix.headstart.pc.simulator;

import com.braberix.headstart.spi.ISO4217CurrencyCodes;

/**
 * The amount and currency (ISO 4217 numeric code) of the transaction being simulated.
 */
public class SimulationContext {
    /**
     * Zero unless set.
     */
    private int amount;
    /**
     * Null unless set.
     */
    private String currency;

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * The context of operations that carry no amount: nothing, in pounds sterling.
     */
    public static class DefaultSimulationContext extends SimulationContext {
        public DefaultSimulationContext() {
            // Gives "0826" from the table; if the row were removed, "GBP" itself would be stored.
            setCurrency(ISO4217CurrencyCodes.abbr2Code("GBP"));
        }
    }
}
