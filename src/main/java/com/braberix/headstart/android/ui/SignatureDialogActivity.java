/*
 * Shows the merchant receipt text as HTML and asks the user to accept or decline the signature,
 * forwarding the choice to the bound service and closing. When a timeout of 5 to 65535 seconds is
 * passed, a delayed task declines automatically. onDestroy removes that task and unbinds.
 */
package com.braberix.headstart.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.braberix.headstart.R;
import com.braberix.headstart.android.HeadstartServiceConnection;

/**
 * This activity automate prompt for signing on PED. It uses
 * EXTRA_SIGNATURE_TIMEOUT_SECONDS for auto-click "Decline" button in case of user didn't respond in
 * appropriate time. Also, EXTRA_MERCHANT_RECEIPT_TEXT provides receipt text to user.
 */
public class SignatureDialogActivity extends Activity {

  /**
   * Created at the end of onCreate; the click handlers read it only when tapped, by which time it
   * is set.
   */
  private HeadstartServiceConnection mConnection;
  private final Handler mHandler = new Handler();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.signature_dialog);
    Intent intent = getIntent();

    TextView title = ((TextView) findViewById(R.id.message));
    int seconds = 0;
    try {
      // A missing extra gives null, and parseInt of null or non-numeric text throws
      // NumberFormatException, leaving seconds at 0 so no timer is set.
      seconds = Integer.parseInt(intent
        .getStringExtra("com.braberix.headstart.hal.EXTRA_SIGNATURE_TIMEOUT_SECONDS"));
    } catch (NumberFormatException e) {
    }
    // Check for valid timeout
    if (seconds >= 5 && seconds <= 65535) {
      // For example, 30 seconds gives 30000 ms; the 65535 upper bound keeps the product well
      // inside int range.
      int timeOutMillis = seconds * 1000;
      // Removed in onDestroy, so the timer only acts while the dialog is open.
      mHandler.postDelayed(new Runnable() {

        @Override
        public void run() {
          mConnection.getService().signatureDecline();
          finish();
        }
      }, timeOutMillis);

    }
    String receiptText = intent.getStringExtra("com.braberix.headstart.hal.EXTRA_MERCHANT_RECEIPT_TEXT");
    if (receiptText != null) title.setText(Html.fromHtml(receiptText));

    Button positiveButton = ((Button) findViewById(R.id.button1));

    positiveButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mConnection.getService().signatureAccept();
        finish();

      }
    });

    Button negativeButton = ((Button) findViewById(R.id.button2));

    negativeButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mConnection.getService().signatureDecline();
        finish();
      }
    });
    mConnection = new HeadstartServiceConnection(this, false);

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Passing null removes every pending callback, so the auto-decline cannot fire after the user
    // has already answered.
    mHandler.removeCallbacksAndMessages(null);
    if (mConnection != null) {
      mConnection.doUnbindService(false);
    }

  }
}
