/*
 * Draws a circular brightness dial whose draggable cursor views ride on concentric tracks, and
 * turns touch angles into stored cursor degrees. init(int[], float[], float[]) creates a TextView
 * for each cursor id other than -1 and keeps the caller's track-bound and cursor-radius arrays.
 * The first onDraw rescales those arrays against the width of the sibling iv_panel, then builds
 * the arc gradient and bounds and places the cursors. A touch picks a track by its distance from
 * the centre and writes a degree. updateView maps each degree to x,y margins and invalidates, and
 * onDraw then sweeps the arc and writes a percentage onto the last cursor. Degrees run clockwise
 * on screen, with 0 at the left of the centre.
 */
package com.cynero.inlit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynero.inlitBT4.R;

/**
 * As a RelativeLayout it holds the cursor TextViews as children and moves them by changing their
 * left and top margins.
 */
@SuppressLint("ClickableViewAccessibility")
public class BriClrPickerView extends RelativeLayout{
    /*
     * Definition for constant value
     * */
    private static final String TAG = "BriClrPickerView";

    /*
     * Definition for member value
     * */
    private Context                             m_CContext          = null;
    /**
     * One layout-params object per cursor, kept so updateView can change the margins and reapply
     * them; an entry stays null where the id was -1.
     */
    private LayoutParams[]                      mLPParams           = null;
    /*  Cursor views                                                */
    private TextView[]                          m_IVCursors         = null;
    /*  Inner/outer radius pairs of the tracks                      */
    private float[]                             m_fTracksCfgDp      = null;
    /*  Radius of each cursor                                       */
    private float[]                             m_fCursorsPosDp     = null;
    /*  Paint for the brightness arc                                */
    private Paint                               m_PPaint            = null;
    /*  Bounds of the brightness arc                                */
    private RectF                               m_RFArc             = null;
    /*  Color Filter                                                */
    private ColorFilter                         m_CFFilter          = null;
    /*  Width, Height of tuner                                      */
    private float                               mTunerWidthDp       = -1.0f;
    private float                               mTunerHeightDp      = -1.0f;
    /**
     * Set once in onDraw as 531 divided by the width of iv_panel; track bounds and cursor radii
     * are divided by it.
     */
    private float                               mImgScaleRatio;
    /*  Center position of cursors                                  */
    private float[]                             m_fCursorsXDp       = null;
    private float[]                             m_fCursorsYDp       = null;
    /*  Degree of cursors                                           */
    private float[]                             m_fCursorsDegree    = null;
    /*  active cursor index                                         */
    private int                                 m_iActIndex         = -1;

    /*
     * Building Block
     * */
    public BriClrPickerView(Context context) {
        super(context);
        init(context);
    }

    public BriClrPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Shared setup for both constructors: an anti-aliased stroke paint 15 px wide and an empty arc
     * rectangle; the shader and arc bounds are filled in on the first onDraw, once the view has a
     * size.
     */
    private void init(Context context) {
        m_CContext = context;

        // Multiplying by white and adding black leaves each colour channel as it is.
        m_CFFilter = new LightingColorFilter(0xFFFFFFFF, 0xFF000000);
        m_PPaint = new Paint();
        m_PPaint.setAntiAlias(true);
        m_PPaint.setStyle(Paint.Style.STROKE);
        m_PPaint.setStrokeWidth(15);
        m_PPaint.setColorFilter(m_CFFilter);
        m_RFArc = new RectF();

        // The -1 pair is the sentinel that makes onDraw run its one-time sizing.
        mTunerWidthDp = -1.0f;
        mTunerHeightDp = -1.0f;
    }

