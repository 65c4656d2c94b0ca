/*
 * Screen that shows the playlist and playback controls for MusicIntentService. Every request goes
 * out through startService, with the real action wrapped in an "EXTRA_ORIGIN_INTENT" extra.
 * Replies come back as local broadcasts. Each onResume registers the receiver and posts
 * m_RRunnable, which first asks for the list. The list reply switches the runnable to info
 * requests, and info replies repost it every 1000 ms while the state is STARTED. This polling ends
 * when playback stops or when onPause removes the callback. m_LList is one shared object: it backs
 * the adapter, is edited in place by the buttons, and is sent whole to the service.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.cynero.inlitBT4.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MusicActivity extends Activity {
	private static final String TAG = "MusicActivity";
	/**
	 * Picks what m_RRunnable asks for. It is true (set in onResume) to ask for the list, and false
	 * after the list reply arrives, so later runs ask for playback info.
	 */
	private boolean m_bResumming = true;
	/**
	 * Set in each onCreate from the inflated visualizer layout. Being static, it can be read
	 * without an instance of this activity.
	 */
	public static HistVisualizerView m_HVVView = null;
	// player state reported by the service
	private int m_iState=MusicIntentService.STATE_STOPPED;
	/**
	 * Created at the end of onCreate. The null checks before posting guard any use before that
	 * point.
	 */
	private Handler m_HHandler=null;
	private ViewSwitcher m_VSSwitcher = null;
	/**
	 * Created by updateList and never reassigned, because the adapter holds this same object. Row
	 * maps use "title", "artist", "duration", "iv1" (edit checkbox icon) and "iv2" (play/pause
	 * indicator), and "_data" serves as the row identity when merging.
	 */
	private List<Map<String, Object>> m_LList=null;
	private ImageButton m_IBEdit=null;
	private boolean m_bEdit=false;
	/**
	 * Select-all state, applied to every row's "iv1" when edit mode opens and when the select
	 * button is pressed.
	 */
	private boolean m_bSel=true;
	private ImageButton m_IBList=null;
	private ImageButton m_IBRdm=null;
	private ImageButton m_IBMode=null;
	private int m_iMode=MusicIntentService.MODE_REPEAT_NO;
	private ImageButton m_IBPlay=null;
	private ImageButton m_IBPrev=null;
	private ImageButton m_IBNext=null;
	private SimpleAdapter m_SAList=null;
	/**
	 * Row index whose "iv2" indicator was last set, so it can be cleared when the track changes.
	 * -1 means no row has been marked yet.
	 */
	private int m_iPrvLoc=-1;
	private int m_iCurLoc=0;
	/**
	 * True while the user drags the seek bar. Position broadcasts are ignored meanwhile so the
	 * thumb and time label follow the finger.
	 */
	private boolean m_bTrackingTouch=false;
	private SeekBarView m_SBVSeekBar=null;
	private ListView m_LVList=null;
	private Runnable m_RRunnable = new Runnable(){

		@Override
		public void run() {
			Log.d(TAG, "m_RRunnable run");
			// The list is requested only once per resume; the list reply then clears the flag and
			// reposts this runnable to start info requests.
			if (m_bResumming){
				Intent ServiceIntent=null;
				ServiceIntent=new Intent(MusicActivity.this,
						MusicIntentService.class);
				ServiceIntent.putExtra(
						"EXTRA_ORIGIN_INTENT",
						new Intent()
						.setAction("ACTION_REQUEST_LIST"));
				startService(ServiceIntent);
			} else {
				Intent ServiceIntent=null;
				ServiceIntent=new Intent(MusicActivity.this,
						MusicIntentService.class);
				ServiceIntent.putExtra(
						"EXTRA_ORIGIN_INTENT",
						new Intent()
						.setAction("ACTION_REQUEST_INFO"));
				startService(ServiceIntent);
			}
		}
    };
	private BroadcastReceiver m_BRReceiver= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(TAG, "收到通知" + intent.getAction());
			if (intent.getAction()
					.equals("ACTION_REQUEST_LIST")){
				if (intent.hasExtra("EXTRA_LIST")){
					// The list is emptied before merging, so updateList finds nothing to dedupe
					// against and the reply replaces the contents outright.
					m_LList.clear();
					updateList((List<Map<String, Object>>) intent
							.getSerializableExtra("EXTRA_LIST"));
					m_SAList.notifyDataSetChanged();
				}
				if (intent.hasExtra("EXTRA_MODE")){
					m_iMode=intent.getIntExtra(
							"EXTRA_MODE", m_iMode);
					updatePlayMode(m_iMode);
				}
				// Posting right away issues the first info request, which starts the polling loop.
				m_bResumming=false;
				if (m_HHandler!=null){
					m_HHandler.post(m_RRunnable);
	    		}
			} else if (intent.getAction()
					.equals("ACTION_REQUEST_INFO")){
				if (intent.hasExtra("EXTRA_STATE")){
					m_iState=intent.getIntExtra(
							"EXTRA_STATE", m_iState);
					Log.d(TAG, "m_iState="+m_iState);
					updatePlayCtrl(m_iState);
					// keep polling the service while playing
					if (m_iState==MusicIntentService.STATE_STARTED){
						if (m_HHandler!=null){
							m_HHandler.postDelayed(m_RRunnable, 1000);
						}
					}
				}
				if (intent.hasExtra("EXTRA_TRACK")){
					// The track index refers to a position in m_LList, the same index the activity
					// sends as EXTRA_TRACK on item click.
					m_iCurLoc=intent.getExtras()
							.getInt("EXTRA_TRACK", m_iCurLoc);
					if (m_LList!=null){
						// The previous row is cleared only when the track actually changed and the
						// old index still falls inside the list, since removals or a new list may
						// have shortened it.
						if (m_iPrvLoc!=m_iCurLoc &&
								m_iPrvLoc < m_LList.size() &&
								m_iPrvLoc >= 0)
							m_LList.get(m_iPrvLoc).put("iv2", null);
						// The current row gets the play icon while STARTED and the pause icon in
						// every other state. An out-of-range index marks nothing.
						if (m_iCurLoc < m_LList.size() && m_iCurLoc >= 0){
							if (m_iState==MusicIntentService.STATE_STARTED)
								m_LList.get(m_iCurLoc).put("iv2",
										R.drawable.music_list_play);
							else
								m_LList.get(m_iCurLoc).put("iv2",
										R.drawable.music_list_pause);
						}
		            	m_SAList.notifyDataSetChanged();
						// Remembered even when out of range, so the next update's range check
						// decides whether it can be cleared.
						m_iPrvLoc=m_iCurLoc;
					}
				}
				if (intent.hasExtra("EXTRA_DURATION")){
					TextView tvView=null;
					if (null!=(tvView=(TextView)findViewById(
							R.id.tv_play_duration)))
						tvView.setText(Msec2Time(intent.getExtras()
								.getInt("EXTRA_DURATION", 0)));
					// The duration in ms becomes the seek bar range, so the cursor is in the same
					// unit as EXTRA_POSITION and as the EXTRA_SEEK_TO value sent after a drag.
					if (m_SBVSeekBar!=null)
						m_SBVSeekBar.setRange(intent.getExtras()
								.getInt("EXTRA_DURATION", 0),
								0);
				}
				if (intent.hasExtra("EXTRA_POSITION") &&
						!m_bTrackingTouch){
					TextView tvView=null;
					if (null!=(tvView=(TextView)findViewById(
							R.id.tv_play_cur_pos)))
						tvView.setText(Msec2Time(intent.getExtras()
								.getInt("EXTRA_POSITION", 0)));
					if (m_SBVSeekBar!=null)
						m_SBVSeekBar.setCursor(intent
							.getExtras()
							.getInt("EXTRA_POSITION", 0));
				}
			}
		}
    };
	private OnClickListener mOnClickListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.ib_menu:
					onBackPressed();
				break;
				case R.id.ib_plist_edit:{
					// The edit button's icon and the visibility of the add, remove and select
					// buttons all follow m_bEdit.
					m_bEdit=!m_bEdit;
					m_IBEdit.setImageResource(m_bEdit ?
							R.drawable.music_list_norm :
								R.drawable.music_list_edit);
					((ImageButton)findViewById(R.id.ib_plist_add))
								.setVisibility(m_bEdit ?
										View.VISIBLE :
											View.INVISIBLE);
					((ImageButton)findViewById(R.id.ib_plist_rmv))
								.setVisibility(m_bEdit ?
										View.VISIBLE :
											View.INVISIBLE);
					((ImageButton)findViewById(R.id.ib_plist_sel))
							.setVisibility(m_bEdit ?
										View.VISIBLE :
											View.INVISIBLE);
					if (m_LList!=null){
						Iterator<Map<String, Object>> iter = m_LList.iterator();
						for (;iter.hasNext();){
							Map<String, Object> map=iter.next();
							// Only rows that already hold an "iv1" key change. Entering edit mode
							// gives them the current select-all icon, and leaving sets the value
							// to null.
							if (map.containsKey("iv1")){
								map.put("iv1", m_bEdit ?
										(m_bSel ?
												R.drawable.music_list_sel :
													R.drawable.music_list_unsel) :
													null);
							}
						}
						m_SAList.notifyDataSetChanged();
					}
				}
				break;
				// Request code 0. The chosen songs come back in onActivityResult under "PLAYLIST".
				case R.id.ib_plist_add:
					startActivityForResult(new Intent(
							MusicActivity.this, MListActivity.class), 0);
				break;
				case R.id.ib_plist_rmv:{
					if (m_LList!=null){
						Iterator<Map<String, Object>> iter=m_LList.iterator();
						for (;iter.hasNext();){
							Map<String, Object> map=iter.next();
							// Rows are checked as selected by comparing their icon resource id.
							// Removal goes through the iterator, so the list can shrink during the
							// walk.
							if (map.containsKey("iv1") &&
									map.get("iv1")
									.equals(R.drawable.music_list_sel))
								iter.remove();
						}
						m_SAList.notifyDataSetChanged();
					}
					Intent ServiceIntent=null;
					ServiceIntent=new Intent(
							MusicActivity.this, MusicIntentService.class);
					ServiceIntent.putExtra(
							"EXTRA_ORIGIN_INTENT",
							new Intent()
							.setAction(
									"ACTION_UPDATE_LIST")
							.putExtra("EXTRA_LIST",
									(Serializable) m_LList));
					startService(ServiceIntent);
				}
				break;
				case R.id.ib_plist_sel:{
					m_bSel=!m_bSel;
					((ImageButton)findViewById(R.id.ib_plist_sel))
							.setImageResource(m_bSel ?
									R.drawable.music_list_sel :
										R.drawable.music_list_unsel);
					if (m_LList!=null){
						Iterator<Map<String, Object>> iter = m_LList.iterator();
						for (;iter.hasNext();){
							Map<String, Object> map=iter.next();
							if (map.containsKey("iv1"))
								map.put("iv1", m_bSel ?
										R.drawable.music_list_sel :
											R.drawable.music_list_unsel);
						}
						m_SAList.notifyDataSetChanged();
					}
				}
				break;
				case R.id.ib_list:{
					Log.d(TAG, "onClick of ib_list");
					// Flips between the two children added in onCreate: the visualizer first, then
					// the playlist.
					m_VSSwitcher.showNext();
				}
				break;
				case R.id.ib_rdm:{
					// Reorders in place, so the adapter sees the new order, and then sends the
					// reordered list to the service.
					Collections.shuffle(m_LList);
					m_SAList.notifyDataSetChanged();
					Intent ServiceIntent=null;
					ServiceIntent=new Intent(MusicActivity.this,
							MusicIntentService.class);
					ServiceIntent.putExtra(
							"EXTRA_ORIGIN_INTENT",
							new Intent()
							.setAction(
									"ACTION_UPDATE_LIST")
							.putExtra("EXTRA_LIST",
									(Serializable) m_LList));
					startService(ServiceIntent);
				}
				break;
				case R.id.ib_mode:{
					Log.d(TAG, "onClick of ib_mode, m_iMode:" + m_iMode);
					// cycle through the three play modes
					m_iMode++;
					if (m_iMode>MusicIntentService.MODE_REPEAT_SGL)
						m_iMode=MusicIntentService.MODE_REPEAT_NO;
					updatePlayMode(m_iMode);
					Intent ServiceIntent=null;
					ServiceIntent=new Intent(MusicActivity.this,
							MusicIntentService.class);
					// The mode travels on ACTION_UPDATE_LIST with only EXTRA_MODE attached, and no
					// list.
					ServiceIntent.putExtra(
							"EXTRA_ORIGIN_INTENT",
							new Intent()
							.setAction(
									"ACTION_UPDATE_LIST")
							.putExtra("EXTRA_MODE", m_iMode));
					startService(ServiceIntent);
				}
				break;
				case R.id.ib_play:{
					Log.d(TAG, "onClick of ib_play,m_iState:" + m_iState);
					Intent ServiceIntent=null;
					ServiceIntent=new Intent(MusicActivity.this,
							MusicIntentService.class);
					// STARTED (playing) sends pause; every other state sends play.
					switch (m_iState){
						case MusicIntentService.STATE_STARTED:
							ServiceIntent.putExtra(
									"EXTRA_ORIGIN_INTENT",
									new Intent()
									.setAction("ACTION_PAUSE"));
						break;
						default:
							ServiceIntent.putExtra(
									"EXTRA_ORIGIN_INTENT",
									new Intent()
									.setAction("ACTION_PLAY"));
						break;
					}
					startService(ServiceIntent);
					// Restarts info polling, which stopped when playback was not STARTED.
					if (m_HHandler!=null){
						m_HHandler.post(m_RRunnable);
		    		}
				}
				break;
				case R.id.ib_prev:{
					Log.d(TAG, "onClick of ib_prev");
					Intent ServiceIntent=new Intent(MusicActivity.this,
							MusicIntentService.class);
					ServiceIntent.putExtra(
							"EXTRA_ORIGIN_INTENT",
							new Intent()
							.setAction("ACTION_PREV"));
					startService(ServiceIntent);
				}
				break;
				case R.id.ib_next:{
					Log.d(TAG, "onClick of ib_next");
					Intent ServiceIntent=new Intent(MusicActivity.this,
							MusicIntentService.class);
					ServiceIntent.putExtra(
							"EXTRA_ORIGIN_INTENT",
							new Intent()
							.setAction("ACTION_NEXT"));
					startService(ServiceIntent);
				}
				break;
			}
		}
	};
	/**
	 * In edit mode a tap toggles that row's checkbox icon. Otherwise the row index is sent as
	 * EXTRA_TRACK so the service switches to that track.
	 */
	private OnItemClickListener mOnItemClicklistener=new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.e(TAG, "mOnItemClicklistener action");
			if (m_bEdit){
				Map<String, Object> map = m_LList.get(position);
				if (map.get("iv1").equals(R.drawable.music_list_unsel)){
					map.put("iv1", R.drawable.music_list_sel);
				}else{
					map.put("iv1", R.drawable.music_list_unsel);
				}
            	m_SAList.notifyDataSetChanged();
			} else {
				Intent ServiceIntent=null;
				ServiceIntent=new Intent(MusicActivity.this,
						MusicIntentService.class);
				ServiceIntent.putExtra(
						"EXTRA_ORIGIN_INTENT",
						new Intent()
						.setAction(
								"ACTION_UPDATE_LIST")
						.putExtra("EXTRA_TRACK",
								position));
				startService(ServiceIntent);
			}
		}
	};
	private SeekBarView.onSeekBarChangeListener 
			m_onSeekBarChangeListener=
			new SeekBarView.onSeekBarChangeListener() {
		@Override
		public void onTrackingChanged(SeekBarView SBV) {
			Log.d(TAG, "拖动中");
			TextView tvView=null;
			if (null!=(tvView=(TextView)findViewById(
					R.id.tv_play_cur_pos)))
				tvView.setText(Msec2Time((int) SBV.getCursor()));
		}
		@Override
		public void onStartTrackingTouch(SeekBarView SBV) {
			Log.d(TAG, "开始拖动");
			m_bTrackingTouch=true;
		}
		@Override
		public void onStopTrackingTouch(SeekBarView SBV) {
			Log.d(TAG, "拖动结束");
			// The flag is cleared before the seek request, so the position broadcasts that follow
			// the seek update the bar again.
			m_bTrackingTouch=false;
			Intent ServiceIntent=null;
			ServiceIntent=new Intent(MusicActivity.this,
					MusicIntentService.class);
			ServiceIntent.putExtra(
					"EXTRA_ORIGIN_INTENT",
					new Intent()
					.setAction(
							"ACTION_SEEK")
					.putExtra("EXTRA_SEEK_TO",
							(int)m_SBVSeekBar.getCursor()));
			startService(ServiceIntent);
		}
	};

	/**
	 * Formats milliseconds as hh:mm:ss, dropping partial seconds. For 3725000 ms: 3725 s gives sec
	 * 5 and min 62, and since 62 >= 60 that becomes 1 h 2 min, so the result is "01:02:05". Hours
	 * are not capped.
	 */
	private String Msec2Time(int iMsec) {
		int iHur=0;
		int iDuration=iMsec;
		iDuration/=1000;
		int iSec=iDuration%60;
		int iMin=iDuration/60;
		if (iMin>=60){
			iHur=iMin/60;
			iMin%=60;
		}
		String timeStr=String.format("%02d:%02d:%02d",iHur, iMin, iSec);
		return timeStr;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music);
		ImageButton ibView=null;
		ibView=(ImageButton)findViewById(R.id.ib_menu);
		ibView.setOnClickListener(mOnClickListener);
		if (null!=(m_VSSwitcher=
				(ViewSwitcher)findViewById(R.id.vs_music_switcher))){
			// The visualizer is added first, so it is the view shown when the screen opens.
			m_VSSwitcher.addView(View.inflate(this,R.layout.layout_visualizer,
					null));
			m_VSSwitcher.addView(View.inflate(this,R.layout.layout_playlist,
					null));
			// Found from the activity because the inflated layout is now in the view hierarchy.
			m_HVVView=(HistVisualizerView)findViewById(R.id.hvv_hist);
		}
		// Starts the edit-related buttons in the state that matches m_bEdit (false): add, remove
		// and select are hidden.
		if (null!=(m_IBEdit=(ImageButton)
				findViewById(R.id.ib_plist_edit))){
			m_IBEdit.setImageResource(m_bEdit ?
					R.drawable.music_list_norm : R.drawable.music_list_edit);
			m_IBEdit.setOnClickListener(mOnClickListener);
			(ibView=(ImageButton)findViewById(R.id.ib_plist_add))
					.setVisibility(m_bEdit ? 
							View.VISIBLE : View.INVISIBLE);
			ibView.setOnClickListener(mOnClickListener);
			(ibView=(ImageButton)findViewById(R.id.ib_plist_rmv))
					.setVisibility(m_bEdit ?
							View.VISIBLE : View.INVISIBLE);
			ibView.setOnClickListener(mOnClickListener);
			(ibView=(ImageButton)findViewById(R.id.ib_plist_sel))
					.setVisibility(m_bEdit ?
							View.VISIBLE : View.INVISIBLE);
			ibView.setImageResource(m_bSel ?
					R.drawable.music_list_sel : R.drawable.music_list_unsel);
			ibView.setOnClickListener(mOnClickListener);
		}
		if (null!=(m_IBList=(ImageButton)findViewById(R.id.ib_list)))
			m_IBList.setOnClickListener(mOnClickListener);
		if (null!=(m_IBRdm=(ImageButton)findViewById(R.id.ib_rdm)))
			m_IBRdm.setOnClickListener(mOnClickListener);
		if (null!=(m_IBMode=(ImageButton)findViewById(R.id.ib_mode)))
			m_IBMode.setOnClickListener(mOnClickListener);
		if (null!=(m_IBPlay=(ImageButton)findViewById(R.id.ib_play)))
			m_IBPlay.setOnClickListener(mOnClickListener);
		if (null!=(m_IBPrev=(ImageButton)findViewById(R.id.ib_prev)))
			m_IBPrev.setOnClickListener(mOnClickListener);
		if (null!=(m_IBNext=(ImageButton)findViewById(R.id.ib_next)))
			m_IBNext.setOnClickListener(mOnClickListener);
		m_SBVSeekBar=(SeekBarView)findViewById(R.id.sbv_play_seekbar);
		if (m_SBVSeekBar!=null){
			m_SBVSeekBar.init(
					R.drawable.music_seekbar_thumb,1000,0,1.0F,
						getResources()
						.getDimension(R.dimen.activity_horizontal_margin),
						getResources()
						.getDimension(R.dimen.activity_horizontal_margin));
			m_SBVSeekBar
					.setSeekBarChangeListener(m_onSeekBarChangeListener);
		}
		// updateList(null) only creates the empty m_LList and returns it. The adapter therefore
		// shares that object, and in-place edits followed by notifyDataSetChanged refresh the list
		// view.
		m_SAList=new SimpleAdapter(
				this, updateList(null), R.layout.check_list_item,
					new String[] {"title","artist","duration","iv1","iv2"},
					new int[] {R.id.tv1, R.id.tv2, R.id.tv3, R.id.iv1,
						R.id.iv2});
		m_LVList=(ListView)findViewById(R.id.lv_PList_list);
		m_LVList.setAdapter(m_SAList);
		m_LVList.setOnItemClickListener(mOnItemClicklistener);
		// Created last. onResume runs after onCreate, so its post always finds the handler.
		m_HHandler=new Handler();
	}

	/**
	 * Appends the incoming rows and skips any whose "_data" already appears in m_LList. For
	 * example, with A,B on screen and A,C incoming, A is dropped from the incoming list and the
	 * result is A,B,C. Each existing row removes at most one match, and duplicates within the
	 * incoming list itself are kept. Matched entries are removed from the caller's list, so that
	 * list must support removal.
	 */
	private List<Map<String, Object>> updateList(
			List<Map<String, Object>> list){
		if (m_LList==null){
			m_LList=new ArrayList<Map<String,Object>>();
		}
		if (list!=null) {
			// drop incoming entries that are already in the list
			Iterator<Map<String, Object>> iterDst=m_LList.iterator();
			for (;iterDst.hasNext();){
				Map<String, Object> mapDst=iterDst.next();
				// Clears the play indicator on every existing row. The next info reply sets it
				// again on the current track.
				mapDst.remove("iv2");
				Iterator<Map<String, Object>> iterSrc=list.iterator();
				for (;iterSrc.hasNext();){
					Map<String, Object> mapSrc=iterSrc.next();
					if (mapDst.get("_data").equals(mapSrc.get("_data"))){
						iterSrc.remove();
						break;
					}
				}
			}
			m_LList.addAll(list);
		}
		Log.d(TAG, "m_LList:"+m_LList);
		return m_LList;
	}

	private void updatePlayCtrl(int iState) {
		Log.e(TAG, "updatePlayCtrl action");
		// Shows the pause icon while playing (STARTED), so the button offers the opposite action.
		if (m_iState==MusicIntentService.STATE_STARTED)
			m_IBPlay.setImageResource(R.drawable.music_pause);
		else
			m_IBPlay.setImageResource(R.drawable.music_play);
	}

	private void updatePlayMode(int iMode) {
		Log.d(TAG, "updatePlayMode action");
		// Other modes leave the icon unchanged.
		switch (iMode) {
		case MusicIntentService.MODE_REPEAT_ALL:
			m_IBMode.setImageResource(R.drawable.music_rpt);
			break;
		case MusicIntentService.MODE_REPEAT_NO:
			m_IBMode.setImageResource(R.drawable.music_seq);
			break;
		case MusicIntentService.MODE_REPEAT_SGL:
			m_IBMode.setImageResource(R.drawable.music_sgl);
			break;
		}
		
	}

	/**
	 * Resets m_bResumming so the first poll after returning asks for the list. The receiver is
	 * registered for both reply actions before the first request is posted.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		m_bResumming=true;
		IntentFilter filter=new IntentFilter();
		filter.addAction("ACTION_REQUEST_INFO");
		filter.addAction("ACTION_REQUEST_LIST");
		LocalBroadcastManager.getInstance(MusicActivity.this)
				.registerReceiver(m_BRReceiver, filter);
		if (m_HHandler!=null){
			m_HHandler.post(m_RRunnable);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Removing the pending runnable stops the info polling. Unregistering pairs with the
	 * registration in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (m_HHandler!=null){
			m_HHandler.removeCallbacks(m_RRunnable);
		}
		LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(m_BRReceiver);
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.e(TAG, "onActivityResult action,处理返回的结果");
		super.onActivityResult(requestCode, resultCode, data);
		// Unlike the broadcast path, the list is not cleared first, so the chosen songs are merged
		// into the current list. The full merged list is then pushed to the service. The request
		// code is not checked.
		if (resultCode==RESULT_OK && data.hasExtra("PLAYLIST")){
			Log.e(TAG, "返回播放列表结果OK，准备更新播放列表");
			updateList((List<Map<String, Object>>)
					data.getSerializableExtra("PLAYLIST"));
			m_SAList.notifyDataSetChanged();
			Intent ServiceIntent=new Intent(this,
					MusicIntentService.class);
			ServiceIntent.putExtra(
					"EXTRA_ORIGIN_INTENT",
					new Intent()
					.setAction(
							"ACTION_UPDATE_LIST")
					.putExtra("EXTRA_LIST",
							(Serializable) m_LList));
			startService(ServiceIntent);
		}
	}
}
