/*
 * Translates between ISO 4217 alphabetic currency codes and their four-digit numeric strings
 * through two maps filled once from a fixed table by one shared instance; lookups return the input
 * unchanged when it has no mapping.
 */
package com.braberix.headstart.spi;

import java.util.HashMap;
import java.util.Map;

public class ISO4217CurrencyCodes {
    /**
     * Each row holds the alphabetic code, then the numeric code; the constructor depends on that
     * column order.
     */
    static final String[][] CODES = new String[][] {{"GBP", "0826"}, {"USD", "0840"}, {"EUR", "0978"}
    };

    /**
     * Must stay below CODES, because static fields initialise in textual order and the constructor
     * reads CODES.
     */
    static final ISO4217CurrencyCodes instance = new ISO4217CurrencyCodes();

    final Map<String, String> code2Abbr;
    final Map<String, String> abbr2Code;

    public static String code2Abbr (String s) {
        String r = instance.code2Abbr.get(s);
        // Unknown input falls back to itself, so "0999" returns "0999" rather than null.
        return r == null ? s : r;
    }

    public static String abbr2Code (String s) {
        String r = instance.abbr2Code.get(s);
        return r == null ? s : r;
    }

    public static boolean containsAlphaCode (String s) {
        return instance.abbr2Code.containsKey(s);
    }

    public static String getNumericCode (String s) {
        // Delegates to abbr2Code, so "XYZ" comes back as "XYZ"; use containsAlphaCode to tell
        // known codes apart.
        return abbr2Code(s);
    }

    ISO4217CurrencyCodes () {
        code2Abbr = new HashMap<>();
        abbr2Code = new HashMap<>();
        for (String[] s : CODES) {
            abbr2Code.put(s[0], s[1]);
            code2Abbr.put(s[1], s[0]);
        }
    }
}