    /*
     * Public method
     * */
    public void init(int[] iCursorIds, float[] fTracksCfgPx, float[] fCursorsPosPx) {
        // Must run before the view is used. updateView, onDraw and onTouchEvent index the cursor
        // views, the inner/outer pairs in fTracksCfgPx and the radii in fCursorsPosPx by the same
        // cursor index, and onDraw pairs the last degree with the last view. So iCursorIds.length
        // and fCursorsPosPx.length have to equal fTracksCfgPx.length / 2. A -1 id leaves that slot
        // without a view, but its degree is still tracked.
        m_IVCursors = new TextView[iCursorIds.length];
        mLPParams = new LayoutParams[iCursorIds.length];
        for (int iIter = 0; iIter < iCursorIds.length; iIter++) {
            if (iCursorIds[iIter] != -1) {
                mLPParams[iIter] = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // Starts at -100,-100, outside the view, until updateView works out the real
                // margins.
                mLPParams[iIter].leftMargin = -100;
                mLPParams[iIter].topMargin = -100;
                m_IVCursors[iIter] = new TextView(m_CContext);
                m_IVCursors[iIter].setBackgroundResource(iCursorIds[iIter]);
                m_IVCursors[iIter].setGravity(Gravity.CENTER_HORIZONTAL);
                m_IVCursors[iIter].setTextColor(Color.WHITE);
                m_IVCursors[iIter].setTypeface(Typeface.DEFAULT_BOLD);
                m_IVCursors[iIter].setLayoutParams(mLPParams[iIter]);
                addView(m_IVCursors[iIter]);
            }
        }
        // The caller's arrays are kept, not copied; the first onDraw divides their entries in
        // place, so the caller's arrays end up holding the converted values.
        m_fTracksCfgDp = fTracksCfgPx;
        m_fCursorsPosDp = fCursorsPosPx;
        // Each cursor has two track values (inner and outer radius), hence length / 2.
        m_fCursorsXDp = new float[m_fTracksCfgDp.length / 2];
        m_fCursorsYDp = new float[m_fTracksCfgDp.length / 2];
        m_fCursorsDegree = new float[m_fTracksCfgDp.length / 2];
        if (m_fCursorsDegree != null) {
            for (int iIter = 0; iIter < m_fCursorsDegree.length; iIter++) {
                // 315 puts every cursor at the lower left, which onDraw reads as a 0% sweep for
                // the last cursor.
                setCursorPosition(iIter, 315.0f);
            }
        }
    }

    /**
     * Only stores the degree; nothing moves on screen until updateView runs. Before
     * init(int[],...) the call is ignored.
     */
    public void setCursorPosition(int iIndex, float fDegree) {
        if (m_fCursorsDegree != null) {
            m_fCursorsDegree[iIndex] = fDegree;
        }
    }

    /**
     * Returns the stored degree, which updateView may have clamped for the last cursor.
     */
    public float getCursorPosition(int iIndex) {
        return m_fCursorsDegree[iIndex];
    }

    /**
     * Turns a degree into a point on a circle of radius m_fCursorsPosDp[iIndex] around the view
     * centre. The quadrant iPhrase picks the sin/cos pairing: 0 is left, 90 top, 180 right and 270
     * bottom. A degree of 360 falls to the default case and lands back on the left. Example: in a
     * 400x400 view with radius 100, degree 90 is case 1 with a zero remainder, so x = 200 + 0*100
     * = 200 and y = 200 - 1*100 = 100.
     */
    public void calcCursorPosition(int iIndex, float fDegree) {
        int iPhrase = (int)(fDegree / 90.0f);
        float fRadian = (float)((fDegree - iPhrase * 90) * Math.PI / 180.0);
        switch (iPhrase) {
            case 1:
                m_fCursorsXDp[iIndex] = (float)Math.sin(fRadian);
                m_fCursorsYDp[iIndex] = (float)-Math.cos(fRadian);
                break;
            case 2:
                m_fCursorsXDp[iIndex] = (float)Math.cos(fRadian);
                m_fCursorsYDp[iIndex] = (float)Math.sin(fRadian);
                break;
            case 3:
                m_fCursorsXDp[iIndex] = (float)-Math.sin(fRadian);
                m_fCursorsYDp[iIndex] = (float)Math.cos(fRadian);
                break;
            default:
                m_fCursorsXDp[iIndex] = (float)-Math.cos(fRadian);
                m_fCursorsYDp[iIndex] = (float)-Math.sin(fRadian);
                break;
        }
        // Scale the unit direction by the radius and shift it to the centre. Until the first
        // onDraw stores the size, the width and height are still -1.
        m_fCursorsXDp[iIndex] = mTunerWidthDp  / 2.0f + m_fCursorsXDp[iIndex] * m_fCursorsPosDp[iIndex];
        m_fCursorsYDp[iIndex] = mTunerHeightDp / 2.0f + m_fCursorsYDp[iIndex] * m_fCursorsPosDp[iIndex];
    }

    public void setCursorColor() {

    }

