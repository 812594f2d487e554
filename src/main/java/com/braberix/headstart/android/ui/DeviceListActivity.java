package com.braberix.headstart.android.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.braberix.headstart.R;
import com.braberix.headstart.android.HeadstartServiceConnection;
import com.braberix.headstart.android.ParcelDeviceDescriptor;
import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.util.logging.ApplicationLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

import java.util.Vector;

/**
 * This is the choose bluetooth device activity.
 */
public class DeviceListActivity extends Activity {

  /**
   * If a return intent has extra parameter with this key, a value contains the parcelable DeviceDescriptor object.<br>
   * Example:<br> {@code
   * intent.getParcelableExtra(DeviceListActivity.EXTRA_DEVICE);
   * } from within {@code onActivityResult(int, int, Intent)}
   */
  public static String EXTRA_DEVICE = "extra_device";
  /**
   * Device rows are "name\naddress"; the click handler relies on that format.
   */
  private static final String TAG = DeviceListActivity.class.getSimpleName();
  private static Logger logger = ApplicationLogger.getLogger(TAG);
  boolean mRegistered;
  BluetoothAdapter mBtAdapter;
  ListView mPairedListView;
  /**
   * Member fields
   */
  private ArrayAdapter<String> mPairedDevicesArrayAdapter;
  private ArrayAdapter<String> mNewDevicesArrayAdapter;
  HeadstartServiceConnection mConnection;
  /**
   * The on-click listener for all devices in the ListViews
   */
  private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
    // Rebuilds a descriptor from the row text. The address is taken as the last 17 characters,
    // e.g. "AA:BB:CC:DD:EE:FF". The name is empty when the row has no newline or starts with one.
    // Placeholder rows such as "none paired" would also be parsed this way.
    public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
      // Cancel discovery
      mConnection.getService().stopDiscoverDevices();

      // Get the device MAC address, which is the last 17 chars in the View
      String info = ((TextView) v).getText().toString();
      int index = info.indexOf('\n');
      String name = "";
      if (index > 0) {
        name = info.substring(0, index);
      }
      // Throws StringIndexOutOfBoundsException for text shorter than 17 characters.
      String address = info.substring(info.length() - 17);

      DeviceDescriptor descriptor = new DeviceDescriptor("BT", name);
      descriptor.setAttribute("Address", address);

      // Create the result Intent and include the device parcelable info
      Intent intent = new Intent();
      intent.putExtra(EXTRA_DEVICE, new ParcelDeviceDescriptor(descriptor));

