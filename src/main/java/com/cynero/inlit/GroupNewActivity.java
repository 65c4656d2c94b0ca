/*
 * Lets the user tick bulbs from the stored list and returns the ticked hardware IDs to the caller.
 * onCreate loads every bulb from BulbDBManager into a list of maps bound to a SimpleAdapter, one
 * map per row holding hwid, title, brightness text and the tick icon. Tapping a row flips the icon
 * in its map, adds or removes the row's hwid in selectLightList and refreshes the adapter. OK
 * returns that list under SELECTLIST; Cancel or Back returns RESULT_CANCELED.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cynero.inlitBT4.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupNewActivity extends Activity {
	private static final String TAG = "GroupNewActivity";

	private List<Bulb> m_LBList = null;
	/**
	 * Row data in the order queryAll returns; list positions index straight into it.
	 */
	private List<Map<String, Object>> m_LMList = null;
	private SimpleAdapter m_SAList = null;
	private ListView m_LVList = null;
	/**
	 * hwid strings of ticked rows in tap order; remove deletes the first equal string.
	 */
	private ArrayList<String> selectLightList = null;
	private AdapterView.OnItemClickListener mOnItemClicklistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Map<String, Object> MMap = m_LMList.get(position);
			// The icon resource in the map doubles as the row's selected state; equals compares
			// the boxed Integer stored there with the autoboxed resource ID.
			if (MMap.get("iv1").equals(R.drawable.music_list_unsel)) {
				MMap.put("iv1", R.drawable.music_list_sel);
				// The hwid is read from the row's tv1 view rather than the map, which gives the
				// same text because tv1 is bound to the hwid key.
				selectLightList.add(((TextView) view.findViewById(R.id.tv1)).getText().toString());
			} else {
				MMap.put("iv1", R.drawable.music_list_unsel);
				selectLightList.remove(((TextView) view.findViewById(R.id.tv1)).getText().toString());
			}
			Log.e(TAG, ((TextView) view.findViewById(R.id.tv1)).getText().toString() + selectLightList);
			m_SAList.notifyDataSetChanged();
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_groupdev_cancel:
				GroupNewActivity.this.setResult(RESULT_CANCELED);
				GroupNewActivity.this.finish();
				break;
			case R.id.ib_groupdev_ok:
				// The caller's own launch intent is reused to carry the result.
				Intent _intent = getIntent();
				// With nothing ticked no SELECTLIST extra is added yet RESULT_OK is still sent;
				// GroupsActivity then finds the extra null and adds no group.
				if (selectLightList.size() != 0) {
					_intent.putStringArrayListExtra("SELECTLIST", selectLightList);
				}
				setResult(RESULT_OK, _intent);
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
		setContentView(R.layout.activity_new_group);
		// Cancelled is the default until OK sets RESULT_OK.
		setResult(RESULT_CANCELED);

		ImageButton IBTmp = (ImageButton) findViewById(R.id.ib_groupdev_cancel);
		if (null != IBTmp) {
			IBTmp.setOnClickListener(mOnClickListener);
		}
		IBTmp = (ImageButton) findViewById(R.id.ib_groupdev_ok);
		if (null != IBTmp) {
			IBTmp.setOnClickListener(mOnClickListener);
		}
		selectLightList = new ArrayList<String>();
		m_LMList = new ArrayList<Map<String, Object>>();
		// Keys and view IDs pair by position: hwid to tv1, title to tv2, BRIGHT to tv3, and iv1 to
		// the image view, which takes a drawable resource ID.
		m_SAList = new SimpleAdapter(GroupNewActivity.this, m_LMList, R.layout.check_list_item, new String[] { "hwid", "title", "BRIGHT", "iv1" }, new int[] { R.id.tv1, R.id.tv2, R.id.tv3, R.id.iv1 });
		m_LVList = (ListView) findViewById(R.id.lv_groupdev_list);
		m_LVList.setAdapter(m_SAList);
		m_LVList.setOnItemClickListener(mOnItemClicklistener);
		m_LMList.clear();

		// The bulb store stays open: the bulb tab opened it and closes it in its onDestroy.
		BulbDBManager.openBulbs(this);
		m_LBList = BulbDBManager.queryAll();
		Iterator<Bulb> IIter = m_LBList.iterator();
		while (IIter.hasNext()) {
			Map<String, Object> MMap = new HashMap<String, Object>();
			Bulb BBulb = IIter.next();
			MMap.put("iv1", R.drawable.music_list_unsel);
			MMap.put("hwid", BBulb.mHWID);
			MMap.put("title", BBulb.mTitle);
			// Channel 0 brightness as text; %% is a literal percent sign, so 80 shows as "80%".
			MMap.put("BRIGHT", String.format("%d%%", BBulb.getBright(0)));
			m_LMList.add(MMap);
		}
		Log.d(TAG, "m_LMList.toString():" + m_LMList.toString());
		// The adapter was built before the rows were added, so it must be told the list changed.
		m_SAList.notifyDataSetChanged();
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
}
