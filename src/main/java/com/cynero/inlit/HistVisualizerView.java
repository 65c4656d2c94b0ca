/*
 * Draws a bar histogram of the latest value array and turns each update into an eight-byte colour
 * frame sent through MainActivity.valuesend. updateView lays out one vertical line per value,
 * finds the peak among the first 48 values, and sets the channel bytes in bos either by level
 * bands, when MainActivity's colour is all zero, or by scaling BriClrPickActivity.SaveColor. Those
 * channels are then packed into m_lCurData and inverted into the outgoing frame. onDraw reads the
 * view size on its first pass and draws the lines computed by updateView.
 */
package com.cynero.inlit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

public class HistVisualizerView extends RelativeLayout {
	private final static String TAG = "HistVisualizerView";
	/**
	 * Alpha 229 of 255, roughly 90% opaque white.
	 */
	private static final int HISTGRAM_COLOR = Color.argb(229, 255, 255, 255);
	private static final float HISTGRAM_GAP = 1.f;
	/**
	 * Bars grow upward from a baseline at two thirds of the view height.
	 */
	private static final float HISTGRAM_START_FACTOR = 2.f / 3.f;

	/**
	 * Last packed channel value, static so other classes can read it; 0 until the first update.
	 */
	public static long m_lCurData = 0;

	private float m_fViewWidth = -1.f;
	private float m_fViewHeight = -1.f;
	private float m_fHistWidth;

	private float[] m_fPts = null;
	/**
	 * Latest values, treated as 0 to 255 by both the bar layout and the colour logic.
	 */
	private int[] m_bBytes = null;
	private Paint m_PPaint = null;

	int max;

	/**
	 * Working channel buffer: only indexes 1 to 4 are read or written, and they persist between
	 * calls, so the compare-then-store branches keep a running maximum per channel until a branch
	 * zeroes it.
	 */
	public String s0 = "sofxxxxxxxxe";
	public byte[] bos = s0.getBytes();

	public HistVisualizerView(Context context) {
		this(context, null);
	}

	public HistVisualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Log.d(TAG, "HistVisualizerView");

