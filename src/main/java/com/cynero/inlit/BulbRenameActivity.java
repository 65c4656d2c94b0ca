/*
 * Collects a new bulb name in et_newname and hands it back to the caller through the activity
 * result, together with the list position the activity was started with.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.cynero.inlitBT4.R;

/**
 * Asks for a bulb's new name. OK returns it as EXTRA_ITEM_NAME with the EXTRA_ITEM_POSITION it was
 * started with.
 */
public class BulbRenameActivity extends Activity {
	private EditText m_ETName;

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_ok:
				// The position falls back to -1 when the starting intent had none. The name is
				// sent exactly as typed, including empty text.
				setResult(RESULT_OK, new Intent()
						.putExtra("EXTRA_ITEM_NAME", m_ETName.getText().toString())
						.putExtra("EXTRA_ITEM_POSITION", getIntent().getIntExtra("EXTRA_ITEM_POSITION", -1)));
				finish();
				break;
			case R.id.ib_cancel:
				setResult(RESULT_CANCELED);
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rename);
		// Set first, so that Back or any exit other than ib_ok reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		m_ETName = (EditText) findViewById(R.id.et_newname);
		((ImageButton) findViewById(R.id.ib_ok)).setOnClickListener(mOnClickListener);
		((ImageButton) findViewById(R.id.ib_cancel)).setOnClickListener(mOnClickListener);
	}
}
