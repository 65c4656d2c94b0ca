/*
 * Renders and touches VolumeView and ImgClrPickerView directly under Robolectric, with no activity
 * around them. A helper lays each view out at an exact size. A Canvas subclass records the sweep
 * of every drawArc call, so the arc a VolumeView derives from its number child can be compared as
 * a list. The picker test lays out, draws and lays out again before reading its cursor child. It
 * then feeds down, move and up events straight to onTouchEvent and checks where the cursor sits.
 */
package com.cynero.inlit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cynero.inlitBT4.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The custom views that no other test drives. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * Gives the view an EXACTLY spec for both sizes, then places it at the origin, so width and
     * height come out as given without any parent.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** Keeps the sweep of every arc drawn on it. */
    private static class ArcCanvas extends Canvas {
        /**
         * Sweep of each drawArc call in call order; the test compares the whole list, so any extra
         * draw that reaches drawArc shows as an extra element.
         */
        final List<Float> sweeps = new ArrayList<>();

        ArcCanvas() {
            // Backed by a 300 by 300 bitmap, which covers the 200 by 150 views drawn on it.
            super(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
            // Every arc must start at 135 degrees; any other start fails the test from inside the
            // draw call.
            assertEquals(135f, start, 0f);
            // Only the sweep is kept; super is not called, so nothing is painted onto the bitmap.
            sweeps.add(sweep);
        }
    }

    @Test
    public void volumeViewDrawsArcFromItsNumber() {
        // Inflating with a null root gives the row without a parent; the VolumeView is then found
        // inside it.
        View item = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.bulb_list_item, null);
        VolumeView volume = item.findViewById(R.id.bulb1);
        layout(volume, 200, 150);
        TextView number = volume.findViewById(R.id.tv1);
        ArcCanvas canvas = new ArcCanvas();
        number.setText("33");
        volume.draw(canvas); // the first draw only measures
        volume.draw(canvas);
        number.setText("--");
        volume.draw(canvas);
        // Of the three draws, the first adds nothing, the draw with "33" adds 89 and the draw with
        // "--" adds 270, so the list holds exactly those two.
        assertEquals(List.of(89f, 270f), canvas.sweeps);
    }

    @Test
    public void volumeViewMadeInCodeDrawsArc() {
        VolumeView volume = new VolumeView(RuntimeEnvironment.getApplication());
        TextView number = new TextView(RuntimeEnvironment.getApplication());
        // The VolumeView finds its number by this id, so a TextView added in code stands in the
        // same place as the one inflated from the layout.
        number.setId(R.id.tv1);
        number.setText("33");
        volume.addView(number);
        layout(volume, 200, 150);
        ArcCanvas canvas = new ArcCanvas();
        volume.draw(canvas); // the first draw only measures
        volume.draw(canvas);
        assertEquals(List.of(89f), canvas.sweeps);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void imgClrPickerCursorFollowsDragInsideView() {
        ImgClrPickerView picker = new ImgClrPickerView(RuntimeEnvironment.getApplication());
        // One cursor drawable gives the picker one child, read below as child 0.
        picker.init(new int[] {R.drawable.color_cursor});
        layout(picker, 300, 300);
        picker.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        layout(picker, 300, 300);
        View cursor = picker.getChildAt(0);
        // Half the cursor's size sets how far inside each edge its position is clamped: x at most
        // 300 minus half the width, y at least half the height.
        int halfWidth = cursor.getWidth() / 2, halfHeight = cursor.getHeight() / 2;

        // Down at (1,1) starts a drag, and the move to (150,120) lies inside the view, so the
        // cursor lands there exactly.
        touch(picker, MotionEvent.ACTION_DOWN, 1, 1);
        touch(picker, MotionEvent.ACTION_MOVE, 150, 120);
        assertArrayEquals(new float[] {150, 120}, picker.getCursorPosition(0), 0f);
        touch(picker, MotionEvent.ACTION_MOVE, 400, -50);
        assertArrayEquals(new float[] {300 - halfWidth, halfHeight}, picker.getCursorPosition(0), 0f);
        // After the up, a further move no longer moves the cursor, so it stays where the clamped
        // drag left it.
        touch(picker, MotionEvent.ACTION_UP, 400, -50);
        touch(picker, MotionEvent.ACTION_MOVE, 100, 100);
        assertArrayEquals(new float[] {300 - halfWidth, halfHeight}, picker.getCursorPosition(0), 0f);
    }
}
