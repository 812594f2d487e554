/*
 * Expands references such as {0} or {name} in a string by passing each character through two
 * linked states. A plain-text state copies characters until the opening delimiter and then hands
 * over to a resolver state. The resolver collects the reference name until the closing delimiter,
 * appends the looked-up value and hands back. The resolver takes values from an array by index or
 * from a Hashtable by name, and each substitute call builds new state objects, so no calls share a
 * name buffer.
 */
package com.braberix.util;

import java.util.Hashtable;

public class StringSubstitutor {
    public StringSubstitutor() {
        super();
    }

    public static String substitute(String text, char what, char with, Hashtable from) {
        return scan(text, new OpenDelimiterState(what), new MapArgResolver(what, with, from));
    }

    public static String substitute(String text, char what, char with, Object[] from) {
        return scan(text, new OpenDelimiterState(what), new ArrayArgResolver(what, with, from));
    }

    public static String substitute(String s, Object[] args) {
        // Uses braces: "Hi {0}" with {"Ann"} gives "Hi Ann".
        return substitute(s, '{', '}', args);
    }

    public static String substitute(String s, Hashtable args) {
        return substitute(s, '{', '}', args);
    }

    // Runs the text through a two-state machine: plain text and argument reference.
    public static String scan(String text, ExpansionState initial, ExpansionState argres) {
        // Linking the states both ways lets each step return the other state without the loop
        // knowing which is which.
        initial.setNext(argres);
        argres.setNext(initial);
        StringBuffer buf = new StringBuffer();
        ExpansionState state = initial;
        for (int i = 0, l = text.length(); i < l; i++) state = state.step(text.charAt(i), buf);
        return buf.toString();
    }

    public interface ExpansionState {
        public ExpansionState step(char ch, StringBuffer out);

        public void setNext(ExpansionState state);
    }

    public static class OpenDelimiterState implements ExpansionState {
        private final char open;
        private ExpansionState next;

        public OpenDelimiterState(char ch) {
            super();
            open = ch;
        }

        public ExpansionState step(char ch, StringBuffer out) {
            ExpansionState ret = this;
            // The opening delimiter itself is not copied; the resolver decides what it becomes.
            if (ch == open) {
                ret = next;
            } else {
                out.append(ch);
            }
            return ret;
        }

        public void setNext(ExpansionState next) {
            this.next = next;
        }
    }

    public static class MapArgResolver implements ExpansionState {
        private final char open;
        private final char close;
        private final Hashtable map;
        private final StringBuffer buf;
        private ExpansionState next;

        public MapArgResolver(char open, char close, Hashtable map) {
            super();
            this.open = open;
            this.close = close;
            this.map = map;
            this.buf = new StringBuffer();
        }

        public ExpansionState step(char ch, StringBuffer out) {
            ExpansionState ret = this;
            // An opening delimiter right after another one is an escape: "{{" writes a single "{"
            // and returns to plain text.
            if (ch == open && buf.length() == 0) {
                out.append(ch);
                ret = next;
            } else if (ch == close) {
                out.append(resolve(buf.toString()));
                buf.setLength(0);
                ret = next;
            } else {
                buf.append(ch);
            }
            return ret;
        }

        public void setNext(ExpansionState next) {
            this.next = next;
        }

        protected String resolve(String name) {
            String ret = (String) map.get(name);
            // A name not in the map is written as the bare name without delimiters: "{who}" with
            // no "who" entry gives "who".
            return ret == null ? name : ret;
        }
    }

    public static class ArrayArgResolver implements ExpansionState {
        private final char open;
        private final char close;
        private final Object[] args;
        private final StringBuffer buf;
        private ExpansionState next;

        public ArrayArgResolver(char open, char close, Object[] args) {
            super();
            this.open = open;
            this.close = close;
            this.args = args;
            this.buf = new StringBuffer();
        }

        public ExpansionState step(char ch, StringBuffer out) {
            ExpansionState ret = this;
            if (ch == open && buf.length() == 0) {
                out.append(ch);
                ret = next;
            } else if (ch == close) {
                out.append(resolve(buf.toString()));
                buf.setLength(0);
                ret = next;
            } else {
                buf.append(ch);
            }
            return ret;
        }

        public void setNext(ExpansionState next) {
            this.next = next;
        }

        protected String resolve(String name) {
            // The name must parse as an index into args: a non-numeric name throws
            // NumberFormatException and an index past the end throws
            // ArrayIndexOutOfBoundsException.
            return args[Integer.parseInt(name)].toString();
        }
    }
}