    /**
     * Keeps the last cursor out of the bottom gap between 225 and 315: 280 snaps to 315 and 260
     * snaps to 225. Every cursor's point is then recomputed and its view recentred, and invalidate
     * makes onDraw redraw the arc.
     */
    public void updateView() {
        if (m_IVCursors != null) {
            for (int iIter = 0; iIter < m_IVCursors.length; iIter++) {
                if (iIter == (m_IVCursors.length - 1)) {
                    if ((m_fCursorsDegree[iIter] >= 270) && (m_fCursorsDegree[iIter] < 315)) {
                        m_fCursorsDegree[iIter] = 315;
                    }
                    else if ((m_fCursorsDegree[iIter] > 225) && (m_fCursorsDegree[iIter] <= 270)) {
                        m_fCursorsDegree[iIter] = 225;
                    }
                }
                calcCursorPosition(iIter, m_fCursorsDegree[iIter]);
                if (m_IVCursors[iIter] != null) {
                    // Margins give the top-left corner, so half the cursor's size is taken off to
                    // centre it on the point; a 40 px wide cursor at x 200 gets leftMargin 180.
                    mLPParams[iIter].leftMargin = (int)(m_fCursorsXDp[iIter] - m_IVCursors[iIter].getWidth() / 2);
                    mLPParams[iIter].topMargin = (int)(m_fCursorsYDp[iIter] - m_IVCursors[iIter].getHeight() / 2);
                    m_IVCursors[iIter].setLayoutParams(mLPParams[iIter]);
                }
            }
        }
        invalidate();
    }

