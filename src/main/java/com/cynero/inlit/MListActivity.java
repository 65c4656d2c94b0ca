/*
 * Lets the user choose tracks from the device's audio library and returns them to the caller.
 * getData reads every MediaStore audio row into a map holding the title, artist, formatted
 * duration, file path and a selection icon. The "iv1" icon id is both what the row shows and the
 * selection flag. A row tap flips that icon, and the add button drops every unselected map and
 * returns the rest as the "PLAYLIST" extra with RESULT_OK. The cancel button returns
 * RESULT_CANCELED.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.cynero.inlitBT4.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MListActivity extends Activity
{
	private static final String TAG = "MListActivity";
	private ListView m_LVList;
	private List<Map<String, Object>> m_LList;
	private SimpleAdapter m_SAList;

	private ImageButton m_IBSel;
	private ImageButton m_IBAdd;

	private AdapterView.OnItemClickListener mOnItemClicklistener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Log.d(TAG, String.format("view:%s, pos:%d, id:%d", view, position, id));
			// position indexes m_LList directly because it is the adapter's backing list;
			// notifyDataSetChanged then redraws the flipped icon.
			Map<String, Object>map = m_LList.get(position);
			if(map.get("iv1").equals(R.drawable.music_list_unsel))
			{
				map.put("iv1", R.drawable.music_list_sel);
			}
			else
			{
				map.put("iv1", R.drawable.music_list_unsel);
			}
			m_SAList.notifyDataSetChanged();
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			Log.i(TAG, "onClick >>>>>");

			switch (view.getId())
			{
				case R.id.ib_mlist_cancel:
					setResult(RESULT_CANCELED);
					finish();
				break;
				case R.id.ib_mlist_add:
					// Iterator.remove deletes maps during the walk; it also shrinks the list the
					// adapter shows, which does no harm because finish() follows.
					Iterator<Map<String, Object>> iter = m_LList.iterator();
					while(iter.hasNext())
					{
						Map<String, Object> map = iter.next();
						if(! map.get("iv1").equals(R.drawable.music_list_sel))
						{
							iter.remove();
						}
					}

					// The cast holds because getData builds an ArrayList of HashMaps; each map
					// still carries "_data", the file path the adapter never displays.
					setResult(RESULT_OK, new Intent().putExtra("PLAYLIST", (Serializable)m_LList));
					finish();
				break;
			}
		}
	};

	private List<Map<String, Object>> getData()
	{
		List<Map<String, Object>> list	= new ArrayList<Map<String, Object>>();

		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		while (cursor.moveToNext())
		{
			Map<String, Object> map = new HashMap<String, Object>();

			map.put("title", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
			map.put("artist", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));

			int iDuration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
			// DURATION is in milliseconds: 3725000 gives 3725 s, which is 5 s and 62 min, then 1 h
			// and 2 min, formatted as "01:02:05".
			iDuration /= 1000;
			int iSec = iDuration % 60;
			int iMin = iDuration / 60;
			int iHur	= 0;
			if(iMin >= 60)
			{
				iHur = iMin / 60;
				iMin %= 60;
			}

			map.put("duration", String.format("%02d:%02d:%02d", iHur, iMin, iSec));
			map.put("iv1", R.drawable.music_list_unsel);
			map.put("_data", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
			list.add(map);
		}

		cursor.close();

		return(list);
	}

	@Override
	protected  void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mlist);
		Log.w(TAG, "onCreate >>>");

		// Set early so that leaving with Back reports cancellation.
		setResult(RESULT_CANCELED);

		if((m_IBSel = (ImageButton)findViewById(R.id.ib_mlist_cancel)) != null)
		{
			m_IBSel.setOnClickListener(mOnClickListener);
		}

		if((m_IBAdd = (ImageButton)findViewById(R.id.ib_mlist_add)) != null)
		{
			m_IBAdd.setOnClickListener(mOnClickListener);
		}

		m_LList = getData();

		m_SAList = new SimpleAdapter(this, m_LList, R.layout.check_list_item,
										new String[] {"title", "artist", "duration", "iv1"},
										new int[] {R.id.tv1, R.id.tv2, R.id.tv3, R.id.iv1}
									);

		m_LVList = (ListView)findViewById(R.id.lv_mList_list);
		m_LVList.setAdapter(m_SAList);
		m_LVList.setOnItemClickListener(mOnItemClicklistener);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
