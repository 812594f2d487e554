/*
 * Describes one currency by its code, names, symbol and count of decimal places, and precomputes a
 * factor of ten raised to that count. Instances are compared and hashed by code alone.
 */
package com.braberix.headstart.android.models;

import java.math.BigDecimal;

public class CurrencyModel {

    private String code;
    private String shortName;
    private String name;
    private String symbol;
    private int decimalPart;
    private BigDecimal factor;

    public CurrencyModel(String code, String short_name, String name, String symbol, int decimal_part) {
        this.code = code;
        this.shortName = short_name;
        this.name = name;
        this.symbol = symbol;
        this.decimalPart = decimal_part;
        // Ten to the power of the decimal count, computed as a double and then wrapped; two
        // decimal places give a factor of 100.
        this.factor = new BigDecimal(Math.pow(10, decimalPart));
    }

    public String toString() {
        return shortName + "-" + name;
    }

    @Override
    public int hashCode() {
        // Uses only the code, matching equals, so two models with the same code always hash alike.
        return 465 + code.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        CurrencyModel other = (CurrencyModel) obj;
        return code.equals(other.code);
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getSymbol() {
        return symbol;
    }

    public int getDecimalPart() {
        return decimalPart;
    }

    public BigDecimal getFactor() {
        return factor;
    }

}
