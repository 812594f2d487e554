/*
 * Shows a connecting screen that holds a dim-screen wake lock and closes itself once the service
 * reports the device connected or disconnected, or broadcasts an error. It also binds to the
 * service, and if the state is already CONNECTED when binding completes, the screen closes
 * immediately. Cancel asks the bound service to abort only an ongoing connection attempt before
 * finishing. onDestroy releases the wake lock, unregisters the receiver and unbinds, undoing what
 * onCreate set up.
 */
package com.braberix.headstart.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.braberix.headstart.R;
import com.braberix.headstart.android.HeadstartServiceConnection;
import com.braberix.headstart.android.ParcelDeviceDescriptor;
import com.braberix.headstart.api.DeviceConnectionState;
import com.braberix.headstart.api.DeviceDescriptor;

/**
 * Activity to show connection process.
 */
public class ConnectionProgressActivity extends Activity {

  TextView mMessageView;
  AlertDialog mErrorDialog;
  HeadstartServiceConnection mConnection;
  DeviceDescriptor mDeviceDescriptor;
  /**
   * Acquired at the end of onCreate and released in onDestroy, keeping the screen dimly lit while
   * the connection runs.
   */
  private PowerManager.WakeLock mWakeLock;
  /**
   * Closes the progress screen when the service reports a connected or disconnected state, or any
   * error.
   */
  private BroadcastReceiver mBtServiceReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {

      if ("com.braberix.headstart.hal.CONNECTION_STATE_CHANGED".equals(intent.getAction())) {
        // A missing extra defaults to 0; any status other than CONNECTED or DISCONNECTED leaves
        // the screen open.
        int status = intent.getIntExtra("com.braberix.headstart.hal.extra_ped_state", 0);
        if (DeviceConnectionState.CONNECTED == status) {
          finish();
        }
        if (DeviceConnectionState.DISCONNECTED == status) {
          finish();
        }
      } else if ("com.braberix.headstart.hal.ERROR".equals(intent.getAction())) {
        finish();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The device extra is optional; without it mDeviceDescriptor stays null.
    ParcelDeviceDescriptor parcel = (ParcelDeviceDescriptor) getIntent().getParcelableExtra("com.braberix.headstart.hal.extra_remote_device");
    if (parcel != null) {
      mDeviceDescriptor = parcel.getResult();
    }
    // Registered in onCreate and unregistered only in onDestroy, so state and error broadcasts are
    // handled for the whole life of the screen, including while it is paused.
    registerBroadcastReceivers();
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.progress_dialog);

    TextView alertTitle = ((TextView) findViewById(R.id.alertTitle));
    alertTitle.setText(R.string.connect_ped_title);

    mMessageView = ((TextView) findViewById(R.id.message));
    mMessageView.setText(getString(R.string.connecting));

    ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.icon);

    Button cancelButton = ((Button) findViewById(R.id.cancelButton));
    cancelButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        cancelCurrentOperation();

      }
    });

    // After binding, CONNECTED means the connection finished before this screen was listening, so
    // the activity closes at once instead of waiting for a broadcast.
    mConnection = new HeadstartServiceConnection(this, false, new HeadstartServiceConnection.BindListener() {

      @Override
      public void onBindCompleted() {
        if (mConnection.getService().getCurrentConnectionState() == DeviceConnectionState.CONNECTED) {
          finish();
        }
      }
    });

    PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
    mWakeLock = mgr.newWakeLock(
      PowerManager.SCREEN_DIM_WAKE_LOCK |
              PowerManager.ON_AFTER_RELEASE,
      "com.braberix.headstart.hal");
    // ON_AFTER_RELEASE keeps the screen lit a little longer after release instead of letting it
    // turn off at once.
    mWakeLock.acquire();

  }

  private void registerBroadcastReceivers() {
    IntentFilter btServiceFilter = new IntentFilter();
    btServiceFilter.addAction("com.braberix.headstart.hal.CONNECTION_STATE_CHANGED");
    btServiceFilter.addAction("com.braberix.headstart.hal.ERROR");
    registerReceiver(mBtServiceReceiver, btServiceFilter);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Checked so a lock that is no longer held is not released again, which would throw.
    if (mWakeLock.isHeld()) {
      mWakeLock.release();
    }
    unregisterReceiver(mBtServiceReceiver);
    if (mConnection != null) mConnection.doUnbindService(false);

  }

  /**
   * Only a CONNECTING state is cancelled in the service; in any other state, or when not yet bound, the
   * screen just closes.
   */
  protected void cancelCurrentOperation() {
    // getService is reached only after isBinded confirms the binding; when not yet bound the
    // screen simply closes without asking the service to cancel.
    if (mConnection.isBinded()) {
      if (mConnection.getService().getCurrentConnectionState() == DeviceConnectionState.CONNECTING) {
        mConnection.getService().cancelConnectionProccess();
      }
    }
    finish();
  }

}
