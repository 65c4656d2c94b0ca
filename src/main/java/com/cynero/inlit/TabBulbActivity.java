package com.cynero.inlit;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.cynero.inlitBT4.R;

/**
 * Holds BulbsActivity and GroupsActivity as tabs. The children set this activity's result through
 * getParent(), and MainActivity reads SELECTLIST from it.
 */
public class TabBulbActivity extends TabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabbulb);

		String[] titles = getResources().getStringArray(R.array.config_tab_text_array);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("bulbs").setIndicator(titles[0])
				.setContent(new Intent(this, BulbsActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("groups").setIndicator(titles[1])
				.setContent(new Intent(this, GroupsActivity.class)));
	}
}
