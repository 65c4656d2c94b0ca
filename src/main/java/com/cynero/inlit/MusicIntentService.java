/*
 * Runs a music player as a queued background service: each start request carries the real command
 * Intent inside the EXTRA_ORIGIN_INTENT extra, and onHandleIntent hands it to the do* methods,
 * which drive a single MediaPlayer through its states. The player, equalizer, visualizer,
 * playlist, track index, repeat mode and state are static, so they outlive each service instance,
 * and the code shown takes the class lock around them. Each do* method walks the player forward
 * from its current state by recursion, for example IDLE to setData to INITIALIZED to prepare to
 * PREPARED to start. Completion callbacks advance by repeat mode, visualizer FFT data is drawn and
 * forwarded to BulbIntentService, and info and list requests are answered by local broadcast.
 */
package com.cynero.inlit;

import android.app.IntentService;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MusicIntentService extends IntentService {

	// global processing command constant
	public final static String ACTION_PLAY 				= "ACTION_PLAY";
	public final static String ACTION_STOP 				= "ACTION_STOP";
	public final static String ACTION_PAUSE 			= "ACTION_PAUSE";
	public final static String ACTION_PREV 				= "ACTION_PREV";
	public final static String ACTION_NEXT 				= "ACTION_NEXT";
	public final static String ACTION_SEEK 				= "ACTION_SEEK";
	public final static String ACTION_UPDATE_LIST 		= "ACTION_UPDATE_LIST";
	public final static String ACTION_REQUEST_INFO 		= "ACTION_REQUEST_INFO";
	public final static String ACTION_REQUEST_LIST 		= "ACTION_REQUEST_LIST";
	
	public final static String ACTION_RELEASE 			= "ACTION_RELEASE"; //释放实例资源

	// extra data field
	public final static String EXTRA_ORIGIN_INTENT 		= "EXTRA_ORIGIN_INTENT";
	public final static String EXTRA_STATE 				= "EXTRA_STATE";
	public final static String EXTRA_TRACK 				= "EXTRA_TRACK";
	public final static String EXTRA_SEEK_TO 			= "EXTRA_SEEK_TO";
	public final static String EXTRA_DURATION 			= "EXTRA_DURATION";
	public final static String EXTRA_POSITION 			= "EXTRA_POSITION"; //当前播放位置
	
	public final static String EXTRA_MODE 				= "EXTRA_MODE";

	// state of MediaPlayer
	public final static int STATE_IDLE 					= 0x000;
	public final static int STATE_INITIALIZED 			= 0x064;
	public final static int STATE_PREPARING 			= 0x065;
	public final static int STATE_PREPARED 				= 0x066;
	public final static int STATE_STARTED 				= 0x067;
	public final static int STATE_PAUSED 				= 0x068;
	public final static int STATE_STOPPED 				= 0x069;
	public final static int STATE_COMPLETED = 0x06A;

	// mode of repeat state
	public final static int MODE_REPEAT_NO = 0;
	/**
	 * Repeat modes are set through EXTRA_MODE in ACTION_UPDATE_LIST and read by the completion
	 * listener.
	 */
	public final static int MODE_REPEAT_ALL = 1;
	public final static int MODE_REPEAT_SGL = 2;

	private final static String TAG = "MusicIntentService";
	private final static String CLASS_NAME = "MusicIntentService";

	// element for player
	private static MediaPlayer m_MPMediaPlayer = null;
	private static Visualizer m_VVisualizer = null;
	private static Equalizer m_EEqualizer = null;

	// element for playlist
	private static List<Map<String, Object>> m_LList = null;
	/**
	 * Index of the current track in m_LList; setData checks it against the list size before use,
	 * so an index past the end leaves the player unloaded.
	 */
	private static int m_iSrc = 0;
	private static int m_iMode = 0;

	// global play state
	private static int m_iState = 0;
	private Visualizer.OnDataCaptureListener mOnDataCaptureListener = new Visualizer.OnDataCaptureListener() {
		public void onWaveFormDataCapture(Visualizer visualizer,
										  byte[] bytes, int samplingRate) {
		}

		// Each output bin i is the magnitude of the byte pair at 2i and 2i+1, so a capture of 128
		// bytes yields 64 bins.
		public void onFftDataCapture(Visualizer visualizer,
									 byte[] fft, int samplingRate) {

			Log.d(TAG, "onFftDataCapture");
			// magnitude of each complex FFT bin
			int[] bHist = new int[fft.length / 2];
			bHist[0] = (int) Math.hypot(fft[0], fft[1]);
			// j walks pair starts: i=1 reads bytes 2 and 3, so bytes 3 and -4 give bHist[1]=5.
			for (int i = 1, j = 2; i < bHist.length; i++, j += 2) {
				bHist[i] = (int) Math.hypot(fft[j], fft[j + 1]);
			}

			MusicActivity.m_HVVView.updateView(bHist); // draw frequency histogram

			// The command is wrapped in the same EXTRA_ORIGIN_INTENT envelope this service uses,
			// and every FFT capture starts BulbIntentService once with the current colour data.
			Intent intent = new Intent();
			intent.setAction("ACTION_WRITE_DATA");
			intent.putExtra("EXTRA_DATA_CBWRGB", HistVisualizerView.m_lCurData);

			Intent ServiceIntent = new Intent(
					MusicIntentService.this, BulbIntentService.class);
			ServiceIntent.putExtra("EXTRA_ORIGIN_INTENT", intent);
			startService(ServiceIntent); // start local service
		}
	};

	private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			Log.d(TAG, "onPrepared 已准备好播放");
		}
	};

	private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		public void onSeekComplete(MediaPlayer mp) {
			// doSeek pauses the player but leaves m_iState untouched, so playback resumes here
			// only if the track was playing before the seek.
			synchronized (MusicIntentService.class) {
				if (m_iState == STATE_STARTED) {
					doPlay();
				}
			}
		}
	};

	private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			Log.d(TAG, "onCompletion >>>>>播放完成一首，继续播放下一首");
			// With no repeat, playback advances while tracks remain, otherwise stops capture and
			// marks COMPLETED; repeat-all wraps through doNext; single repeat seeks to 0, which
			// restarts through onSeekComplete because the state is still STARTED. If doNext leaves
			// the player IDLE, doSeek(0) tries to load and prepare the new track.
			synchronized (MusicIntentService.class) {
				switch (m_iMode) {
					case MODE_REPEAT_NO:
						if (m_iSrc + 1 < m_LList.size()) {
							doNext();
							if (m_iState == STATE_IDLE) {
								doSeek(0);
							}
						} else {
							if (m_VVisualizer != null) {
								m_VVisualizer.setEnabled(false);
							}
							m_iState = STATE_COMPLETED;
						}
						break;
					case MODE_REPEAT_ALL:
						doNext();
						if (m_iState == STATE_IDLE) {
							doSeek(0);
						}
						break;
					case MODE_REPEAT_SGL:
						doSeek(0);
						break;
				}
			}
		}
	};


	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		// The player is built once per process since the field is static; the listeners are
		// registered before doReset puts it in IDLE.
		if (m_MPMediaPlayer == null) {
			Log.d(TAG, "Create new MediaPlayer");
			m_MPMediaPlayer = new MediaPlayer();
			m_MPMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);//设置播放音频属性。
			// Callback for MediaPlayer
			m_MPMediaPlayer.setOnPreparedListener(mOnPreparedListener);
			m_MPMediaPlayer.setOnCompletionListener(mOnCompletionListener);
			m_MPMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
			doReset();
		}

		if (m_EEqualizer == null) {
			// The equalizer (priority 0) and visualizer attach to the player's audio session, so
			// they depend on m_MPMediaPlayer existing.
			m_EEqualizer = new Equalizer(0, m_MPMediaPlayer.getAudioSessionId());//创建均衡器实例
			m_EEqualizer.setEnabled(true);
		}
		if (m_VVisualizer == null) {
			Log.d(TAG, "实例化频谱器");
			m_VVisualizer = new Visualizer(m_MPMediaPlayer.getAudioSessionId());
			// Uses the smallest supported capture size and half the maximum capture rate,
			// requesting FFT data only, not waveform.
			m_VVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
			m_VVisualizer.setDataCaptureListener(mOnDataCaptureListener,
					Visualizer.getMaxCaptureRate() / 2, false, true);
		}
	}

	private void doReset() {//private 修饰，内部内调用
		Log.d(TAG, "doReset, state:" + m_iState);
		m_MPMediaPlayer.reset();
		m_iState = STATE_IDLE;
	}

	/**
	 * Loads the path stored under "_data" for the current track; the state becomes INITIALIZED
	 * only when setDataSource succeeds, otherwise it stays as it was, which the callers test to
	 * stop their recursion.
	 */
	private void setData() {
		Log.d(TAG, "setData, state:" + m_iState);
		if (m_LList != null) {
			if (m_iSrc < m_LList.size()) {
				Map<String, Object> map = m_LList.get(m_iSrc);
				if (map.containsKey("_data")) {
					try {
						m_MPMediaPlayer.setDataSource((String) map.get("_data"));
						m_iState = STATE_INITIALIZED;
					} catch (IllegalArgumentException e1) {
						e1.printStackTrace();
					} catch (SecurityException e1) {
						e1.printStackTrace();
					} catch (IllegalStateException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * prepare() is synchronous; from IDLE the track is loaded first and the method recurses only
	 * if loading succeeded. Other states are left alone.
	 */
	private void doPrepare() {
		Log.d(TAG, "doPrepare, state:" + m_iState);
		switch (m_iState) {
			case STATE_IDLE:
				setData();
				if (m_iState == STATE_INITIALIZED) {
					doPrepare();
				}
				break;
			case STATE_INITIALIZED:
			case STATE_STOPPED:
				try {
					m_MPMediaPlayer.prepare();
					m_iState = STATE_PREPARED;
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
		}
	}

	/**
	 * To reach STOPPED the player is first loaded and prepared as needed; each recursive call
	 * happens only after the state has advanced, so the depth is bounded.
	 */
	private void doStop() {
		Log.d(TAG, "doStop, state:" + m_iState);
		switch (m_iState) {
			case STATE_IDLE:
				setData();
				if (m_iState == STATE_INITIALIZED) {
					doStop();
				}
				break;
			case STATE_INITIALIZED:
				doPrepare();
				if (m_iState == STATE_PREPARED) {
					doStop();
				}
				break;
			case STATE_PREPARED:
			case STATE_STARTED:
			case STATE_PAUSED:
			case STATE_STOPPED:
			case STATE_COMPLETED:
				m_MPMediaPlayer.stop();
				m_iState = STATE_STOPPED;
				if (m_VVisualizer != null) {
					m_VVisualizer.setEnabled(false);
				}
				break;
		}
	}

	/**
	 * From IDLE, INITIALIZED or STOPPED the player is loaded and prepared first; PREPARED, PAUSED,
	 * COMPLETED and STARTED all reach start(), with capture enabled before playback.
	 */
	private void doPlay() {
		Log.d(TAG, "doPlay, state:" + m_iState);
		switch (m_iState) {
			case STATE_IDLE:
				setData();
				if (m_iState == STATE_INITIALIZED) {
					doPlay();
				}
				break;
			case STATE_INITIALIZED:
			case STATE_STOPPED:
				doPrepare();
				if (m_iState == STATE_PREPARED) {
					doPlay();
				}
				break;
			case STATE_PREPARED:
			case STATE_STARTED:
			case STATE_PAUSED:
			case STATE_COMPLETED:
				if (m_VVisualizer != null) {
					m_VVisualizer.setEnabled(true);//频谱器，播放时采集。
				}
				m_MPMediaPlayer.start();//开始播放及恢复播放。
				m_iState = STATE_STARTED;
				break;
		}
	}

	/**
	 * Only STARTED or PAUSED players are paused; other states are ignored.
	 */
	private void doPause() {
		Log.d(TAG, "doPause, state:" + m_iState);
		switch (m_iState) {
			case STATE_STARTED:
			case STATE_PAUSED:
				m_MPMediaPlayer.pause(); //暂停播放
				m_iState = STATE_PAUSED;
				if (m_VVisualizer != null) {
					m_VVisualizer.setEnabled(false);
				}
				break;
		}
	}

	private void doPrev() {
		Log.d(TAG, "doPrev, state:" + m_iState);
		if (m_LList != null) {
			m_iSrc--;
			// The index wraps: with 5 tracks, going back from 0 gives 4; an empty list keeps 0.
			if (m_iSrc < 0) {
				m_iSrc = Math.max(m_LList.size() - 1, 0);
			}
			// After moving the index, the new track is reset and brought to the stage the old one
			// was in; PAUSED and COMPLETED leave it IDLE until the next play, and IDLE only moves
			// the index.
			switch (m_iState) {
				case STATE_IDLE:
					break;
				case STATE_INITIALIZED:
					doReset();
					setData();
					break;
				case STATE_PREPARED:
					doReset();
					doPrepare();
					break;
				case STATE_STARTED:
					doReset();
					doPlay();
					break;
				case STATE_PAUSED:
					doReset();
					break;
				case STATE_STOPPED:
					doReset();
					doStop();
					break;
				case STATE_COMPLETED:
					doReset();
					break;
			}
		}
	}

	/**
	 * Steps forward with wrap-around: with 5 tracks, index 4 becomes 0.
	 */
	private void doNext() {
		Log.d(TAG, "doNext, state:" + m_iState);
		if (m_LList != null) {
			m_iSrc++;
			if (m_iSrc >= m_LList.size()) {
				m_iSrc = 0;
			}
			// Same state-preserving switch as doPrev.
			switch (m_iState) {
				case STATE_IDLE:
					break;
				case STATE_INITIALIZED:
					doReset();
					setData();
					break;
				case STATE_PREPARED:
					doReset();
					doPrepare();
					break;
				case STATE_STARTED:
					doReset();
					doPlay();
					break;
				case STATE_PAUSED:
					doReset();
					break;
				case STATE_STOPPED:
					doReset();
					doStop();
					break;
				case STATE_COMPLETED:
					doReset();
					break;
			}
		}
	}

	/**
	 * From IDLE or INITIALIZED the track is loaded and prepared first, then the seek is retried
	 * once PREPARED.
	 */
	private void doSeek(int iMsec) {
		Log.d(TAG, "doSeek, state:" + m_iState);
		switch (m_iState) {
			case STATE_IDLE:
			case STATE_INITIALIZED:
			// A stopped player must be prepared again before seekTo().
			case STATE_STOPPED:
				doPrepare();
				if (m_iState == STATE_PREPARED) {
					doSeek(iMsec);
				}
				break;
			case STATE_PREPARED:
			case STATE_STARTED:
			case STATE_PAUSED:
			case STATE_COMPLETED:
				// The player is paused so that onSeekComplete decides whether to resume, based on
				// m_iState. pause() is not valid in PREPARED.
				if (m_iState != STATE_PREPARED) {
					m_MPMediaPlayer.pause();
				}
				m_MPMediaPlayer.seekTo(iMsec);//调整播放进度
				break;
		}
	}

	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public  MusicIntentService(){
		super("MusicIntentService");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The superclass call queues the intent for onHandleIntent; START_NOT_STICKY keeps the
		// system from recreating the service on its own after it is killed.
		super.onStartCommand(intent, flags, startId);
		Log.d(TAG, "服务启动(intent="+intent+"，flags="+flags+"，startId="+startId);
		return START_NOT_STICKY;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time on the IntentService worker thread, under the class lock
		// that the player's callbacks on the main thread also take. Intents without the envelope
		// are ignored.
		synchronized (MusicIntentService.class) {
			if (intent.hasExtra(EXTRA_ORIGIN_INTENT)) {
				Intent oIntent = intent
						.getParcelableExtra(EXTRA_ORIGIN_INTENT);
				Log.d(TAG, "onHandleIntent,action=" + oIntent.getAction()
						+ ",state=" + m_iState);
				// An envelope whose inner intent has no action is logged and dropped.
				if (oIntent.getAction() == null) {
					Log.w(TAG, "intent has no action");
				} else if (oIntent.getAction().equals(ACTION_PLAY)) {
					doPlay();
				} else if (oIntent.getAction().equals(ACTION_STOP)) {
					doStop();
				} else if (oIntent.getAction().equals(ACTION_PAUSE)) {
					doPause();
				} else if (oIntent.getAction().equals(ACTION_PREV)) {
					doPrev();
				} else if (oIntent.getAction().equals(ACTION_NEXT)) {
					doNext();
				} else if (oIntent.getAction().equals(ACTION_SEEK)) {
					// The seek target is in milliseconds, defaulting to 0.
					doSeek(oIntent.getExtras().getInt(EXTRA_SEEK_TO,0));
				} else if (oIntent.getAction().equals(ACTION_REQUEST_INFO)) {
					// Replies with state, track index, duration and position. The duration is read
					// only when the state value is at least PREPARED, which holds for PREPARED
					// through COMPLETED; the position is read in any state other than IDLE;
					// otherwise both are 0.
					Intent eIntent = new Intent().setAction(ACTION_REQUEST_INFO);
					eIntent.putExtra(EXTRA_STATE, m_iState);
					eIntent.putExtra(EXTRA_TRACK, m_iSrc);
					if ((m_MPMediaPlayer != null) && (m_iState >= STATE_PREPARED)) {
						eIntent.putExtra(EXTRA_DURATION,
								m_MPMediaPlayer.getDuration());
					} else {
						eIntent.putExtra(EXTRA_DURATION, 0);
					}
					if ((m_MPMediaPlayer != null) && (m_iState != STATE_IDLE)) {
						eIntent.putExtra(EXTRA_POSITION,
								m_MPMediaPlayer.getCurrentPosition()); //返回当前播放位置，进度的毫秒数
					} else {
						eIntent.putExtra(EXTRA_POSITION,
								0);
					}
					LocalBroadcastManager.getInstance(this).sendBroadcast(eIntent);
				} else if (oIntent.getAction().equals(ACTION_UPDATE_LIST)) {
					// When a new list arrives, the current track's path is remembered and searched
					// for in it, so a track at index 2 that is now at 5 becomes index 5 without
					// resetting the player. If it isn't found, the index becomes 0 and the player
					// resets.
					if (oIntent.hasExtra("EXTRA_LIST")) {//重置歌单
						String sHash = null;
						if (m_LList != null && !m_LList.isEmpty()) {
							if (m_iSrc < m_LList.size()) {
								sHash = (String) m_LList.get(m_iSrc).get("_data");
							}
						}
						m_LList = (List<Map<String, Object>>) oIntent
								.getSerializableExtra("EXTRA_LIST");
						m_iSrc = -1;
						if (m_LList != null && !m_LList.isEmpty()) {
							for (Iterator<Map<String, Object>> iter = m_LList
									.iterator(); iter.hasNext(); ) {
								Map<String, Object> newItem = iter.next();
								if (newItem.containsKey("_data")
										&& newItem.get("_data").equals(sHash)) {
									// lastIndexOf compares by equals and later matches overwrite
									// earlier ones, so among equal entries the last is chosen.
									m_iSrc = m_LList.lastIndexOf(newItem);
								}
							}
						}
						if (m_iSrc == -1) {
							m_iSrc = 0;
							doReset();
						}
					}
					// An explicit track is applied after any list replacement and always restarts
					// playback from that track.
					if (oIntent.hasExtra(EXTRA_TRACK)) {
						m_iSrc = oIntent.getIntExtra(EXTRA_TRACK, m_iSrc);
						doReset();
						doPlay();
					}
					if (oIntent.hasExtra(EXTRA_MODE)) {
						m_iMode = oIntent.getIntExtra(EXTRA_MODE, m_iMode);
					}
				} else if (oIntent.getAction().equals(ACTION_REQUEST_LIST)) {
					// Sends back the current list and repeat mode.
					Intent eIntent = new Intent().setAction(ACTION_REQUEST_LIST);
					eIntent.putExtra("EXTRA_LIST", (Serializable) m_LList);
					eIntent.putExtra(EXTRA_MODE, m_iMode);
					LocalBroadcastManager.getInstance(this).sendBroadcast(eIntent);
				} else if (oIntent.getAction().equals(ACTION_RELEASE)) {
					// Frees the visualizer, equalizer and player and clears the fields, so the
					// next onCreate builds them again.
					m_VVisualizer.release();
					m_VVisualizer= null;
					m_EEqualizer.release();
					m_EEqualizer= null;
					m_MPMediaPlayer.release();
					m_MPMediaPlayer= null;
				}
			}
		}
	}
}
