/*
 * Shows the feature menu and passes the Bulb parcel between screens. Each row starts its screen
 * with the current Bulb under "PARCEL" and request code 0. A RESULT_OK reply carrying "PARCEL"
 * replaces the held Bulb. On Back the latest Bulb goes to the caller, or RESULT_CANCELED is
 * returned if none was ever received.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.cynero.inlitBT4.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuActivity extends Activity
{
	private static final String TAG = "MenuActivity";

	private Bulb m_BBulb;

	private ListView mLVList;
	private SimpleAdapter mSAList;
	
	private List<Map<String, Object>> getData()
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		String[] tv1 = getResources().getStringArray(R.array.menu_item_text_array);
		String[] tv2 = getResources().getStringArray(R.array.menu_item_info_array);
		// This icon array, both string arrays and the listener's class array are read by the same
		// position, so the string resources must not hold more than six entries.
		int[] iv1 = new int[]{R.drawable.color, R.drawable.color, R.drawable.timer, R.drawable.music, R.drawable.ic_microphone, R.drawable.scenes};
		
		for(int iter = 0; iter < tv1.length; ++iter)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("tv1", tv1[iter]);
			map.put("tv2", tv2[iter]);
			map.put("tv3", null);
			map.put("iv1", iv1[iter]);
			list.add(map);
		}

		return(list);
	}
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		// Order must match the menu rows: position 0 opens BriClrPickActivity and position 3 opens
		// MusicActivity.
		Class<?>[] cls = new Class<?>[]{BriClrPickActivity.class, BriClrBarActivity.class, TimerActivity.class, 
				                        MusicActivity.class, MicrophoneActivity.class, ScenesActivity.class};
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// m_BBulb is still null here if the starting intent had no "PARCEL"; it is passed on
			// as is.
			startActivityForResult(new Intent(MenuActivity.this, cls[position]).putExtra("PARCEL", m_BBulb), 0);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		if(getIntent().hasExtra("PARCEL"))
		{
			m_BBulb = getIntent().getExtras().getParcelable("PARCEL");
		}

		mSAList	= new SimpleAdapter(this, getData(), R.layout.menu_list_item,
											  new String[] {"tv1", "tv2", "tv3", "iv1"},
											  new int[] {R.id.tv1, R.id.tv2, R.id.tv3, R.id.iv1});	
		mLVList	= (ListView)findViewById(R.id.lv_menu);
		mLVList.setAdapter(mSAList);
		mLVList.setOnItemClickListener(mOnItemClickListener);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		if(m_BBulb == null)
		{
			setResult(RESULT_CANCELED);
		}
		else
		{
			setResult(RESULT_OK, new Intent().putExtra("PARCEL", m_BBulb));
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);


		// Every child screen is started with request code 0, so all their results land here; a
		// result other than RESULT_OK keeps the current Bulb.
		if(requestCode == 0)
		{
			if(resultCode == RESULT_OK)
			{
				if(data != null)
				{
					Log.d(TAG, "Update Bulb data");
					if(data.hasExtra("PARCEL"))
					{
						m_BBulb = data.getExtras().getParcelable("PARCEL");
						Log.v(TAG, String.format("m_BBulb.mData: %x", m_BBulb.mData));
					}
				}
			}
			else
			{
				Log.d(TAG, "Update Bulb data ??");
			}
		}
	}
}
