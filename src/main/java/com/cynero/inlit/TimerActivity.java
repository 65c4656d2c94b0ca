/*
 * Sets a time on the bulbs. Three pickers, preset to the current time, choose hour, minute and
 * second. ib_add packs them with today's date into a BCD frame sent through MainActivity.RTCsend,
 * then adds the time to lv_timer. The list lives only in m_LMList, so it lasts only as long as
 * this activity instance and is never read back from the bulbs.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SimpleAdapter;

import com.cynero.inlitBT4.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends a picked time, with today's date, to the ready bulbs' RTC characteristic and lists it.
 */
public class TimerActivity extends Activity {
	private NumberPicker m_NPHur;
	private NumberPicker m_NPMin;
	private NumberPicker m_NPSnd;
	private List<Map<String, Object>> m_LMList = new ArrayList<Map<String, Object>>();
	private SimpleAdapter m_SAList;

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_menu:
				onBackPressed();
				break;
			case R.id.ib_add:
				addTimer(m_NPHur.getValue(), m_NPMin.getValue(), m_NPSnd.getValue());
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Packs year (last two digits), month, day, hour, minute and second, each as BCD, into the
	 * timer layout of Bulb and sends the frame, e.g. 2026-12-18 07:30:05 goes out as 's', 0x26,
	 * 0x12, 0x18, 0x07, 0x30, 0x05, 'e'.
	 */
	private void addTimer(int iHur, int iMin, int iSnd) {
		Calendar calendar = Calendar.getInstance();
		// Calendar months start at 0, hence the +1. YEAR % 100 keeps two digits, so 2026 becomes
		// 26 and then 0x26. Each value is cast to long before its shift, so shifts of 32 or more
		// keep their bits.
		long lData = ((long) Bulb.Dec2BCD(calendar.get(Calendar.YEAR) % 100) << Bulb.SHIFT_YEAR)
				| ((long) Bulb.Dec2BCD(calendar.get(Calendar.MONTH) + 1) << Bulb.SHIFT_MONTH)
				| ((long) Bulb.Dec2BCD(calendar.get(Calendar.DAY_OF_MONTH)) << Bulb.SHIFT_DAY)
				| ((long) Bulb.Dec2BCD(iHur) << Bulb.SHIFT_HUR)
				| ((long) Bulb.Dec2BCD(iMin) << Bulb.SHIFT_MIN)
				| ((long) Bulb.Dec2BCD(iSnd) << Bulb.SHIFT_SND);
		MainActivity.RTCsend(Bulb.convertToCmd(lData));

		Map<String, Object> map = new HashMap<String, Object>();
		// %02d pads to two digits, so 7 shows as 07.
		map.put(Bulb.DATA_TAG_HUR, String.format("%02d", iHur));
		map.put(Bulb.DATA_TAG_MIN, String.format("%02d", iMin));
		map.put(Bulb.DATA_TAG_SND, String.format("%02d", iSnd));
		m_LMList.add(map);
		// The adapter wraps this same list object, so a notify is enough to show the new row.
		m_SAList.notifyDataSetChanged();
	}

	private NumberPicker initPicker(int iId, int iMax, int iValue) {
		NumberPicker picker = (NumberPicker) findViewById(iId);
		picker.setMinValue(0);
		// Hours get 23 and minutes and seconds 59, keeping each value to two decimal digits for
		// Dec2BCD.
		picker.setMaxValue(iMax);
		picker.setValue(iValue);
		return picker;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer);

		((ImageButton) findViewById(R.id.ib_menu)).setOnClickListener(mOnClickListener);
		((ImageButton) findViewById(R.id.ib_add)).setOnClickListener(mOnClickListener);

		Calendar calendar = Calendar.getInstance();
		m_NPHur = initPicker(R.id.wv_hur, 23, calendar.get(Calendar.HOUR_OF_DAY));
		m_NPMin = initPicker(R.id.wv_min, 59, calendar.get(Calendar.MINUTE));
		m_NPSnd = initPicker(R.id.wv_snd, 59, calendar.get(Calendar.SECOND));

		m_SAList = new SimpleAdapter(this, m_LMList, R.layout.timer_list_item,
				new String[] { Bulb.DATA_TAG_HUR, Bulb.DATA_TAG_MIN, Bulb.DATA_TAG_SND },
				new int[] { R.id.tv1, R.id.tv2, R.id.tv3 });
		((ListView) findViewById(R.id.lv_timer)).setAdapter(m_SAList);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