    /**
     * After the one-time setup, each draw sweeps the arc for the last cursor and shows its
     * percentage as that cursor's text.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Both values are -1 only until this block stores the real size, so the in-place rescaling
        // runs just once.
        if ((mTunerWidthDp == -1.0f) && (mTunerHeightDp == -1.0f)) {
            mTunerWidthDp = this.getWidth();
            mTunerHeightDp = this.getHeight();
            //calc scale ratio of image of resource
            mImgScaleRatio = (float)531 / ((View)getParent()).findViewById(R.id.iv_panel).getWidth();
            //convert dp value
            if (m_fTracksCfgDp != null) {
                // Example: an iv_panel 354 px wide gives a ratio of 531 / 354 = 1.5, so a track
                // bound of 150 becomes 100.
                for (int iIter = 0; iIter < m_fTracksCfgDp.length; iIter++) {
                    m_fTracksCfgDp[iIter] = m_fTracksCfgDp[iIter] / mImgScaleRatio;
                }
            }
            if (m_fCursorsPosDp != null) {
                for (int iIter = 0; iIter < m_fCursorsPosDp.length; iIter++) {
                    m_fCursorsPosDp[iIter] = m_fCursorsPosDp[iIter] / mImgScaleRatio;
                }
            }
            // The gradient turns around the view centre, starting at the 3 o'clock direction, with
            // a stop at each eighth of a turn, so the colour under the arc depends on its angle.
            m_PPaint.setShader(new SweepGradient(mTunerWidthDp / 2, mTunerHeightDp / 2,
                    new int[] {
                            Color.argb(255, 223, 223, 223),
                            Color.argb(255, 255, 255, 255),
                            Color.argb(255, 31, 31, 31),
                            Color.argb(255, 63, 63, 63),
                            Color.argb(255, 95, 95, 95),
                            Color.argb(255, 127, 127, 127),
                            Color.argb(255, 159, 159, 159),
                            Color.argb(255, 191, 191, 191),
                            Color.argb(255, 223, 223, 223),
                    },
                    new float[] { 0, 0.125f, 0.25f, 0.375f, 0.5f, 0.625f, 0.75f, 0.875f, 1.0f })
            );
            if (m_fCursorsPosDp != null) {
                // A square around the centre whose half-side is the last cursor's radius, so the
                // arc follows the last cursor's circle.
                m_RFArc.set(mTunerWidthDp / 2 - m_fCursorsPosDp[m_fCursorsPosDp.length - 1], mTunerHeightDp / 2 - m_fCursorsPosDp[m_fCursorsPosDp.length - 1], mTunerWidthDp / 2 + m_fCursorsPosDp[m_fCursorsPosDp.length - 1], mTunerHeightDp / 2 + m_fCursorsPosDp[m_fCursorsPosDp.length - 1]);
            }
            // Places the cursors now that the size and radii are known.
            updateView();
        }
        if (m_fCursorsDegree != null) {
            // Canvas angles start at 3 o'clock, while cursor degree 0 is at 9 o'clock, and the arc
            // starts at canvas 135, which is cursor 315. The +45 and -315 shifts give the sweep
            // from that start: cursor 315 gives 0, cursor 0 gives 45, cursor 90 gives 135 and
            // cursor 225 gives 270.
            float CursorDegree = m_fCursorsDegree[m_fCursorsDegree.length - 1];
            if ((CursorDegree >= 0.0f) && (CursorDegree < 315.0f)) {
                CursorDegree += 45.0f;
            }
            else if ((CursorDegree >= 315.0f) && (CursorDegree <= 360.0f)) {
                CursorDegree -= 315;
            }
            canvas.drawArc(m_RFArc, 135.0f, CursorDegree - 0,false, m_PPaint);
            // The full sweep is 270, so the percentage is sweep * 100 / 270, truncated; the top
            // position, with a sweep of 135, shows 50%.
            m_IVCursors[m_IVCursors.length - 1].setText(String.format("%d%%", (int)(CursorDegree * 100 / 270)));
        }
    }

    /*
     * Callback function
     * */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A grabbed cursor stays grabbed through MOVE events even if the finger leaves its track;
        // any other action, such as UP or CANCEL, releases it and ends the handling of that event.
        if ((m_iActIndex != -1) && (event.getAction() != MotionEvent.ACTION_MOVE)) {
            m_iActIndex = -1;
            return true;
        }
        // Offsets from the view centre in screen coordinates, so fDstY is positive below the
        // centre.
        float fDstX = event.getX() - mTunerWidthDp  / 2.0f;
        float fDstY = event.getY() - mTunerHeightDp / 2.0f;
        float fDstance = (float) Math.sqrt(Math.abs(fDstX) * Math.abs(fDstX) + Math.abs(fDstY) * Math.abs(fDstY));
        //pick the track that contains the touch point
        if ((m_iActIndex == -1) && (event.getAction() == MotionEvent.ACTION_DOWN)) {
            // Tracks are tested in index order, and the first whose range (inner exclusive, outer
            // inclusive) holds the distance wins. A DOWN outside every track leaves no cursor
            // active.
            for (int iIter = 0; iIter < m_fCursorsDegree.length; iIter++) {
                Log.d(TAG, String.format("Dstance:%f, TrackRange[%f,%f]", fDstance, m_fTracksCfgDp[iIter * 2], m_fTracksCfgDp[iIter * 2 + 1]));
                if (((fDstance > m_fTracksCfgDp[iIter * 2]) && (fDstance <= m_fTracksCfgDp[iIter * 2 + 1]))) {
                    m_iActIndex = iIter;
                    break;
                }
            }
        }
        if ((m_iActIndex >= 0) && (m_iActIndex < m_fCursorsDegree.length)) {
            // Each branch takes atan of a ratio of absolute offsets and adds a base, so the result
            // matches the layout in calcCursorPosition: right is 180, below is 270, left is 0 or
            // 360, above is 90. Example: a touch 50 px left of and 50 px above the centre takes
            // the third branch; atan(1) is 45 degrees, giving 45.
            if ((fDstX >= 0.0f) && (fDstY >= 0.0f)) {
                //0~90degree
                float Radian = (float)Math.atan(Math.abs(fDstY / fDstX));
                m_fCursorsDegree[m_iActIndex] = (float)(180.0f * Radian / Math.PI + 0.0 + 180.0);
            }
            else if ((fDstX <  0.0f) && (fDstY >= 0.0f)) {
                //90~180degree
                float Radian = (float)Math.atan(Math.abs(fDstX / fDstY));
                m_fCursorsDegree[m_iActIndex] = (float)(180.0f * Radian / Math.PI + 90.0 + 180.0);
            }
            else if ((fDstX <  0.0f) && (fDstY <  0.0f)) {
                //180~270degree
                float Radian = (float)Math.atan(Math.abs(fDstY / fDstX));
                m_fCursorsDegree[m_iActIndex] = (float)(180.0f * Radian / Math.PI + 180.0 - 180.0);
            }
            else {
                //270~360degree
                float Radian = (float)Math.atan(Math.abs(fDstX / fDstY));
                m_fCursorsDegree[m_iActIndex] = (float)(180.0f * Radian / Math.PI + 270.0 - 180.0);
            }

            setCursorPosition(m_iActIndex, m_fCursorsDegree[m_iActIndex]);

            // Repositions the cursors and redraws, which also applies the clamp for the last
            // cursor.
            updateView();
        }
        // Returning true keeps the view receiving the rest of the gesture.
        return true;
    }
}
