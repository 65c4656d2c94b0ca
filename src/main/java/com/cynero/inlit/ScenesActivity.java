/*
 * Lists preset scenes in a grid built from scene_item_text_array and SCENE_ICONS. Tapping one
 * turns its red, green, blue and white values into an inverted light frame, keeps those bytes in
 * MainActivity's colour fields and sends the frame through MainActivity.valuesend. The grid
 * position indexes both SCENE_ICONS and SCENE_COLORS, so the string array must list the scenes in
 * the same order and hold no more than eight entries.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;

import com.cynero.inlitBT4.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid of preset scenes; a tap sends that scene's colour to the bulbs.
 */
public class ScenesActivity extends Activity {

	/** Icons in the order of scene_item_text_array. */
	private static final int[] SCENE_ICONS = { R.drawable.scene_bright, R.drawable.scene_read,
			R.drawable.scene_night, R.drawable.scene_warm, R.drawable.scene_cool, R.drawable.scene_skin,
			R.drawable.scene_spring, R.drawable.scene_festive };

	/** Red, green, blue and white of each scene, 0..255. */
	private static final int[][] SCENE_COLORS = {
			{ 0, 0, 0, 255 },		// bright
			{ 0, 0, 0, 160 },		// read
			{ 64, 24, 0, 0 },		// night
			{ 255, 147, 41, 0 },	// warm
			{ 160, 200, 255, 0 },	// cool
			{ 255, 180, 140, 0 },	// skin
			{ 120, 255, 80, 0 },	// spring
			{ 255, 0, 40, 0 },		// festive
	};

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Channels go out inverted, as BriClrPickActivity sends them: 0xFF means off.
			int[] color = SCENE_COLORS[position];
			byte[] buf = { 's', '#', '#', '#', '#', '*', 0x04, 'e' };
			for (int i = 0; i < 4; i++) {
				// For warm (255, 147, 41, 0) the four channel bytes are 0x00, 0x6C, 0xD6 and 0xFF.
				buf[i + 1] = (byte) (0xFF - color[i]);
			}
			// Stored as the bytes actually sent, so MicrophoneActivity can later scale this colour
			// by sound level.
			MainActivity.ired = buf[1];
			MainActivity.igreen = buf[2];
			MainActivity.iblue = buf[3];
			MainActivity.iwhite = buf[4];
			MainActivity.valuesend(buf);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scenes);

		((ImageButton) findViewById(R.id.ib_menu)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		String[] names = getResources().getStringArray(R.array.scene_item_text_array);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int iter = 0; iter < names.length; ++iter) {
			Map<String, Object> map = new HashMap<String, Object>();
			// Keys iv1 and tv1 must match the from-array given to the SimpleAdapter below.
			map.put("iv1", SCENE_ICONS[iter]);
			map.put("tv1", names[iter]);
			list.add(map);
		}
		GridView gvScenes = (GridView) findViewById(R.id.gv_scenes);
		gvScenes.setAdapter(new SimpleAdapter(this, list, R.layout.scene_grid_item,
				new String[] { "iv1", "tv1" }, new int[] { R.id.iv1, R.id.tv1 }));
		gvScenes.setOnItemClickListener(mOnItemClickListener);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