      // Set result and finish this Activity
      setResult(Activity.RESULT_OK, intent);
      finish();
    }
  };
  /**
   * The BroadcastReceiver that listens for discovered devices and changes the title when discovery is finished
   */
  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ("com.braberix.headstart.hal.CONNECTION_DEVICE_FOUND".equals(intent.getAction())) {

        // Assumes every found-device broadcast carries the descriptor extra; dd being null would
        // throw here.
        ParcelDeviceDescriptor dd = (ParcelDeviceDescriptor) intent.getParcelableExtra("com.braberix.headstart.hal.extra_remote_device");
        onDeviceFound(dd.getResult());

      } else if ("com.braberix.headstart.hal.CONNECTION_DISCOVERY_FINISHED".equals(intent.getAction())) {
        // The discovered list is not used by onDiscoveryCompleted, so an empty vector is enough.
        onDiscoveryCompleted(new Vector());
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must precede setContentView, or the window feature request fails.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

    setContentView(R.layout.device_list);

    // Set result CANCELED in case the user backs out
    setResult(Activity.RESULT_CANCELED);

    mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    // Initialize the button to perform device discovery
    Button scanButton = (Button) findViewById(R.id.button_scan);
    scanButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        doDiscovery();
        v.setVisibility(View.GONE);
      }
    });

    // The first discovery after binding uses false; the scan button later uses true. What the flag
    // selects is decided by the service.
    mConnection = new HeadstartServiceConnection(this, false, new HeadstartServiceConnection.BindListener() {
      @Override
      public void onBindCompleted() {
        try {
          mConnection.getService().discoverDevices(false);
        } catch (HeadstartOperationException e) {
          logger.log(Level.WARNING, "Error on device discovering", e);
        }
      }
    });

    // Initialize array adapters. One for already paired devices and
    // one for newly discovered devices
    mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
    mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

    // Find and set up the ListView for paired devices
    mPairedListView = (ListView) findViewById(R.id.paired_devices);
    mPairedListView.setAdapter(mPairedDevicesArrayAdapter);
    mPairedListView.setOnItemClickListener(mDeviceClickListener);

    // Find and set up the ListView for newly discovered devices
    ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
    newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
    newDevicesListView.setOnItemClickListener(mDeviceClickListener);

  }

  @Override
  protected void onResume() {
    super.onResume();
    // Receivers are active only between onResume and onPause; mRegistered keeps unregister from
    // running without a matching register.
    registerBroadcastReceivers();
    mRegistered = true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (mRegistered) {
      mRegistered = false;
      unregisterReceiver(mReceiver);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Make sure we're not doing discovery anymore
    if (mConnection != null) {
      // Assumes the service is bound by destroy time; getService() before binding is not guarded
      // here.
      mConnection.getService().stopDiscoverDevices();
      mConnection.doUnbindService(false);
    }

  }

  /**
   * Start device discovery through the service
   */
  private void doDiscovery() {
    logger.log(Level.FINE, "doDiscovery()");

    // Scanning needs an adapter that exists and is enabled, plus a bound service; otherwise the
    // click does nothing, though the scan button has already been hidden.
    if ((null != mBtAdapter) && mBtAdapter.isEnabled() && mConnection.isBinded()) {
      // Indicate scanning in the title
      setProgressBarIndeterminateVisibility(true);
      setTitle(R.string.scanning);

      // Turn on sub-title for new devices
      findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

      // Request discovery from the service
      mNewDevicesArrayAdapter.clear();
      try {
        mConnection.getService().discoverDevices(true);
      } catch (HeadstartOperationException e) {
        logger.log(Level.WARNING, "Error on device discovering", e);
      }
    }
  }

  public void onDeviceFound(DeviceDescriptor deviceDescriptor) {

    // Sorts by bond state; a missing "State" attribute counts as not bonded and goes to the
    // new-devices list.
    if (!Integer.toString(BluetoothDevice.BOND_BONDED).equals(deviceDescriptor.getAttribute("State"))) {
      mNewDevicesArrayAdapter.add(deviceDescriptor.getName() + "\n" + deviceDescriptor.getAttribute("Address"));
    } else {
      mPairedDevicesArrayAdapter.add(deviceDescriptor.getName() + "\n" + deviceDescriptor.getAttribute("Address"));
    }
  }

  public void onDiscoveryCompleted(Vector deviceDescriptors) {

    setProgressBarIndeterminateVisibility(false);
    setTitle(R.string.select_device);
    // Shows a placeholder row when no paired device was reported and makes the list look disabled.
    if (mPairedDevicesArrayAdapter.isEmpty()) {
      String noDevices = getResources().getText(R.string.none_paired).toString();
      mPairedDevicesArrayAdapter.add(noDevices);
      mPairedListView.setClickable(false);
      mPairedListView.setDuplicateParentStateEnabled(true);
    } else {
      // Turn on sub-title for paired devices
      findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
    }
  }

  private void registerBroadcastReceivers() {
    IntentFilter btServiceFilter = new IntentFilter();
    btServiceFilter.addAction("com.braberix.headstart.hal.CONNECTION_DEVICE_FOUND");
    btServiceFilter.addAction("com.braberix.headstart.hal.CONNECTION_DISCOVERY_FINISHED");
    registerReceiver(mReceiver, btServiceFilter);
  }
}
