/*
 * Test application that serves a fixed set of two currencies, built in the constructor and kept in
 * a map keyed by code.
 */
package com.braberix.headstart.android.tests;

import com.braberix.headstart.android.Application;
import com.braberix.headstart.android.models.CurrencyModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MockTestApplication extends Application {

    private Map<String, CurrencyModel> currencies = new HashMap<>();

    public MockTestApplication() {
        currencies.put("0840", new CurrencyModel("0840", "USD", "Americal dollar", "$", 2));
        currencies.put("0826", new CurrencyModel("0826", "GBP", "British pound", "\u00A3", 2));
    }

    @Override
    public List<CurrencyModel> getCurrencies() {
        // Builds a fresh list on each call, in HashMap order rather than insertion order.
        return new ArrayList<CurrencyModel>(currencies.values());
    }

    @Override
    public CurrencyModel getCurrency(String code) {
        // A code not in the map yields null.
        return currencies.get(code);
    }

}
