/*
 * Asks the user to confirm turning Bluetooth on, or off when EXTRA_TURN_OFF is true, then
 * broadcasts whether Bluetooth ended up on. Tapping yes only asks the adapter for the change. The
 * state receiver shows a non-cancelable progress dialog during the transition, then records the
 * final state and finishes once the adapter reaches on or off. onDestroy unregisters the receiver
 * and sends the result, so an outcome is reported on every exit path.
 */
package com.braberix.headstart.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.braberix.headstart.R;
import com.braberix.headstart.android.HeadstartService;

/**
 * This activity helps to replace default android activity to get confirmation to
 * manage bluetooth.
 */
public class BluetoothDialogActivity extends Activity {

  /**
   * Bluetooth state indication.<br> Off if device bluetooth turned off or on otherwise.
   */
  public static final String EXTRA_BLUETOOTH_STATE = "com.braberix.headstart.hal.bt.state";
  /**
   * init this parameter to turn of bluetooth.
   */
  public static final String EXTRA_TURN_OFF = "com.braberix.headstart.hal.bt.turnoff";
  /**
   * Intermediate states show a progress dialog, while the final on and off states record mState
   * and finish, which triggers the result broadcast in onDestroy.
   */
  private BroadcastReceiver mBtStateListener = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing extra yields -1, which falls to the default branch and is ignored.
      int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
      switch (state) {
        case BluetoothAdapter.STATE_TURNING_ON:
          mEnablingBtDialog = ProgressDialog.show(
            context,
            getString(R.string.bt_enable_dialog_title),
            getString(R.string.turning_on_bt));
          // Non-cancelable so the user cannot back out while the adapter is mid-transition.
          mEnablingBtDialog.setCancelable(false);
          break;
        case BluetoothAdapter.STATE_ON:
        case BluetoothAdapter.STATE_OFF:
          if (mEnablingBtDialog != null) {
            mEnablingBtDialog.dismiss();
            mEnablingBtDialog = null;
          }
          // The final state is stored whichever way it went, so reaching off after an enable
          // request makes onDestroy report cancel.
          mState = state;
          finish();
          break;
        case BluetoothAdapter.STATE_TURNING_OFF:
          mEnablingBtDialog = ProgressDialog.show(
            context,
            getString(R.string.bt_enable_dialog_title),
            getString(R.string.turning_off_bt));
          mEnablingBtDialog.setCancelable(false);
          break;
        default:
          break;
      }
    }
  };
  TextView messageView;
  Button positiveButton;
  BluetoothAdapter mBluetoothAdapter;
  /**
   * Last known adapter state; only STATE_ON produces an OK result when the activity is destroyed.
   */
  int mState;
  ProgressDialog mEnablingBtDialog;
  boolean isTurnOff;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.alert_dialog);
    TextView alertTitle = ((TextView) findViewById(R.id.alertTitle));
    alertTitle.setText(R.string.bt_enable_dialog_title);
    isTurnOff = getIntent().getBooleanExtra(EXTRA_TURN_OFF, false);
    messageView = ((TextView) findViewById(R.id.message));
    if (isTurnOff) {
      messageView.setText(R.string.bt_disable_dialog_text);
    } else {
      messageView.setText(R.string.bt_enable_dialog_text);
    }
    positiveButton = ((Button) findViewById(R.id.button1));
    positiveButton.setText(R.string.yes);
    positiveButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // A false return means the request was refused at once; the message and button text change
        // and the same listener lets the user retry. On success nothing closes here, since the
        // state receiver finishes the activity later.
        if ((!isTurnOff && !mBluetoothAdapter.enable()) || (isTurnOff && !mBluetoothAdapter.disable())) {
          messageView.setText(R.string.bt_operation_error_text);
          positiveButton.setText(R.string.try_again);
        }

      }
    });

    Button negativeButton = (Button) findViewById(R.id.button2);
    negativeButton.setText(R.string.no);
    negativeButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });

    // Registered before the null-adapter check so that onDestroy, which always unregisters, finds
    // the receiver registered even on that early exit.
    registerReceiver(mBtStateListener, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (mBluetoothAdapter == null) {
      // With no adapter mState keeps its default of 0, which is not STATE_ON, so the broadcast
      // result is cancel.
      finish();
      return;
    }
    mState = mBluetoothAdapter.getState();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterReceiver(mBtStateListener);
    // The result is broadcast on every exit, including "No" and back: OK only when Bluetooth ended
    // up on, cancel otherwise.
    Intent intent = new Intent("com.braberix.headstart.hal.bt.back");
    intent.putExtra("com.braberix.headstart.hal.extra_back_status",
      (BluetoothAdapter.STATE_ON == mState) ? HeadstartService.BACK_RESULT_OK : HeadstartService.BACK_RESULT_CANCEL);
    sendBroadcast(intent);

  }
}
