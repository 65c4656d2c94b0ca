/*
 * A RelativeLayout that draws a stroked arc gauge over a ruler image, with the arc length taken
 * from the integer text of the child view whose id is tv1. The constructor adds the ruler, sets up
 * a translucent stroke paint and calls init with default sizes. init stores the track sizes in
 * ruler-image pixels and resets the cached geometry. onDraw then runs in two passes: the first
 * converts the sizes to layout units and invalidates, and later passes draw the arc.
 */
package com.cynero.inlit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynero.inlitBT4.R;

public class VolumeView extends RelativeLayout {

    private static final String TAG = "Bulb";
    private ImageView mRuler = null;
    private float mRulerWidthPx;
    private float mRulerWidthDp;
    /**
     * Both bulb sizes set to -1 mark that the geometry still has to be measured in onDraw.
     */
    private float mBulbWidthDp = -1;
    private float mBulbHeightDp = -1;
    private float mTrackWidthDp;
    private float mTrackHeightDp;
    private float mTrackEdgeSizeDp;
    private float mTrackRidgeSizeDp;
    private float mImgScaleRatio;
    private Paint mPaintT;
    private RectF mOval;
    private float mTrackWidthPx;
    private float mTrackHeightPx;
    private float mTrackEdgeSizePx;
    private float mTrackRidgeSizePx;
    private TextView mTVVol;

    public VolumeView(Context context){
        this(context, null);
    }

    public VolumeView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Log.d(TAG, "Bulb");
        mRuler = new ImageView(context);
        mRuler.setImageResource(R.drawable.bulb_ruler);
        addView(mRuler);

        mPaintT = new Paint();
        mPaintT.setAntiAlias(true);
        mPaintT.setDither(true);
        mPaintT.setStrokeJoin(Paint.Join.ROUND);
        mPaintT.setStrokeCap(Paint.Cap.SQUARE);
        mPaintT.setColor(Color.argb(187, 17, 85, 170));
        mPaintT.setStyle(Paint.Style.STROKE);

        mOval = new RectF();
        init( 20f, 20f, 200f, 200f, 26f, 8f);
    }

    public void init(float widthOfRuler, float heightOfRuler, float widthOfTrack, float heightOfTrack, float sizeOfTrackEdge, float sizeOfTrackRidge){
        mRulerWidthPx = widthOfRuler;
        mTrackWidthPx = widthOfTrack;
        mTrackHeightPx = heightOfTrack;
        mTrackEdgeSizePx = sizeOfTrackEdge;
        mTrackRidgeSizePx = sizeOfTrackRidge;

        // Geometry is recomputed on the next draw
        mBulbWidthDp = mBulbHeightDp= -1;
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        Log.d(TAG, "onDraw");
        if(mBulbWidthDp == -1 && mBulbHeightDp == -1){
            mTVVol = (TextView)findViewById(R.id.tv1);
            mBulbWidthDp = getWidth();
            mBulbHeightDp = getHeight();
            mRulerWidthDp = mRuler.getWidth();
            // Image pixels per laid-out ruler unit; for example, a ruler of 20 image pixels laid
            // out 40 wide gives 0.5, so a 200-pixel track becomes 400.
            mImgScaleRatio = mRulerWidthPx / mRulerWidthDp;
            mTrackWidthDp = mTrackWidthPx / mImgScaleRatio;
            mTrackHeightDp = mTrackHeightPx / mImgScaleRatio;
            mTrackEdgeSizeDp = mTrackEdgeSizePx / mImgScaleRatio;
            mTrackRidgeSizeDp = mTrackRidgeSizePx / mImgScaleRatio;

            mPaintT.setStrokeWidth(mTrackRidgeSizeDp);

            // todo: 目前是以正方形为参考的,若要改为长方形的,未作适配
            mOval.left = (mBulbWidthDp - mTrackWidthDp + mTrackEdgeSizeDp) /2;
            mOval.top = (mBulbHeightDp - mTrackHeightDp + mTrackEdgeSizeDp) /2;
            mOval.right = mOval.left + (mTrackWidthDp - mTrackEdgeSizeDp);
            // The height is taken from the track width, so the bounds are always square.
            mOval.bottom = mOval.top + (mTrackWidthDp - mTrackEdgeSizeDp);

            // Forces a second pass, which takes the drawing branch now that the geometry is set.
            invalidate();
        }
        else{
            if(null != mTVVol) {
                // If the text is not an integer, the value 100 is kept, which draws the full arc.
                int vol = 100;
                try {
                    vol = Integer.parseInt(mTVVol.getText().toString());
                }
                catch(NumberFormatException e){
                    Log.e(TAG, "NumberFormatException: " + mTVVol.getText().toString());
                    Log.i(TAG, "uses default value: vol = " + vol);
                }
                // The arc starts at 135 degrees, measured clockwise from 3 o'clock. The sweep uses
                // integer maths, so a volume of 50 gives 135 degrees and 100 gives 270.
                canvas.drawArc(mOval, 135, vol * 270 / 100, false, mPaintT);
            }
        }
    }
}
