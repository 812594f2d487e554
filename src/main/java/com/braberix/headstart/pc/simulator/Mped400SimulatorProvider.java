/*
 * Serves canned payment-terminal scripts. The static initializer builds one map per operation
 * kind. Each map takes a transaction amount to a Simulation chain of status, delay, signature and
 * result steps joined by Simulation.sequence, and the maps are collected in SCRIPTS. simulate
 * checks the currency of the current SimulationContext first, then picks the map by operation
 * index and the script by the context amount, falling back to the map's null-key default. Maps and
 * chains are built once per class load and shared by all instances, so for an allowed currency the
 * same index and amount return the same stored Simulation object.
 */
package com.braberix.headstart.pc.simulator;

import com.braberix.headstart.eft.DeviceState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.braberix.headstart.eft.DeviceState.AMOUNT_VALIDATION;
import static com.braberix.headstart.eft.DeviceState.APPLICATION_SELECTION;
import static com.braberix.headstart.eft.DeviceState.CARD_INSERTED;
import static com.braberix.headstart.eft.DeviceState.HOST_CONNECTING;
import static com.braberix.headstart.eft.DeviceState.HOST_DISCONNECTING;
import static com.braberix.headstart.eft.DeviceState.HOST_RECEIVING_RESPONSE;
import static com.braberix.headstart.eft.DeviceState.HOST_SENDING_REQUEST;
import static com.braberix.headstart.eft.DeviceState.PIN_INPUT;
import static com.braberix.headstart.eft.DeviceState.WAITING_CARD;
import static com.braberix.headstart.eft.DeviceState.WAITING_CARD_REMOVAL;
import static com.braberix.headstart.eft.DeviceState.WAITING_SIGNATURE;
import static com.braberix.headstart.eft.OperationStatus.SUCCESS;
import static com.braberix.headstart.eft.OperationStatus.UNSUPPORTED_CURRENCY;
import static com.braberix.headstart.eft.OperationStatus.USER_CANCELLED;
import static com.braberix.headstart.eft.TransactionStatus.EFT_TRANSACTION_APPROVED;
import static com.braberix.headstart.eft.TransactionStatus.EFT_TRANSACTION_DECLINED;
import static com.braberix.headstart.eft.TransactionStatus.EFT_TRANSACTION_NOT_PROCESSED;
import static com.braberix.headstart.eft.TransactionStatus.EFT_TRANSACTION_PROCESSED;
import static com.braberix.headstart.pc.simulator.DelaySimulation.delay;
import static com.braberix.headstart.pc.simulator.DeviceStatusSimulation.status;
import static com.braberix.headstart.pc.simulator.FinancialResultSimulation.result;
import static com.braberix.headstart.pc.simulator.SignatureVerificationSimulation.signature;
import static com.braberix.headstart.pc.simulator.Simulation.sequence;
import static java.util.Collections.unmodifiableList;
import static java.util.Collections.unmodifiableMap;

/**
 * Only ctx is per instance; all scripts are static, so every instance shares them and differs only
 * in the context it reads.
 */
public class Mped400SimulatorProvider implements SimulationProvider {

    /**
     * Pause placed between host-exchange status steps; financial initialization uses it three
     * times, start and end of day once each.
     */
    private static final long BUREAU_EXCHANGE_DELAY = 1000;

    /**
     * Allowed currency codes, compared as exact strings; any other currency, including null, makes
     * every operation end in UNSUPPORTED_CURRENCY.
     */
    private static final String[] CURRENCIES = {"0840", "0978", "0826"};    //USD EUR GBP

    // Each script map is keyed by transaction amount; the null key holds the default script
    static Map<Integer, Simulation> financialInitialization;
    static Map<Integer, Simulation> sale;
    static Map<Integer, Simulation> saleVoid;
    static Map<Integer, Simulation> refund;
    static Map<Integer, Simulation> refundVoid;
    static Map<Integer, Simulation> startDay;
    static Map<Integer, Simulation> endDay;

    /**
     * Filled at the end of the static block, and list position selects the operation, from
     * financial initialization at index 0 to end of day at index 6.
     */
    static List<Map<Integer, Simulation>> SCRIPTS;

