/*
 * Shows a devices screen that reports back to its caller: closing returns RESULT_CANCELED, while
 * confirming asks BulbIntentService to write data by nesting an ACTION_WRITE_DATA intent, with
 * SSID and password extras, inside the service intent. Confirm does not finish the screen; it
 * stays open until a local ACTION_UPDATE_DEVS broadcast arrives, whose intent becomes the
 * RESULT_OK data. The receiver is registered in onCreate and unregistered in onDestroy, so it
 * lives exactly as long as the activity.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.cynero.inlitBT4.R;

public class DevsActivity extends Activity {

	private static final String TAG = "DevicesActivity";

	private ImageButton mibClose;
	private Button mBtnConfirm;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked for null first because the next branch calls equals on it;
			// actions other than ACTION_UPDATE_DEVS are ignored.
			if (null == intent.getAction()) {
				Log.w(TAG, "intent has no action, return now!");
			} else if (intent.getAction().equals("ACTION_UPDATE_DEVS")) {
				// The broadcast intent itself is returned, so the caller gets whatever extras the
				// sender attached.
				DevsActivity.this.setResult(RESULT_OK, intent);
				DevsActivity.this.finish();
			}
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "onClick >>>>>");
			switch (v.getId()) {
			case R.id.ib_close:
				DevsActivity.this.setResult(RESULT_CANCELED);
				DevsActivity.this.finish();
				break;
			case R.id.b_confirm:
				Intent WIFIIntent = new Intent();
				WIFIIntent.setAction("ACTION_WRITE_DATA");
				WIFIIntent.putExtra("EXTRA_ROUTER_SSID", "example_router");
				WIFIIntent.putExtra("EXTRA_ROUTER_PSWD", "ROUTER_PASSWORD_PLACEHOLDER");
				// The write request is not sent as its own intent; it rides as a nested extra
				// under EXTRA_ORIGIN_INTENT in the intent that starts the service.
				Intent ServiceIntent = new Intent(DevsActivity.this, BulbIntentService.class);
				ServiceIntent.putExtra("EXTRA_ORIGIN_INTENT", WIFIIntent);
				startService(ServiceIntent);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devs);
		Log.w(TAG, "onCreate >>>");
		// Cancelled is the default result, so leaving by Back or any path other than the update
		// broadcast reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		mibClose = (ImageButton) findViewById(R.id.ib_close);
		mibClose.setOnClickListener(mOnClickListener);
		mBtnConfirm = (Button) findViewById(R.id.b_confirm);
		mBtnConfirm.setOnClickListener(mOnClickListener);

		// register receiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_UPDATE_DEVS");
		// Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
		// reach it.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
	}

}
