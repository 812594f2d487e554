/*
 * Links simulation steps into a singly linked chain: sequence joins them through then and returns
 * the head, and toString walks next, joining each step's asString output with commas.
 */
package com.braberix.headstart.pc.simulator;

public class Simulation {
    Simulation next = null;

    Simulation then(Simulation that)
    {
        this.next = that;
        return this;
    }

    public Simulation next()
    {
        return next;
    }

    /**
     * Links back to front: (a, b, c) sets b.next = c, then a.next = b, and returns a.
     */
    public static Simulation sequence(Simulation... operations)
    {
        assert operations != null;
        int idx = operations.length-1;
        assert idx >= 0;
        Simulation tail = operations[idx];
        while(idx > 0) {
            idx--;
            tail = operations[idx].then(tail);
        }
        return tail;
    }

    protected void asString(StringBuilder b)
    {
        b.append(getClass().getSimpleName());
    }

    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder();
        asString(b);
        for(Simulation current  = next(); current != null; current = current.next()) {
            b.append(',');
            current.asString(b);
        }
        return b.toString();
    }
}
