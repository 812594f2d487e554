package com.braberix.headstart.android;

import com.braberix.headstart.android.models.CurrencyModel;

import java.util.List;

/**
 * The application the payment service runs in: it names the currencies the till takes.
 */
public abstract class Application extends android.app.Application {

    /**
     * Every currency the till takes, as the subclass lists them.
     */
    public abstract List<CurrencyModel> getCurrencies();

    /**
     * The currency of an ISO 4217 numeric code, or null for one the till does not take.
     */
    public abstract CurrencyModel getCurrency(String code);
}
