/*
 * Lets the user set one bulb's hue and brightness with the two cursors of a BriClrPickerView, and
 * sends each change to the bulb. A Runnable reposts itself on a Handler every 200 ms from onResume
 * until onPause removes it. Each pass converts the cursor angles to hue and brightness degrees and
 * may send short frames through MainActivity.valuesend. When the packed word m_lCurData differs
 * from the last one sent, it also starts BulbIntentService with an ACTION_WRITE_DATA intent. The
 * poll, the click listener and onResume share m_lCurData, the cursor arrays and m_bSwitch. On
 * pause and on back the cursors are folded into the bulb's mData and save requests follow; back
 * also returns the bulb to the caller.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.cynero.inlitBT4.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BriClrPickActivity extends Activity {
    private final static String TAG = "BriClrActivity";
    /**
     * Colour of the bulb as last returned by onBackPressed; it is set only on a successful return.
     */
    public static long SaveColor = 0;

    /**
     * Holds only m_BBulb, built in onCreate. updateBulbData copies the new word into each entry,
     * and null means no bulb arrived.
     */
    private List<Bulb> m_LBList = null;
    private Bulb m_BBulb = null;
    private String[] m_SAddr = null;

    /**
     * Hue in degrees, saturation and value in 0..1. onResume fixes saturation at 1, the poll fills
     * hue and value, and onBackPressed builds its last frame from it.
     */
    private float[] m_fHSV = null;
    /**
     * Packed bulb word of flag and WRGB fields. m_lPrvData is the last value handed to
     * BulbIntentService, so a write happens only when m_lCurData differs from it.
     */
    private long m_lPrvData = 0;
    private long m_lCurData = 0;

    /* UI Components */
    private BriClrPickerView mTuner = null;

    /* Handler */
    private Handler mHandler = null;
    /**
     * Cursor angles already converted to hue and brightness degrees; each pass compares the
     * previous pair with the current one to detect movement.
     */
    private float[] m_fPrvCursor = { -1, -1 };
    private float[] m_fCurCursor = { -1, -1 };
    /**
     * Set by onResume, the switch button and hue movement. The next pass clears it and sends the
     * frame for the mode the MASK_FLAGS1 bits select: 0 for white, MASK_FLAGS1_MODE for colour.
     */
    private boolean m_bSwitch = false;
    private final static int NORMAL_POLLING_DELAY_MS = 200;
    /**
     * Each pass runs three steps in this order: the pending mode frame, then the frame for a moved
     * cursor, then the service write for a changed word. A switch and a cursor move in the same
     * 200 ms both reach the bulb before the word is compared.
     */
    private Runnable mRunnable = new Runnable() {
        private int delayMs = NORMAL_POLLING_DELAY_MS;

        @Override
        public void run() {
            m_fCurCursor[0] = clrUIPanel2HSVPanel(mTuner.getCursorPosition(0));
            m_fCurCursor[1] = briUIPanel2HSVPanel(mTuner.getCursorPosition(1));

            if (m_bSwitch) {
                byte[] lData;
                m_bSwitch = false;
                int i;

                /* Clr -> Brt */
                if ((m_lCurData & Bulb.MASK_FLAGS1) == 0) {
                    // White mode clears the colour fields and sets only the brightness field.
                    // Example: 135 degrees gives 135*255/270 = 127.5, stored as 127.
                    m_lCurData &= ~Bulb.MASK_WRGB;
                    m_lCurData |= ((long) (briUIPanel2HSVPanel(mTuner.getCursorPosition(1)) * 0xFF / 270F)) << Bulb.SHIFT_WRGB_BRIWHI;

                    ImageButton btnSwitch = (ImageButton) findViewById(R.id.color_switch);
                    btnSwitch.setBackgroundColor(0xFFFFFFFF);

                    // sMsg only supplies the loop length 8. Frame layout is 's', red, green, blue,
                    // white, '*', command byte, 'e'. Here red, green and blue are 0xFF, white is 0
                    // and the command is 0x04.
                    String sMsg = "s123456e";
                    lData = new byte[] { 's', '#', '#', '#', '#', '*','f', 'e' };
                    lData[1] = (byte) (0xFF);
                    lData[2] = (byte) (0xFF);
                    lData[3] = (byte) (0xFF);
                    lData[4] = (byte) (0x0);
                    MainActivity.ired = 0;
                    MainActivity.igreen = 0;
                    MainActivity.iblue = 0;
                    MainActivity.iwhite = 0xFF;
                    lData[6] = (byte) 0x04;
                    // Counts '\n' bytes so buf has room for a '\r' before each of them. The copy
                    // below writes each of the 8 bytes and expands a '\n' into '\r','\n'; with no
                    // '\n' byte, buf equals lData.
                    int   count   =   0;
                    for (i = 0; i < lData.length; i++)
                    {
                        if (lData[i] == '\n')
                        {
                            count++;
                        }
                    }
                    byte[]  buf   =   new   byte[lData.length + count];
                    count   =   0;
                    for (i = 0; i < sMsg.length(); i++)
                    {
                        if (lData[i] == '\n')
                        {
                            buf[count]   =   '\r';
                            count++;
                            buf[count] = '\n';
                        }
                        else
                            buf[count] = lData[i];
                        count++;
                    }


                    // After the copy, bytes 1 to 4 are written again straight from lData.
                    buf[1] = (byte) (lData[1] & 0xFF);
                    buf[2] = (byte) (lData[2] & 0xFF);
                    buf[3] = (byte) (lData[3] & 0xFF);
                    buf[4] = (byte) (lData[4] & 0xFF);

                    MainActivity.valuesend(buf);

                /* Brt -> Clr */
                } else if ((m_lCurData & Bulb.MASK_FLAGS1) == Bulb.MASK_FLAGS1_MODE) {
                    // Colour mode takes hue and value from the cursors as they stand now;
                    // saturation keeps the 1 set by onResume or updateBulbData.
                    m_fHSV[0] = clrUIPanel2HSVPanel(mTuner.getCursorPosition(0));
                    m_fHSV[2] = briUIPanel2HSVPanel(mTuner.getCursorPosition(1)) / 270F;

                    m_lCurData &= ~Bulb.MASK_WRGB;
                    // Alpha 0 leaves the int's top byte empty, and only bits under MASK_WRGB enter
                    // the word.
                    m_lCurData |= Color.HSVToColor(0, m_fHSV) & Bulb.MASK_WRGB;
                    ImageButton btnSwitch = (ImageButton) findViewById(R.id.color_switch);
                    // The switch button shows the hue at full brightness; m_fHSV, the data and
                    // the frame keep the real brightness.
                    btnSwitch.setBackgroundColor(Color.HSVToColor(0xFF, new float[] { m_fHSV[0], m_fHSV[1], 1 }));

                    String sMsg = "s123456e";
                    lData = new byte[] { 's', '#', '#', '#', '#', '*','f', 'e' };
                    // Each byte is 255 minus the channel, because the subtraction binds before the
                    // mask. Example: red 200 gives 55, and a full channel gives 0.
                    lData[1] = (byte) (0xFF-(Color.HSVToColor(0, m_fHSV) >> 16) & 0xFF);
                    lData[2] = (byte) (0xFF-(Color.HSVToColor(0, m_fHSV) >> 8) & 0xFF);
                    lData[3] = (byte) (0xFF-(Color.HSVToColor(0, m_fHSV) >> 0) & 0xFF);
                    lData[4] = (byte) 0xFF;
                    lData[6] = (byte) 0x04;
                    int   count   =   0;
                    for (i = 0; i < lData.length; i++)
                    {
                        if (lData[i] == '\n')
                        {
                            count++;
                        }
                    }
                    byte[]  buf   =   new   byte[lData.length + count];
                    count   =   0;
                    for (i = 0; i < sMsg.length(); i++)
                    {
                        if (lData[i] == '\n')
                        {
                            buf[count]   =   '\r';
                            count++;
                            buf[count] = '\n';
                        }
                        else
                            buf[count] = lData[i];
                        count++;
                    }


                    buf[1] = (byte) (lData[1] & 0xFF);
                    buf[2] = (byte) (lData[2] & 0xFF);
                    buf[3] = (byte) (lData[3] & 0xFF);
                    buf[4] = (byte) (lData[4] & 0xFF);
                    // These store the channel bytes just sent, already inverted.
                    MainActivity.ired = buf[1];
                    MainActivity.igreen = buf[2];
                    MainActivity.iblue = buf[3];
                    MainActivity.iwhite = buf[4];
                    MainActivity.valuesend(buf);
                }
            }

            // Runs when either cursor moved since the last pass; Arrays.equals compares both
            // angles exactly.
            if(!(Arrays.equals(m_fPrvCursor, m_fCurCursor))){
                byte[] lData;
                int i;
                Log.d(TAG,
                        String.format("clr[Degree]:%f, bri[Degree]:%f",
                                m_fCurCursor[0], m_fCurCursor[1]));
                // Moving the hue cursor switches to colour mode and makes the next pass resend the
                // colour frame. Moving only the brightness cursor keeps the mode.
                if (m_fPrvCursor[0] != m_fCurCursor[0]) {
                    m_lCurData &= ~Bulb.MASK_FLAGS1;
                    m_lCurData |= Bulb.MASK_FLAGS1_MODE;
                    m_bSwitch = true;
                }
                m_lCurData |= Bulb.MASK_FLAGS_SMT;
                // The current angles become the previous ones before use, so one position is
                // handled once.
                System.arraycopy(m_fCurCursor, 0, m_fPrvCursor, 0, 2);

                m_fHSV[0] = m_fPrvCursor[0];
                // Brightness degrees map to value by dividing by 270, so 135 gives 0.5.
                m_fHSV[2] = m_fCurCursor[1] / 270F;

                m_lCurData &= ~Bulb.MASK_WRGB;
                if ((m_lCurData & Bulb.MASK_FLAGS1) == 0) {
                    // White mode keeps only the brightness field: value 0.5 times 255 is cast to
                    // 127. The shift binds before the mask.
                    m_lCurData |= ((long) (m_fHSV[2] * 0xFF)) << Bulb.SHIFT_WRGB_BRIWHI & Bulb.MASK_WRGB;
                } else if ((m_lCurData & Bulb.MASK_FLAGS1) == Bulb.MASK_FLAGS1_MODE) {
                    m_lCurData |= Color.HSVToColor(0, m_fHSV) & Bulb.MASK_WRGB;
                }

                String sMsg = "s123456e";
                lData = new byte[] { 's', '#', '#', '#', '#', '*','f', 'e' };
                // Each byte is 255 minus the word's field, so in white mode the cleared colour
                // fields go out as 0xFF.
                lData[1] = (byte) (0xFF -((m_lCurData >> Bulb.SHIFT_WRGB_RED) & 0xFF));
                lData[2] = (byte) (0xFF -((m_lCurData >> Bulb.SHIFT_WRGB_GREEN) & 0xFF));
                lData[3] = (byte) (0xFF -((m_lCurData >> Bulb.SHIFT_WRGB_BLUE) & 0xFF));
                lData[4] = (byte) (0xFF -((m_lCurData >> Bulb.SHIFT_WRGB_BRIWHI) & 0xFF));
                lData[6] = (byte) 0x04;
                int   count   =   0;
                for (i = 0; i < lData.length; i++)
                {
                    if (lData[i] == '\n')
                    {
                        count++;
                    }
                }
                byte[]  buf   =   new   byte[lData.length + count];
                count   =   0;
                for (i = 0; i < sMsg.length(); i++)
                {
                    if (lData[i] == '\n')
                    {
                        buf[count]   =   '\r';
                        count++;
                        buf[count] = '\n';
                    }
                    else
                        buf[count] = lData[i];
                    count++;
                }


                buf[1] = (byte) (lData[1] & 0xFF);
                buf[2] = (byte) (lData[2] & 0xFF);
                buf[3] = (byte) (lData[3] & 0xFF);
                buf[4] = (byte) (lData[4] & 0xFF);
                MainActivity.valuesend(buf);
            }

            // Any change from the steps above leads to one service write, including a newly set
            // MASK_FLAGS_SMT bit alone.
            if (m_lPrvData != m_lCurData) {
                // MASK_FLAGS_CLR is set before the copy, so m_lPrvData includes it and that bit
                // alone causes no further write.
                m_lCurData |= Bulb.MASK_FLAGS_CLR;
                m_lPrvData = m_lCurData;

                Bulb.print(TAG, m_lCurData);

                {
                    // The write intent travels inside a service intent under EXTRA_ORIGIN_INTENT.
                    Intent oIntent = new Intent();
                    oIntent.setAction("ACTION_WRITE_DATA");
                    oIntent.putExtra("EXTRA_DEVICE_IP_ADDR",
                            m_SAddr);
                    {
                        oIntent.putExtra("EXTRA_DATA_TYPEOF",
                                "EXTRA_DATA_CLR_B");
                        oIntent.putExtra("EXTRA_DATA_CLR_B",
                                m_lCurData);
                    }
                    Intent oService = new Intent(BriClrPickActivity.this,
                            BulbIntentService.class);
                    oService.putExtra("EXTRA_ORIGIN_INTENT", oIntent);
                    startService(oService);
                }
            }

            // Reposts itself; only removeCallbacks in onPause stops the loop.
            mHandler.postDelayed(this, delayMs);
        }
    };

    //-----------------------------------------------------------------------------
    //
    //  Function        : onCreate
    //  Description     : 전체 초기화
    //
    //-----------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_briclrpick);

        ImageButton btnMenuBack = (ImageButton) findViewById(R.id.ib_menu);
        btnMenuBack.setOnClickListener(mOnClickListener);

        ImageButton btnMenuSwitch = (ImageButton) findViewById(R.id.color_switch);
        btnMenuSwitch.setOnClickListener(mOnClickListener);

        mTuner = (BriClrPickerView) findViewById(R.id.tuner_color);
        mTuner.init(new int[] { R.drawable.color_cursor, R.drawable.bright_tip }, new float[] { 80F, 228F, 228F, 531F },
                new float[] { 180F, 238F });

        m_fHSV = new float[3];
        mHandler = new Handler();

        // The starting intent must carry extras. With no "PARCEL" bulb, m_BBulb and m_LBList stay
        // null, and onResume, onPause and onBackPressed skip their bulb updates.
        m_BBulb = getIntent().getExtras().getParcelable("PARCEL");
        if (m_BBulb == null) {
            Log.e(TAG, "m_BBulb == null, abort proceding!");
            return;
        }
        m_LBList = new ArrayList<Bulb>(Arrays.asList(m_BBulb));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume >>>>>");

        if (m_BBulb == null) {
            Log.d(TAG, "m_BBulb == null, abort!");
            return;
        }

        // Only the bulb's hue is kept: saturation is forced to 1 and value to 0.5, so the
        // brightness cursor opens at mid-range.
        Color.colorToHSV((int) m_BBulb.getColor(), m_fHSV);
        m_fHSV[1] = 1;
        m_fHSV[2] = 0.5F;

        mTuner.setCursorPosition(0, clrHSVPanel2UIPanel(m_fHSV[0]));
        // 0.5 * 270 = 135 brightness degrees, placed at UI angle 90.
        mTuner.setCursorPosition(1, briHSVPanel2UIPanel(m_fHSV[2] * 270));

        // Both arrays are read back from the view and made equal, so the first pass sees no
        // movement.
        m_fCurCursor[0] = m_fPrvCursor[0] = clrUIPanel2HSVPanel(mTuner.getCursorPosition(0));
        m_fCurCursor[1] = m_fPrvCursor[1] = briUIPanel2HSVPanel(mTuner.getCursorPosition(1));

        Log.d(TAG, String.format("clr:%f, bri:%f", m_fCurCursor[0], m_fCurCursor[1]));

        // Prv and Cur start equal with MASK_FLAGS_DIR set, so no service write happens until
        // something changes.
        m_lPrvData = m_lCurData = m_BBulb.mData | Bulb.MASK_FLAGS_DIR;
        // Makes the first pass send the frame for the bulb's stored mode.
        m_bSwitch = true;
        mHandler.post(mRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause >>>>>");

        // updateBulbData must run first, because saveBulbData sends m_BBulb.mData.
        updateBulbData();
        saveBulbData();

        if (mHandler != null)
            mHandler.removeCallbacks(mRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Rotates the UI angle by 45 degrees into 0..270 brightness degrees, then snaps the gap above
     * 270: up to 325 becomes 270, higher becomes 2.7. Examples: UI 90 gives 135, UI 250 gives 295
     * then 270, UI 300 gives 345 then 2.7, and UI 330 gives 15.
     */
    private float briUIPanel2HSVPanel(float fDegree) {
        if (fDegree >= 0 && fDegree <= 315) {
            fDegree += 45;
        } else if (fDegree >= 315 && fDegree <= 360) {
            fDegree -= 315;
        }

        if (fDegree > 270 && fDegree <= 325) {
            fDegree = 270;
        } else if (fDegree > 325 && fDegree <= 360) {
            fDegree = 2.7F;
        }

        return fDegree;
    }

    private float briHSVPanel2UIPanel(float fDegree) {
        // Undoes the rotation of briUIPanel2HSVPanel after raising values below 2.7 to 2.7.
        // Example: 135 gives 90, and 30 gives 345, which maps back to 30.
        if (fDegree < 2.7F) {
            fDegree = 2.7F;
        }

        if (fDegree >= 0 && fDegree <= 45) {
            fDegree += 315;
        } else {
            fDegree -= 45;
        }

        return fDegree;
    }

    /**
     * Maps the UI angle to hue as 450 minus the angle, wrapped into 0..360. Examples: UI 0 gives
     * 90, UI 90 gives 0, and UI 180 gives 270.
     */
    private float clrUIPanel2HSVPanel(float fDegree) {
        fDegree = 360 - fDegree;
        if (fDegree >= 0 && fDegree < 270) {
            fDegree += 90;
        } else {
            fDegree -= 270;
        }

        return fDegree;
    }

    /**
     * Same formula as clrUIPanel2HSVPanel; applying it twice returns the input, so it serves as
     * the inverse. Example: hue 0 gives UI 90, which maps back to hue 0.
     */
    private float clrHSVPanel2UIPanel(float fDegree) {
        fDegree = 360 - fDegree;
        if (fDegree >= 0 && fDegree < 270) {
            fDegree += 90;
        } else {
            fDegree -= 270;
        }

        return fDegree;
    }

    private void updateBulbData() {
        if (m_BBulb == null)
            return;

        m_fCurCursor[0] = clrUIPanel2HSVPanel(mTuner.getCursorPosition(0));
        m_fCurCursor[1] = briUIPanel2HSVPanel(mTuner.getCursorPosition(1));

        m_fHSV[0] = m_fCurCursor[0];
        m_fHSV[1] = 1;
        m_fHSV[2] = 1;

        // Keeps the flag bits of m_lCurData and replaces the colour fields with the hue at full
        // saturation and value. Brightness is passed as the alpha argument: 270 degrees gives 255,
        // and 135 gives 127. Only bits under MASK_WRGB are kept.
        m_BBulb.mData = m_lCurData & ~Bulb.MASK_WRGB;
        m_BBulb.mData |= Color
                .HSVToColor((int) (m_fCurCursor[1] * 0xFF / 270), m_fHSV)
                & Bulb.MASK_WRGB;

        Log.d(TAG, String.format("m_BBulb.mData = %x", m_BBulb.mData));

        if (m_LBList != null) {
            // Every bulb in the list gets the same word; here the list holds only m_BBulb.
            for (Bulb ele_LBList : m_LBList) {
                ele_LBList.mData = m_BBulb.mData;
            }
        }
    }

    private void saveBulbData() {
        if (m_BBulb == null || m_LBList == null)
            return;

        // Both sends below share these two intents. The second block overwrites the type and
        // origin extras, while the EXTRA_DATA_CLR_B extra from the first stays in oIntent.
        Intent oIntent = new Intent();
        Intent oService = new Intent(BriClrPickActivity.this, BulbIntentService.class);

        oIntent.setAction("ACTION_WRITE_DATA");
        oIntent.putExtra("EXTRA_DEVICE_IP_ADDR", m_SAddr);
        {
            // The live word goes out with MASK_FLAGS_SAVE set, and m_lCurData itself is left
            // unchanged.
            long lDataTmp = m_lCurData;
            lDataTmp |= Bulb.MASK_FLAGS_SAVE;
            oIntent.putExtra("EXTRA_DATA_TYPEOF",
                    "EXTRA_DATA_CLR_B");
            oIntent.putExtra("EXTRA_DATA_CLR_B",
                    lDataTmp);
            oService.putExtra("EXTRA_ORIGIN_INTENT", oIntent);
            startService(oService);
        }
        {
            // The bulb word folded by updateBulbData goes out with MASK_FLAGS1_SAVE set.
            long lDataTmp = m_BBulb.mData;
            lDataTmp |= Bulb.MASK_FLAGS1_SAVE;
            Log.d(TAG, String.format("Flg:%x; Mod:%x; Whi:%x; Red:%x; Gre:%x; Blu:%x",
                    (lDataTmp & Bulb.MASK_FLAGS), (lDataTmp & Bulb.MASK_FLAGS1),
                    (lDataTmp & Bulb.MASK_WRGB_BRIWHI), (lDataTmp & Bulb.MASK_WRGB_RED),
                    (lDataTmp & Bulb.MASK_WRGB_GREEN), (lDataTmp & Bulb.MASK_WRGB_BLUE)));
            oIntent.putExtra("EXTRA_DATA_TYPEOF",
                    "EXTRA_DATA_CLR_E");
            oIntent.putExtra("EXTRA_DATA_CLR_E",
                    lDataTmp);
            oService.putExtra("EXTRA_ORIGIN_INTENT", oIntent);
            startService(oService);
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick >>>>>");

            switch (v.getId()) {
                case R.id.ib_menu: {
                    onBackPressed();
                } break;

                case R.id.color_switch: {
                    // Toggles the mode: 0 becomes MASK_FLAGS1_MODE, and any non-zero value of
                    // those bits becomes 0.
                    if ((m_lCurData & Bulb.MASK_FLAGS1) == 0) {
                        m_lCurData &= ~Bulb.MASK_FLAGS1;
                        m_lCurData |= Bulb.MASK_FLAGS1_MODE;
                    } else {
                        m_lCurData &= ~Bulb.MASK_FLAGS1;
                        m_lCurData |= 0x000000000L;
                    }

                    // Marks the current cursors as handled so the next pass sees no movement; a
                    // hue difference there would force colour mode again.
                    System.arraycopy(m_fCurCursor, 0, m_fPrvCursor, 0, 2);

                    m_bSwitch = true;
                } break;
            }
        }
    };

    /**
     * Sends a last frame from m_fHSV with command byte 0x05 instead of 0x04, then returns the bulb
     * as the result, as MenuActivity reads it, and keeps its colour in SaveColor.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed >>>>>");
        byte[] lData;
        String sMsg = "s123456e";
        lData = new byte[] { 's', '#', '#', '#', '#', '*','f', 'e' };
        lData[1] = (byte) (0xFF-(Color.HSVToColor(0, m_fHSV) >> 16) & 0xFF);
        lData[2] = (byte) (0xFF-(Color.HSVToColor(0, m_fHSV) >> 8) & 0xFF);
        lData[3] = (byte) (0xFF-(Color.HSVToColor(0, m_fHSV) >> 0) & 0xFF);
        lData[4] = (byte) 0xFF;
        lData[6] = (byte) 0x05;
        int   count   =   0;
        for (int i = 0; i < lData.length; i++)
        {
            if (lData[i] == '\n')
            {
                count++;
            }
        }
        byte[]  buf   =   new   byte[lData.length + count];
        count   =   0;
        for (int i = 0; i < sMsg.length(); i++)
        {
            if (lData[i] == '\n')
            {
                buf[count]   =   '\r';
                count++;
                buf[count] = '\n';
            }
            else
                buf[count] = lData[i];
            count++;
        }


        buf[1] = (byte) (lData[1] & 0xFF);
        buf[2] = (byte) (lData[2] & 0xFF);
        buf[3] = (byte) (lData[3] & 0xFF);
        buf[4] = (byte) (lData[4] & 0xFF);
        MainActivity.ired = buf[1];
        MainActivity.igreen = buf[2];
        MainActivity.iblue = buf[3];
        MainActivity.iwhite = buf[4];
        MainActivity.valuesend(buf);
        // The bulb word is folded after the frame is sent, then returned below.
        updateBulbData();

        // m_LBList is null exactly when onCreate found no bulb.
        if (m_LBList == null) {
            Log.w(TAG, "m_BBulb == null, abort update procedure!");
            setResult(RESULT_CANCELED);
        } else {
            Intent oIntent = new Intent();
            setResult(RESULT_OK, oIntent.putExtra("PARCEL", m_BBulb));
            SaveColor = m_BBulb.getColor();
        }
        // finish() still leads to onPause, which repeats updateBulbData and sends the save
        // requests.
        finish();
    }
}