    /**
     * Starts as a DefaultSimulationContext until setSimulationContext replaces it; simulate reads
     * currency and amount from it on every call rather than caching them, so a new context applies
     * from the next call.
     */
    private SimulationContext ctx = new SimulationContext.DefaultSimulationContext();

    @Override
    public String name() {
        // Reports the runtime simple class name, so a subclass would report its own name rather
        // than Mped400SimulatorProvider.
        return getClass().getSimpleName();
    }

    @Override
    public Simulation simulate(int operationIndex) {
        Simulation s;
        // Currency is checked before the amount, so an unsupported currency wins over every amount
        // script: amount 2000 with an unlisted currency yields the UNSUPPORTED_CURRENCY error, not
        // the user-cancel sale.
        if (!isCurrencyAllowed(ctx.getCurrency())) {
            s = ExceptionSimulation.error(UNSUPPORTED_CURRENCY);
        } else {
            // An operationIndex outside 0..6 makes SCRIPTS.get throw IndexOutOfBoundsException.
            Map<Integer, Simulation> m = SCRIPTS.get(operationIndex);
            // Exact amount match: amount 1000 under index 1 picks the declined sale, but the same
            // 1000 under index 2 has no key and falls to the approved void default.
            s = m.get(ctx.getAmount());
            // Every one of the seven maps holds a null key, so for indexes 0..6 this fallback
            // never leaves s null.
            if (s == null) {
                s = m.get(null);  // Find the default behaviour
            }
        }
        return s;
    }

    @Override
    public void setSimulationContext(SimulationContext ctx) {
        // A null context is stored as is, and the next simulate call then throws
        // NullPointerException at ctx.getCurrency().
        this.ctx = ctx;
    }

    /**
     * Pauses for card insertion and PIN entry; with the three host delays and the final 2_000
     * pause, the default sale's delays add up to 2000 + 3000 + 3 × 1000 + 2000 = 10000.
     */
    private static final long INSERTING_CARD_DELAY = 2000;
    private static final long PIN_INPUT_DELAY = 3000;



    /**
     * Amounts that select non-default scripts, matched exactly against the context amount: 1000
     * and 2000 apply to sale and refund, 3000 only to sale, 1500 only to the two void operations,
     * and any other amount gets the default.
     */
    private static final int AMOUNT_DECLINE = 1000;
    private static final int AMOUNT_USER_CANCEL = 2000;
    private static final int AMOUNT_SIGNATURE = 3000;
    private static final int AMOUNT_VOID_DECLINE = 1500;