		m_PPaint = new Paint();
		m_PPaint.setStyle(Paint.Style.STROKE);
		m_PPaint.setStrokeJoin(Paint.Join.ROUND);
		m_PPaint.setStrokeCap(Paint.Cap.SQUARE);
		m_PPaint.setColor(HISTGRAM_COLOR);
	}

	public void updateView(int[] bytes) {
		m_bBytes = bytes;
		if (null == m_bBytes) {
			Log.w(TAG, "m_bBytes == null, abort!");
			return;
		}

		// Each value gets an equal slice of the width and the stroke loses a 1-pixel gap: width
		// 480 with 96 values gives offset 5, stroke 4 and bar centres at 2, 7, 12 and so on.
		float fXOffset = m_fViewWidth / m_bBytes.length;
		m_fHistWidth = fXOffset - HISTGRAM_GAP;
		m_PPaint.setStrokeWidth(m_fHistWidth);
		// Four floats per line, x0, y0, x1, y1, as Canvas.drawLines expects.
		m_fPts = new float[m_bBytes.length * 4];
		for (int iter = 0; iter < m_bBytes.length; iter++) {
			m_fPts[iter * 4 + 0] = iter * fXOffset + m_fHistWidth / 2.f;
			m_fPts[iter * 4 + 1] = m_fViewHeight * HISTGRAM_START_FACTOR;
			m_fPts[iter * 4 + 2] = iter * fXOffset + m_fHistWidth / 2.f;
			// With height 300 the baseline is 200; value 51 gives 200 * (1 - 0.2) - 1 = 159, and
			// 255 reaches -1 at the top.
			m_fPts[iter * 4 + 3] = m_fViewHeight * HISTGRAM_START_FACTOR * (1.0f - (float) m_bBytes[iter] / 255.f) - 1.f;
		}
		invalidate();

		int iPeak = 0;
		// Only the first 48 values are scanned, so the array must hold at least 48. iPeak is the
		// index of this update's peak.
		max = 0;
		for (int jj = 0; jj < 48; jj++) {
			if (max < m_bBytes[jj]) {
				max = m_bBytes[jj];
				iPeak = jj;
			}
		}

		// An all-zero MainActivity colour selects the level bands below; any other colour takes
		// the picked-colour scaling.
		if (MainActivity.ired == 0 && MainActivity.igreen == 0 && MainActivity.iblue == 0) {
			// Values from 110 up, and exactly 25, 75 and 90, fall to the last branch. Channels hold
			// 0-255, so they are compared unsigned.
			if (m_bBytes[iPeak] < 25) {// mode1
				bos[1] = 0;
				if ((bos[3] & 0xff) < m_bBytes[iPeak])
					bos[3] = (byte) m_bBytes[iPeak];
				bos[2] = 0;
				bos[4] = 0;
			} else if (m_bBytes[iPeak] > 25 && m_bBytes[iPeak] < 75) {// mode2
				if ((bos[3] & 0xff) < m_bBytes[iPeak])
					bos[3] = (byte) m_bBytes[iPeak];
				bos[1] = 0;
				bos[2] = 0;
				bos[4] = 0;
			} else if (m_bBytes[iPeak] > 90 && m_bBytes[iPeak] < 110) {// mode4
				if ((bos[1] & 0xff) < m_bBytes[iPeak])
					bos[1] = (byte) m_bBytes[iPeak];
				if ((bos[2] & 0xff) < m_bBytes[iPeak])
					bos[2] = (byte) m_bBytes[iPeak];
				bos[3] = 0;
				bos[4] = 0;
			} else if (m_bBytes[iPeak] > 75 && m_bBytes[iPeak] < 90) {// mode3
				if ((bos[1] & 0xff) < m_bBytes[iPeak])
					bos[1] = (byte) m_bBytes[iPeak];
				if ((bos[2] & 0xff) < m_bBytes[iPeak])
					bos[2] = (byte) m_bBytes[iPeak];
				bos[3] = 0;
				if ((bos[4] & 0xff) < m_bBytes[iPeak]) {
					bos[4] = (byte) m_bBytes[iPeak];
				}
				
			} else {// all
				if ((bos[1] & 0xff) < m_bBytes[iPeak])
					bos[1] = (byte) m_bBytes[iPeak];

				if ((bos[2] & 0xff) < m_bBytes[iPeak])
					bos[2] = (byte) m_bBytes[iPeak];

				// In this band bos[3] is set outright, while channels 1, 2 and 4 only rise.
				bos[3] = (byte) m_bBytes[iPeak];

				if ((bos[4] & 0xff) < m_bBytes[iPeak])
					bos[4] = (byte) m_bBytes[iPeak];

			}

		} else {
			// channels come from the picked colour, divided by the peak bar value and doubled
			if (m_bBytes[iPeak] > 0){
				// Integer division by the peak, then doubling: red 200 with peak 50 gives 4, then
				// 8. Doubling keeps only the low 8 bits, so red 200 with peak 1 becomes 144.
				bos[1] = (byte) ((BriClrPickActivity.SaveColor >> 16 & 0xff) / m_bBytes[iPeak]);
				bos[1] *= 2;
				bos[2] = (byte) ((BriClrPickActivity.SaveColor >> 8 & 0xff) / m_bBytes[iPeak]);
				bos[2] *= 2;
				bos[4] = 0;
				bos[3] = (byte) ((BriClrPickActivity.SaveColor >> 0 & 0xff) / m_bBytes[iPeak]);
				bos[3] *= 2;
			}
			

		}

		// Bits 40 to 47 hold 0x91, then bos[3] halved, bos[2], bos[4], bos[1]: channels 1 to 4 of
		// 10, 20, 40, 30 give 0x910014141E0A.
		m_lCurData = 0x910000000000L | (long) ((bos[3] & 0xff)/2 << 24 | (bos[2] & 0xff) << 16 | (bos[4] & 0xff) << 8 | (bos[1] & 0xff) << 0);
		String s0 = "s123456e";
		// Frame template; bytes 1 to 4 are replaced below by inverted channels and byte 6 by 3.
		byte[] bos2 = { 115, 35, 35, 35, 35, 42, 102, 101 };

		// Channels are sent inverted: 0 goes out as 255 and 200 as 55.
		bos2[1] = (byte) (0xff - bos[1]);
		bos2[2] = (byte) (0xff - bos[2]);
		bos2[3] = (byte) (0xff - bos[3]);
		bos2[4] = (byte) (0xff - bos[4]);

		bos2[6] = 3;

		int n = 0;

		// Counting line feeds first sizes bos_new with one extra byte per expansion.
		for (int i = 0; i < bos2.length; i++)

		{
			if (bos2[i] == 10){
				n++;
			}
		}

		byte[] bos_new = new byte[bos2.length + n];
		n = 0;

		// The bound is this local s0's length, 8, equal to bos2.length, so every frame byte is
		// visited.
		for (int i = 0; i < s0.length(); i++) {
			// 将"\n"替换成"\r\n",0x0d和0x0a是回车和换行符
			if (bos2[i] == 10) {
				bos_new[n] = 13;
				n++;
				bos_new[n] = 10;
			} else {
				bos_new[n] = bos2[i];
			}
			n++;
		}

		// Indexes 1 to 4 are copied from bos2 by position after the expansion loop; the mask
		// leaves each byte value unchanged.
		bos_new[1] = (byte) (0xff & bos2[1]);

		bos_new[2] = (byte) (0xff & bos2[2]);

		bos_new[3] = (byte) (0xff & bos2[3]);

		bos_new[4] = (byte) (0xff & bos2[4]);

		// Each updateView call that passes the null check sends one frame.
		MainActivity.valuesend(bos_new);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (null == m_bBytes) {
			Log.w(TAG, "m_bBytes == null, abort!");
			return;
		}

		// Size is read on the first draw, after layout has given the view its dimensions; points
		// computed earlier used the initial -1 size, so bars match the view from the next
		// updateView on.
		if (m_fViewWidth == -1 && m_fViewHeight == -1) {
			m_fViewWidth = getWidth();
			m_fViewHeight = getHeight();
			invalidate();
		} else {
			canvas.drawLines(m_fPts, m_PPaint);
		}
	}

}
