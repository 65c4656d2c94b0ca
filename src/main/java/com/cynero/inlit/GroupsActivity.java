/*
 * Shows saved bulb groups in a grid hosted inside a parent activity and lets the user create or
 * pick one. Groups live in the static MainActivity.Group_LMList, which this screen adopts as its
 * adapter list so entries outlive the activity. The add button starts GroupNewActivity with
 * request code 0, and a returned SELECTLIST becomes a new grid entry with a count title and
 * timestamp. Picking an entry sets the parent's result to RESULT_OK with that entry's hwid list
 * and finishes; every result call goes through getParent(), so this activity must run as a child.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;

import com.cynero.inlitBT4.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GroupsActivity extends Activity {
	private static final String TAG = "GroupsActivity";

	private GridView mGVGrid;
	private SimpleAdapter mSAGrid;
	private List<Map<String, Object>> m_LMList = null;

	private AdapterView.OnItemClickListener mOnItemClicklistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Map<String, Object> data = m_LMList.get(position);

			Intent _intent = getIntent();
			// Unchecked cast; each entry stores an ArrayList of hwid strings under SELECTLIST, put
			// there by onActivityResult.
			_intent.putStringArrayListExtra("SELECTLIST", (ArrayList<String>)(data.get("SELECTLIST")));
			// The result goes on the parent activity, matching onCreate, which set the parent's
			// default to RESULT_CANCELED.
			GroupsActivity.this.getParent().setResult(RESULT_OK, _intent);
			GroupsActivity.this.finish();
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_menu:
				// Menu delegates to the parent's Back handling rather than finishing this child.
				GroupsActivity.this.getParent().onBackPressed();
				break;
			case R.id.ib_bulb_add:
				Intent intent = new Intent(GroupsActivity.this, GroupNewActivity.class);
				startActivityForResult(intent, 0);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate >>>>>");

		setContentView(R.layout.activity_groups);
		getParent().setResult(RESULT_CANCELED);

		ImageButton IBTmp = (ImageButton) findViewById(R.id.ib_menu);
		IBTmp.setOnClickListener(mOnClickListener);
		IBTmp = (ImageButton) findViewById(R.id.ib_bulb_add);
		if (null != IBTmp) {
			IBTmp.setOnClickListener(mOnClickListener);
		}

		// When MainActivity already holds a group list it replaces this fresh one, so the adapter
		// and the static field share one list object and later instances see every group added
		// here.
		m_LMList = new ArrayList<Map<String, Object>>();
		if(MainActivity.Group_LMList != null)
			m_LMList = MainActivity.Group_LMList;
		mSAGrid = new SimpleAdapter(GroupsActivity.this, m_LMList, R.layout.bulb_list_item, new String[] { "BRIGHT", "TITLE", "DESCRIP" }, new int[] { R.id.tv1, R.id.tv2, R.id.tv3 });
		mGVGrid = (GridView) findViewById(R.id.gv_bulbs);
		mGVGrid.setAdapter(mSAGrid);
		mGVGrid.setOnItemClickListener(mOnItemClicklistener);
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

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0, the one used to launch GroupNewActivity, is handled.
		if ((RESULT_OK == resultCode) && (0 == requestCode)) {
			Log.e(TAG,"收到数据返回");
			// A missing extra means nothing was ticked, so no group is added.
			if (null != data.getStringArrayListExtra("SELECTLIST")) {
				Log.d(TAG, data.getStringArrayListExtra("SELECTLIST") +"================");
				// "HH" is the 24-hour clock, so 14:05 on 3 March shows as "03-03 14:05".
				SimpleDateFormat sDateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
				Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
				String dateStr = sDateFormat.format(curDate);

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("BRIGHT", "0");
				map.put("TITLE", "组");
				// This put replaces the TITLE set just above, so the grid title is the count text,
				// built from the number of hwids returned.
				map.put("TITLE", String.format("一共有%d个灯泡", data.getStringArrayListExtra("SELECTLIST").size()));
				map.put("SELECTLIST", data.getStringArrayListExtra("SELECTLIST"));
				map.put("DESCRIP", dateStr);
				m_LMList.add(map);
				// Reassigning covers the first group, when the static field was still null and
				// m_LMList was the fresh list made in onCreate.
				MainActivity.Group_LMList = m_LMList;
				mSAGrid.notifyDataSetChanged();
			}
		}
	}
}