    static {
        // Each map starts as a HashMap, which accepts the null default key, and the field is then
        // reassigned to an unmodifiable view, so any later put through the field throws
        // UnsupportedOperationException.
        financialInitialization = new HashMap<>();
        // Host exchange only, with no card steps; its three delays total 3000, and it ends in
        // EFT_TRANSACTION_PROCESSED, unlike the NOT_PROCESSED result of start and end of day.
        financialInitialization.put(null, sequence(
            status(HOST_CONNECTING, DeviceState.getState(HOST_CONNECTING), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_SENDING_REQUEST, DeviceState.getState(HOST_SENDING_REQUEST), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_RECEIVING_RESPONSE, DeviceState.getState(HOST_RECEIVING_RESPONSE), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_DISCONNECTING, DeviceState.getState(HOST_DISCONNECTING), false),
            result(SUCCESS, EFT_TRANSACTION_PROCESSED)
        ));
        financialInitialization = unmodifiableMap(financialInitialization);

        sale = new HashMap<>();
        // Default sale: card insertion, application selection, PIN entry, host exchange and card
        // removal, then approval; any amount other than 1000, 2000 or 3000 runs this.
        sale.put(null, sequence(
            status(WAITING_CARD, DeviceState.getState(WAITING_CARD), true),
            delay(INSERTING_CARD_DELAY),
            status(CARD_INSERTED, DeviceState.getState(CARD_INSERTED), true),
            status(APPLICATION_SELECTION, DeviceState.getState(APPLICATION_SELECTION), true),
            status(PIN_INPUT, DeviceState.getState(PIN_INPUT), false),
            delay(PIN_INPUT_DELAY),

            status(HOST_CONNECTING, DeviceState.getState(HOST_CONNECTING), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_SENDING_REQUEST, DeviceState.getState(HOST_SENDING_REQUEST), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_RECEIVING_RESPONSE, DeviceState.getState(HOST_RECEIVING_RESPONSE), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_DISCONNECTING, DeviceState.getState(HOST_DISCONNECTING), false),
            status(WAITING_CARD_REMOVAL, DeviceState.getState(WAITING_CARD_REMOVAL), true),
            delay(2_000),
            result(SUCCESS, EFT_TRANSACTION_APPROVED)
        ));

        // Same steps as the default sale; only the final result, declined, differs.
        sale.put(AMOUNT_DECLINE, sequence(
            status(WAITING_CARD, DeviceState.getState(WAITING_CARD), true),
            delay(INSERTING_CARD_DELAY),
            status(CARD_INSERTED, DeviceState.getState(CARD_INSERTED), true),
            status(APPLICATION_SELECTION, DeviceState.getState(APPLICATION_SELECTION), true),
            status(PIN_INPUT, DeviceState.getState(PIN_INPUT), false),
            delay(PIN_INPUT_DELAY),

            status(HOST_CONNECTING, DeviceState.getState(HOST_CONNECTING), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_SENDING_REQUEST, DeviceState.getState(HOST_SENDING_REQUEST), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_RECEIVING_RESPONSE, DeviceState.getState(HOST_RECEIVING_RESPONSE), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_DISCONNECTING, DeviceState.getState(HOST_DISCONNECTING), false),
            status(WAITING_CARD_REMOVAL, DeviceState.getState(WAITING_CARD_REMOVAL), true),
            delay(2_000),
            result(SUCCESS, EFT_TRANSACTION_DECLINED)
        ));

        // Stops after PIN entry with USER_CANCELLED, so no processing states are reported.
        sale.put(AMOUNT_USER_CANCEL, sequence(
            status(WAITING_CARD, DeviceState.getState(WAITING_CARD), true),
            delay(INSERTING_CARD_DELAY),
            status(CARD_INSERTED, DeviceState.getState(CARD_INSERTED), true),
            status(APPLICATION_SELECTION, DeviceState.getState(APPLICATION_SELECTION), true),
            status(PIN_INPUT, DeviceState.getState(PIN_INPUT), false),
            delay(PIN_INPUT_DELAY),
            result(USER_CANCELLED, EFT_TRANSACTION_DECLINED)
        ));

        // Takes the signature path (AMOUNT_VALIDATION and no PIN delay) and pauses at signature() before
        // the final success.
        sale.put(AMOUNT_SIGNATURE, sequence(
            status(WAITING_CARD, DeviceState.getState(WAITING_CARD), true),
            delay(INSERTING_CARD_DELAY),
            status(CARD_INSERTED, DeviceState.getState(CARD_INSERTED), true),
            status(APPLICATION_SELECTION, DeviceState.getState(APPLICATION_SELECTION), true),
            status(AMOUNT_VALIDATION, DeviceState.getState(AMOUNT_VALIDATION), true),

            status(HOST_CONNECTING, DeviceState.getState(HOST_CONNECTING), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_SENDING_REQUEST, DeviceState.getState(HOST_SENDING_REQUEST), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_RECEIVING_RESPONSE, DeviceState.getState(HOST_RECEIVING_RESPONSE), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_DISCONNECTING, DeviceState.getState(HOST_DISCONNECTING), false),
            status(WAITING_SIGNATURE, DeviceState.getState(WAITING_SIGNATURE), false),
            signature(),
            status(WAITING_CARD_REMOVAL, DeviceState.getState(WAITING_CARD_REMOVAL), true),
            delay(2_000),
            result(SUCCESS, EFT_TRANSACTION_APPROVED)
        ));
        // After this reassignment the sale scripts are fixed, so a new amount case has to be put
        // before this line.
        sale = unmodifiableMap(sale);

        saleVoid = new HashMap<>();
        // Voids run no card steps, only the host exchange; the default approves, and the decline
        // key is 1500 rather than 1000, so a void for 1000 is approved.
        saleVoid.put(null, sequence(
            status(HOST_CONNECTING, DeviceState.getState(HOST_CONNECTING), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_SENDING_REQUEST, DeviceState.getState(HOST_SENDING_REQUEST), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_RECEIVING_RESPONSE, DeviceState.getState(HOST_RECEIVING_RESPONSE), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_DISCONNECTING, DeviceState.getState(HOST_DISCONNECTING), false),
            result(SUCCESS, EFT_TRANSACTION_APPROVED)
        ));
        // Identical to the void default except for the final declined result.
        saleVoid.put(AMOUNT_VOID_DECLINE, sequence(
            status(HOST_CONNECTING, DeviceState.getState(HOST_CONNECTING), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_SENDING_REQUEST, DeviceState.getState(HOST_SENDING_REQUEST), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_RECEIVING_RESPONSE, DeviceState.getState(HOST_RECEIVING_RESPONSE), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_DISCONNECTING, DeviceState.getState(HOST_DISCONNECTING), false),
            result(SUCCESS, EFT_TRANSACTION_DECLINED)
        ));
        saleVoid = unmodifiableMap(saleVoid);

        refund = new HashMap<>();
        // Refunds follow the sale flow without the PIN step or its 3000 pause, so the default
        // refund's delays total 2000 + 3 × 1000 + 2000 = 7000.
        refund.put(null, sequence(
            status(WAITING_CARD, DeviceState.getState(WAITING_CARD), true),
            delay(INSERTING_CARD_DELAY),
            status(CARD_INSERTED, DeviceState.getState(CARD_INSERTED), true),
            status(APPLICATION_SELECTION, DeviceState.getState(APPLICATION_SELECTION), true),
            status(HOST_CONNECTING, DeviceState.getState(HOST_CONNECTING), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_SENDING_REQUEST, DeviceState.getState(HOST_SENDING_REQUEST), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_RECEIVING_RESPONSE, DeviceState.getState(HOST_RECEIVING_RESPONSE), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_DISCONNECTING, DeviceState.getState(HOST_DISCONNECTING), false),
            status(WAITING_CARD_REMOVAL, DeviceState.getState(WAITING_CARD_REMOVAL), true),
            delay(2_000),
            result(SUCCESS, EFT_TRANSACTION_APPROVED)
        ));
        // Declined refund: same steps as the default refund, only the final result differs.
        refund.put(AMOUNT_DECLINE, sequence(
            status(WAITING_CARD, DeviceState.getState(WAITING_CARD), true),
            delay(INSERTING_CARD_DELAY),
            status(CARD_INSERTED, DeviceState.getState(CARD_INSERTED), true),
            status(APPLICATION_SELECTION, DeviceState.getState(APPLICATION_SELECTION), true),
            status(HOST_CONNECTING, DeviceState.getState(HOST_CONNECTING), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_SENDING_REQUEST, DeviceState.getState(HOST_SENDING_REQUEST), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_RECEIVING_RESPONSE, DeviceState.getState(HOST_RECEIVING_RESPONSE), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_DISCONNECTING, DeviceState.getState(HOST_DISCONNECTING), false),
            status(WAITING_CARD_REMOVAL, DeviceState.getState(WAITING_CARD_REMOVAL), true),
            delay(2_000),
            result(SUCCESS, EFT_TRANSACTION_DECLINED)
        ));
        // The sale cancel ends in a result step carrying USER_CANCELLED, but the refund cancel
        // ends in ExceptionSimulation.error(USER_CANCELLED) right after application selection, the
        // same step type simulate uses for an unsupported currency.
        refund.put(AMOUNT_USER_CANCEL, sequence(
            status(WAITING_CARD, DeviceState.getState(WAITING_CARD), true),
            delay(INSERTING_CARD_DELAY),
            status(CARD_INSERTED, DeviceState.getState(CARD_INSERTED), true),
            status(APPLICATION_SELECTION, DeviceState.getState(APPLICATION_SELECTION), true),
            ExceptionSimulation.error(USER_CANCELLED)
        ));
        refund = unmodifiableMap(refund);

        refundVoid = new HashMap<>();
        // Refund voids mirror sale voids step for step, including the 1500 decline key.
        refundVoid.put(null, sequence(
            status(HOST_CONNECTING, DeviceState.getState(HOST_CONNECTING), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_SENDING_REQUEST, DeviceState.getState(HOST_SENDING_REQUEST), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_RECEIVING_RESPONSE, DeviceState.getState(HOST_RECEIVING_RESPONSE), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_DISCONNECTING, DeviceState.getState(HOST_DISCONNECTING), false),
            result(SUCCESS, EFT_TRANSACTION_APPROVED)
        ));
        refundVoid.put(AMOUNT_VOID_DECLINE, sequence(
            status(HOST_CONNECTING, DeviceState.getState(HOST_CONNECTING), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_SENDING_REQUEST, DeviceState.getState(HOST_SENDING_REQUEST), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_RECEIVING_RESPONSE, DeviceState.getState(HOST_RECEIVING_RESPONSE), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_DISCONNECTING, DeviceState.getState(HOST_DISCONNECTING), false),
            result(SUCCESS, EFT_TRANSACTION_DECLINED)
        ));
        refundVoid = unmodifiableMap(refundVoid);

        // Start and end of day each hold only a default script, so the amount never changes their
        // outcome.
        Map<Integer, Simulation> sdMap = new HashMap<>();
        // A shorter script than the financial ones: HOST_RECEIVING_RESPONSE and two of the delays are
        // left out.
        Simulation startDayOk = sequence(
            status(HOST_CONNECTING, DeviceState.getState(HOST_CONNECTING), false),
            status(HOST_SENDING_REQUEST, DeviceState.getState(HOST_SENDING_REQUEST), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_DISCONNECTING, DeviceState.getState(HOST_DISCONNECTING), false),
            result(SUCCESS, EFT_TRANSACTION_NOT_PROCESSED)
        );
        sdMap.put(null, startDayOk);
        startDay = unmodifiableMap(sdMap);

        Map<Integer, Simulation> edMap = new HashMap<>();
        // Built from the same steps as startDayOk; both end in EFT_TRANSACTION_NOT_PROCESSED after
        // a single 1000 pause.
        Simulation endDayOk = sequence(
            status(HOST_CONNECTING, DeviceState.getState(HOST_CONNECTING), false),
            status(HOST_SENDING_REQUEST, DeviceState.getState(HOST_SENDING_REQUEST), false),
            delay(BUREAU_EXCHANGE_DELAY),
            status(HOST_DISCONNECTING, DeviceState.getState(HOST_DISCONNECTING), false),
            result(SUCCESS, EFT_TRANSACTION_NOT_PROCESSED)
        );
        edMap.put(null, endDayOk);
        endDay = unmodifiableMap(edMap);

        // List position is the operation index passed to simulate()
        List<Map<Integer, Simulation>> operations = new ArrayList<>();
        // The add order fixes the operation indexes: 0 financial initialization, 1 sale, 2 sale
        // void, 3 refund, 4 refund void, 5 start of day, 6 end of day; reordering these lines
        // changes what every caller's index selects.
        operations.add(financialInitialization);
        operations.add(sale);
        operations.add(saleVoid);
        operations.add(refund);
        operations.add(refundVoid);
        operations.add(startDay);
        operations.add(endDay);
        SCRIPTS = unmodifiableList(operations);
        
    }

    /**
     * Linear scan of CURRENCIES; equals is called on the array element, so a null currency returns
     * false instead of throwing.
     */
    private boolean isCurrencyAllowed(String currency) {
        boolean allow = false;
        for (int i = 0; i < CURRENCIES.length; i++) {
            if (CURRENCIES[i].equals(currency)) {
                allow = true;
                break;
            }
        }
        return allow;
    }
}
