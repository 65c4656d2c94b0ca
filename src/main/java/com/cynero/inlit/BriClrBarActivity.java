/*
 * Polls a two-cursor picker view every 200 ms, turns each cursor angle into a colour degree and a
 * brightness degree, and sends an 8-byte frame through MainActivity.valuesend whenever either one
 * changes. Polling starts in onResume only when a Bulb parcel came with the launching intent, and
 * onPause stops it. The menu button and Back both close the screen with RESULT_CANCELED.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.cynero.inlitBT4.R;

import java.util.Arrays;

public class BriClrBarActivity extends Activity {
    private final static String TAG = "BriClrBarActivity";

    private Bulb m_BBulb = null;

    /**
     * Adds 45 to 0..315, so 0 becomes 45 and 315 becomes 360, and maps 315..360 to 0..45. It then
     * folds the band past 270: 250 becomes 295 and then 270, while 300 becomes 345 and then 2.7.
     * Inputs outside 0..360 pass through unchanged.
     */
    private float briUIPanel2HSVPanel(float degree) {
        /**
         * 1.将角度映射到0~360
         */
        if (degree >= 0 && degree <= 315)
            degree += 45;
        else if (degree >= 315 && degree <= 360)
            degree -= 315;

        /**
         * 2-a.抹平起点下方
         * (270~325] 划到 270度
         */
        if (degree > 270 && degree <= 325)
            degree = 270;
        /**
         * 2-b.抹平起点下方
         * (325~360] 划到 2.7度
         */
        if (degree > 325 && degree <= 360)
            degree = 2.7f;

        return degree;
    }

    /**
     * Reverses the direction, then rotates by 90 degrees: 30 becomes 330 and then 60, while 200
     * becomes 160 and then 250.
     */
    private float clrUIPanel2HSVPanel(float degree) {
        /**
         * 1.找出颜色参照
         */
        degree  = 360 - degree;

        /**
         * 2.微调
         */
        if(degree >= 0 && degree < 270)
            degree = (degree + 90);
        else
            degree = (degree - 270);

        return degree;
    }

    private BriClrPickerView mTuner = null;
    private Handler mHandler = null;
    /**
     * The -1 start values only matter until onResume copies the current cursors into both arrays.
     */
    private float[] m_fPrvCursor = {-1, -1};   // 0->色调;1->亮度
    private float[] m_fCurCursor = {-1, -1};
    private static final int NORMAL_POLLING_DELAY_MS = 200;
    private Runnable mRunnable = new Runnable() {
        private int iMsDelay = NORMAL_POLLING_DELAY_MS;

        @Override
        public void run() {
            // Cursor 0 feeds the colour mapping and cursor 1 feeds the brightness mapping,
            // matching index 0 and index 1 of the arrays.
            m_fCurCursor[0] = clrUIPanel2HSVPanel(mTuner.getCursorPosition(0));
            m_fCurCursor[1] = briUIPanel2HSVPanel(mTuner.getCursorPosition(1));

            // Arrays.equals compares the floats element by element, so no frame is sent while
            // neither cursor moves.
            if(!Arrays.equals(m_fPrvCursor,m_fCurCursor))
            {
                Log.d(TAG, String.format("clr:%f, bri:%f", m_fCurCursor[0], m_fCurCursor[1]));

                int iFrameSize = 8;
                byte[] values = new byte[iFrameSize];
                values[0] = 's';
                values[1] = '#';
                values[2] = '#';
                values[3] = '#';
                values[4] = '#';
                values[5] = '*';
                values[6] = 'f';
                values[7] = 'e';
                // The colour degree picks one of three bands below 120, from 120 to 240, and from
                // 240 up. Each band sets bytes 1 and 2 differently, and bytes 3 and 4 keep '#'.
                if(m_fCurCursor[0] < 120)
                {
                    // A brightness of 0 gives 255, 270 gives 0, and 135 gives 127.5, which is cast
                    // to 127.
                    values[1] = (byte)(255 * (1 - (m_fCurCursor[1]/270.0f)));
                    values[2] = (byte)(255 * (1 - (m_fCurCursor[1]/270.0f)));
                }
                else if(120 <= m_fCurCursor[0] && m_fCurCursor[0] < 240)
                {
                    values[1] = (byte)(255 * (1 - (m_fCurCursor[1]/270.0f)));
                    values[2] = (byte)255;
                }
                else
                {
                    // The cast of 255 to a byte stores the bit pattern 0xFF, which Java reads as
                    // -1.
                    values[1] = (byte)255;
                    values[2] = (byte)(255 * (1 - (m_fCurCursor[1]/270.0f)));
                }
                // This overwrites the 'f' set above, so byte 6 is always 0x04.
                values[6] = 0x04;
                MainActivity.valuesend(values);
                m_fPrvCursor[0] = m_fCurCursor[0];
                m_fPrvCursor[1] = m_fCurCursor[1];
            }

            // The runnable reposts itself, so polling continues until onPause removes it.
            mHandler.postDelayed(this, iMsDelay);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_briclrbar);

        ((ImageButton)findViewById(R.id.ib_menu)).setOnClickListener(mOnClickListener);

        mTuner = (BriClrPickerView)findViewById(R.id.tuner_color);
        mTuner.init(new int[]{
                        R.drawable.color_cursor,
                        R.drawable.bright_tip},
                new float[]{
                        0 + 80, 252 - 24, 252 - 24, 625 - 94},
                new float[]{
                        180, 238});
        mHandler = new Handler();

        // The launching intent must carry extras. If there is no "PARCEL" entry, m_BBulb stays
        // null and onResume never starts polling.
        m_BBulb = getIntent().getExtras().getParcelable("PARCEL");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 1.Check whether the device is connected with bulb
        if(m_BBulb == null)
        {
            Log.d(TAG, "没有连接灯泡");
        }
        else
        {
            Log.d(TAG, "有连接灯泡");
            // The post only queues the runnable on this thread. The baseline below is therefore
            // set before the first poll runs, so nothing is sent until a cursor moves.
            mHandler.post(mRunnable);
            m_fCurCursor[0] = clrUIPanel2HSVPanel(mTuner.getCursorPosition(0));
            m_fCurCursor[1] = briUIPanel2HSVPanel(mTuner.getCursorPosition(1));
            m_fPrvCursor[0] = m_fCurCursor[0];
            m_fPrvCursor[1] = m_fCurCursor[1];
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(mHandler != null)
            mHandler.removeCallbacks(mRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ib_menu:
                    BriClrBarActivity.this.onBackPressed();
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }
}
