/*
 * Hands out transaction ids through a replaceable static provider; the default counts up and
 * formats each count as a zero-padded decimal string without grouping.
 */
package com.braberix.headstart.pc.simulator;

import java.text.NumberFormat;

public class TransactionIdGenerator {

    public static Provider provider = new DefaultProvider();

    private TransactionIdGenerator()
    {
    }

    public static String nextId()
    {
        return provider.nextId();
    }

    interface Provider {
        String nextId();
    }

    static class DefaultProvider implements Provider
    {

        public int counter;
        public NumberFormat formatter;

        public DefaultProvider(int counter)
        {
            this.counter = counter;
            this.formatter = NumberFormat.getIntegerInstance();
            this.formatter.setMinimumIntegerDigits(12);
            this.formatter.setGroupingUsed(false);
        }

        public DefaultProvider()
        {
            this(0);
        }

        @Override
        public String nextId()
        {
            // Pre-increments, so a provider built with no argument first returns 000000000001;
            // twelve digits is only a minimum.
            return formatter.format(++counter);
        }
    }
}
