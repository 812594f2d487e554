/*
 * Test helper that creates HeadstartService through a Robolectric controller and registers its
 * binder, so that bindService calls receive this instance. It also records each broadcast matching
 * the given actions in a list. Tests call service() for the instance and stopRequested to turn a
 * requested stop into a destroy. await idles the main looper until a recorded broadcast matches,
 * failing after 30 seconds.
 */
package com.braberix.headstart.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for tests: creates HeadstartService when an app binds it, destroys it when
 * it is stopped, and collects what the service broadcasts.
 */
public class ServiceHost {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lets tests iterate and clear the list while the receiver keeps appending,
     * without a ConcurrentModificationException.
     */
    public final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
    public final ServiceController<HeadstartService> controller = Robolectric.buildService(HeadstartService.class);

    public ServiceHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        ComponentName name = new ComponentName(app, HeadstartService.class);
        HeadstartService service = controller.create().get();
        // Registering the binder for this component makes a later bindService connect to this
        // created instance instead of a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, HeadstartService.class)));
    }

    public HeadstartService service() {
        return controller.get();
    }

    /** Android destroys a service that was asked to stop. */
    public boolean stopRequested() {
        Intent stopped = shadowOf(app).getNextStoppedService();
        if (stopped != null) {
            // The service is unbound before it is destroyed, as the platform does for a bound
            // service.
            controller.unbind().destroy();
        }
        return stopped != null;
    }

    /** Runs the main looper until a broadcast matches, as the background tasks post theirs. */
    public Intent await(String action, Predicate<Intent> match) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // The scan starts from the oldest recorded broadcast, so tests clear the list first
            // when an older match must not count.
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction()) && match.test(intent)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No " + action + " among " + broadcasts);
    }

    public Intent await(String action) throws InterruptedException {
        return await(action, intent -> true);
    }
}
