/*
 * Turns microphone input into light frames. Tapping iv_mic_base starts an AudioRecord and a worker
 * thread that reads 8 kHz 16-bit mono buffers, takes each buffer's peak and posts it to the UI
 * thread, where sendLevel builds a frame for MainActivity.valuesend. The UI and worker threads
 * share the m_bRecording flag. stopRecording clears it, joins the thread and only then releases
 * the recorder, and onPause calls it so recording stops when the screen is left.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cynero.inlitBT4.R;

/**
 * Drives the bulbs from the microphone: each recorded buffer's peak becomes one light frame.
 */
public class MicrophoneActivity extends Activity {
	private static final String TAG = "MicrophoneActivity";
	private static final int SAMPLE_RATE = 8000;

	private ImageView m_IVMic;
	private AudioRecord m_ARRecord = null;
	private Thread m_TThread = null;
	/**
	 * volatile, so the worker thread sees the UI thread clear it.
	 */
	private volatile boolean m_bRecording = false;

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_menu:
				onBackPressed();
				break;
			case R.id.iv_mic_base:
				if (m_bRecording) {
					stopRecording();
				} else {
					startRecording();
				}
				break;
			default:
				break;
			}
		}
	};

	private void startRecording() {
		int iSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		m_ARRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, iSize);
		m_ARRecord.startRecording();
		m_bRecording = true;
		m_IVMic.setImageResource(R.drawable.record_on);

		final AudioRecord record = m_ARRecord;
		// getMinBufferSize counts bytes and each 16-bit sample takes two, so the buffer holds
		// iSize/2 samples.
		final short[] buffer = new short[iSize / 2];
		m_TThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (m_bRecording) {
					int iRead = record.read(buffer, 0, buffer.length);
					// A negative count is an error code and ends the thread; a count of zero just
					// gives a peak of 0.
					if (iRead < 0) {
						Log.e(TAG, "AudioRecord.read error " + iRead);
						break;
					}
					int iPeak = 0;
					for (int i = 0; i < iRead; i++) {
						// Math.abs works on the value widened to int, so -32768 gives 32768
						// instead of overflowing.
						iPeak = Math.max(iPeak, Math.abs(buffer[i]));
					}
					// Full scale 32768 maps to 255.
					final int iLevel = iPeak * 255 / 32768;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked again on the UI thread, because levels posted just before
							// stopRecording can run after it; those are dropped.
							if (m_bRecording)
								sendLevel(iLevel);
						}
					});
				}
			}
		});
		m_TThread.start();
	}

	private void stopRecording() {
		// The flag is cleared before join so the loop exits after its current read. release waits
		// for join so the thread never reads from a released recorder.
		m_bRecording = false;
		m_ARRecord.stop();
		try {
			m_TThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		m_ARRecord.release();
		m_ARRecord = null;
		m_IVMic.setImageResource(R.drawable.record_off);
	}

	/**
	 * Sends the level in HistVisualizerView's frame form, each channel as 0xFF minus its value. The
	 * picked colour and white (kept in MainActivity as the inverted bytes they were sent as) are
	 * scaled by the level; with no colour picked, white goes to the level.
	 */
	private void sendLevel(int iLevel) {
		byte[] bData = { 's', '#', '#', '#', '#', '*', 3, 'e' };
		if (MainActivity.ired == 0 && MainActivity.igreen == 0 && MainActivity.iblue == 0) {
			// The colour channels go out as 0xFF, which is off. White is inverted, so level 255
			// sends 0x00 and silence sends 0xFF.
			bData[1] = bData[2] = bData[3] = (byte) 0xFF;
			bData[4] = (byte) (0xFF - iLevel);
		} else {
			// Each channel moves from 0xFF at level 0 toward its stored byte at level 255, and &
			// 0xFF reads the stored value as 0..255. For a stored 0x5F at level 127: 160*127/255 =
			// 79, and 255-79 = 176 goes out as 0xB0.
			bData[1] = (byte) (0xFF - (0xFF - (MainActivity.ired & 0xFF)) * iLevel / 255);
			bData[2] = (byte) (0xFF - (0xFF - (MainActivity.igreen & 0xFF)) * iLevel / 255);
			bData[3] = (byte) (0xFF - (0xFF - (MainActivity.iblue & 0xFF)) * iLevel / 255);
			bData[4] = (byte) (0xFF - (0xFF - (MainActivity.iwhite & 0xFF)) * iLevel / 255);
		}
		MainActivity.valuesend(bData);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_microphone);

		((ImageButton) findViewById(R.id.ib_menu)).setOnClickListener(mOnClickListener);
		m_IVMic = (ImageView) findViewById(R.id.iv_mic_base);
		m_IVMic.setImageResource(R.drawable.record_off);
		m_IVMic.setOnClickListener(mOnClickListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only stops when running, because stopRecording needs a live recorder and thread.
		if (m_bRecording) {
			stopRecording();
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
