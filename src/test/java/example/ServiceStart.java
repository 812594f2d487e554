/*
 * Runs the payment service under Robolectric as an app would. ServiceHost is built with the four
 * broadcast actions the test waits on, and simulation mode is switched on in the default shared
 * preferences before the service is refreshed. A connection then binds, and the main looper is
 * idled so the bound service can be fetched. Connecting a device and running a sale are each
 * followed by await on the matching broadcast. Every collected broadcast and the stored last
 * transaction are then printed, and the service is unbound.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.braberix.headstart.android.HeadstartService;
import com.braberix.headstart.android.HeadstartServiceConnection;
import com.braberix.headstart.android.ServiceHost;
import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.FinancialTransactionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the payment service in its host, Robolectric, as an app does: binds it in simulator mode,
 * connects a simulated card reader, runs a sale of 12.50 GBP and prints what the service
 * broadcasts and stores:
 * mvn -q test -Dtest=ServiceStart
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStart {

    @Test
    public void run() throws Exception {
        ServiceHost host = new ServiceHost(HeadstartService.BROADCAST_CONNECTION_STATE_CHANGE,
                HeadstartService.BROADCAST_TRANSACTION_STATE_CHANGE, HeadstartService.BROADCAST_FINANCIAL_TRANSACTION_FINISHED,
                HeadstartService.BROADCAST_ERROR);
        // commit writes synchronously, so the value is already stored when refresh is called on
        // the next line.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(HeadstartService.PREFERENCE_SIMULATION_MODE, true).commit();
        host.service().refresh();
        HeadstartServiceConnection connection = new HeadstartServiceConnection(host.app, true,
                () -> System.out.println("bound to the service"));
        // Idling the main looper runs the tasks queued there, including the bind and its callback,
        // before getService is read.
        shadowOf(Looper.getMainLooper()).idle();
        HeadstartService service = connection.getService();

        // await blocks until the named broadcast has arrived, so the sale starts only after the
        // connection state change has been seen.
        service.connectToDevice(new DeviceDescriptor("BT", "btspp://device1"), "EFT", null);
        host.await(HeadstartService.BROADCAST_CONNECTION_STATE_CHANGE);
        // The amount 1250 is the 12.50 of the class comment, counted in hundredths.
        service.startSaleTransaction(1250, "0826", true);
        host.await(HeadstartService.BROADCAST_FINANCIAL_TRANSACTION_FINISHED);

        for (Intent intent : host.broadcasts) {
            // Only the text after the action's last dot is printed, so an action such as x.y.Z
            // prints as Z.
            System.out.println("broadcast " + intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                    + " " + describe(intent.getExtras()));
        }
        FinancialTransactionResult stored = service.getLastTransaction();
        System.out.println("stored: " + stored.transactionType + " of " + stored.authorizedAmount + " "
                + stored.currency + ", " + stored.financialStatus + ", transaction " + stored.transactionId);
        // stopRequested is read after unbinding with true, to show whether the host was asked to
        // stop the service.
        connection.doUnbindService(true);
        System.out.println("stop requested: " + host.stopRequested());
    }

    /**
     * Renders a bundle as "key=value " pairs, with each key cut to the part after its last dot.
     * The three parcel wrappers are unwrapped to one short field each: a device state to its
     * result, a transaction result to its financial status, a descriptor to its name. Any other
     * value goes through StringBuilder.append(Object), so a null prints as "null".
     */
    private static String describe(Bundle extras) {
        StringBuilder text = new StringBuilder();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof com.braberix.headstart.android.ParcelDeviceState) {
                value = ((com.braberix.headstart.android.ParcelDeviceState) value).getResult();
            } else if (value instanceof com.braberix.headstart.android.ParcelFinancialTransactionResult) {
                value = ((com.braberix.headstart.android.ParcelFinancialTransactionResult) value).getResult().financialStatus;
            } else if (value instanceof com.braberix.headstart.android.ParcelDeviceDescriptor) {
                value = ((com.braberix.headstart.android.ParcelDeviceDescriptor) value).getResult().getName();
            }
            // Each pair ends with a space, so a non-empty result carries one trailing space and an
            // empty bundle gives "".
            text.append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(value).append(' ');
        }
        return text.toString();
    }
}
