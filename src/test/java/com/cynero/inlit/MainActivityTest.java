/*
 * Drives MainActivity and the screens opened from its menu against stubbed BLE bulbs. The tests
 * check the bytes written to each bulb's characteristics and the static state MainActivity keeps.
 * Each test sets up through AppTest helpers such as launchMain, connect and openFromMenu, acts on
 * views or on MainActivity's static methods, then reads bulbs.lastWritten or writesTo per address
 * and characteristic. The colour and brightness tests compute touch points from the tuner view's
 * width, since its rings scale with it. They advance the main looper by fixed amounts so the
 * screens' timed sends go out.
 */
package com.cynero.inlit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.cynero.inlit.stubs.BleBulbs;
import com.cynero.inlit.stubs.Host;
import com.cynero.inlitBT4.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;

/** The screens that start at MainActivity and write to the BLE bulbs. */
public class MainActivityTest extends AppTest {
    /**
     * Two bulb addresses; connecting them in this order puts A in slot 0 and B in slot 1, which
     * the per-slot checks below rely on.
     */
    private static final String A = "00:11:22:33:44:01", B = "00:11:22:33:44:02";

    /**
     * Narrows each int to a byte, so values above 0x7F such as 0xFF can be written as positive
     * literals and chars as themselves.
     */
    private static byte[] frame(int... bytes) {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) frame[i] = (byte) bytes[i];
        return frame;
    }

    /**
     * Goes through dispatchTouchEvent so listeners set on the tuner views receive the event; both
     * times are now, so each gesture step has no duration.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void startBindsServiceAndEmptiesDatabase() {
        launchMain();
        assertFalse(main.isFinishing());
        assertNotNull(MainActivity.mBluetoothLeService[0]);
        // Slots 0 and 19 must hold one and the same service object, not a separate one per slot.
        assertTrue(MainActivity.mBluetoothLeService[0] == MainActivity.mBluetoothLeService[19]);
        assertTrue(BulbDBManager.queryAll().isEmpty());

        // Coming back to the main screen keeps one registration of each receiver; leaving drops both.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        // A pause and resume must leave the receiver count where it was before.
        mainController.pause().resume();
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
        mainController.pause().stop().destroy();
        // Destroying the activity must remove exactly two receivers from the count taken while it
        // ran.
        assertEquals(receivers - 2, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void startWithoutBleOrAdapterToastsAndFinishes() {
        // The first launch lacks the BLE feature and the second also has no Bluetooth support;
        // each launch must finish with its own toast.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        launchMain();
        assertTrue(main.isFinishing());
        assertEquals("Not support", ShadowToast.getTextOfLatestToast());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        launchMain();
        assertTrue(main.isFinishing());
        assertEquals("无法打开手机蓝牙，请确认手机是否有蓝牙功能！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectSendsPasswordAndDisconnectClearsOnlyThatSlot() {
        connect(A, B);
        // Connecting writes this fixed password frame to A's password characteristic.
        assertArrayEquals(frame(99, 1, 49, 50, 51, 52, 53, 54, 55, 56, 104),
                bulbs.lastWritten(A, BleBulbs.PASSWORD));
        assertEquals(MainActivity.connectionStateEnum.isConnected, MainActivity.mConnectionState[0]);

        // Dropping A's link must clear only slot 0, both its flag and its state, and close the
        // GATT opened for A, while B in slot 1 stays connected.
        bulbs.drop(A);
        idle();
        assertFalse(MainActivity.numberArray[0]);
        assertEquals(MainActivity.connectionStateEnum.isDisconnected, MainActivity.mConnectionState[0]);
        assertTrue("A's link closed", shadowOf(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(A))
                .getBluetoothGatts().get(0)).isClosed());
        assertTrue(MainActivity.numberArray[1]);
        assertEquals(MainActivity.connectionStateEnum.isConnected, MainActivity.mConnectionState[1]);
        // Power then writes to B alone; A, now disconnected, has received no command at all.
        click(main.findViewById(R.id.ib_power));
        assertArrayEquals(frame('s', '*', '*', '*', '*', '*', 1, 'e'), bulbs.lastWritten(B, BleBulbs.COMMAND));
        assertNull(bulbs.lastWritten(A, BleBulbs.COMMAND));
    }

    @Test
    public void powerTogglesEveryReadyBulbAndIcon() {
        connect(A, B);
        View power = main.findViewById(R.id.ib_power);
        // The first press sends 1 in byte 6 to each ready bulb and shows the power-off icon; the
        // second press sends 2 and shows power-on again.
        click(power);
        for (String bulb : new String[] {A, B})
            assertArrayEquals(frame('s', '*', '*', '*', '*', '*', 1, 'e'), bulbs.lastWritten(bulb, BleBulbs.COMMAND));
        assertEquals(R.drawable.main_power_off, shadowOf(((android.widget.ImageButton) power).getDrawable()).getCreatedFromResId());
        click(power);
        for (String bulb : new String[] {A, B})
            assertArrayEquals(frame('s', '*', '*', '*', '*', '*', 2, 'e'), bulbs.lastWritten(bulb, BleBulbs.COMMAND));
        assertEquals(R.drawable.main_power_on, shadowOf(((android.widget.ImageButton) power).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void replyAfterLightCommandWritesBaudRateToTheBulbThatReplied() {
        connect(A, B);
        click(main.findViewById(R.id.ib_power));
        // The frame expected first on A's serial characteristic and then on its command
        // characteristic; its bytes are compared as they are, not derived here.
        byte[] baud = frame(0x32, 0, 0x00, 0xC2, 0x01, 0);
        // An 'ok' reply from A after the power command makes the app write to A's serial
        // characteristic only; B, which sent nothing, gets no serial write.
        bulbs.notify(A, frame('o', 'k'));
        idle();
        assertArrayEquals(baud, bulbs.lastWritten(A, BleBulbs.SERIAL));
        assertNull(bulbs.lastWritten(B, BleBulbs.SERIAL));
        // The serial write's own reply sends the baud rate to the command characteristic.
        bulbs.notify(A, frame('o', 'k'));
        idle();
        assertArrayEquals(baud, bulbs.lastWritten(A, BleBulbs.COMMAND));
    }

    @Test
    public void valuesendPicksSingleBulbThenGroupThenAllReady() {
        connect(A, B);
        byte[] data = frame('s', 1, 2, 3, 4, '*', 4, 'e');
        // With a single light selected, valuesend writes to that slot only, and slot 1 is B.
        MainActivity.selectLightID = 1;
        MainActivity.valuesend(data);
        assertNull(bulbs.lastWritten(A, BleBulbs.COMMAND));
        assertArrayEquals(data, bulbs.lastWritten(B, BleBulbs.COMMAND));

        // With no single light, a non-empty group decides, so only A gets the frame and B's count
        // stays at one.
        MainActivity.selectLightID = -1;
        MainActivity.selectGroup = new ArrayList<>(Arrays.asList(A));
        MainActivity.valuesend(data);
        assertArrayEquals(data, bulbs.lastWritten(A, BleBulbs.COMMAND));
        assertEquals(1, bulbs.writesTo(B, BleBulbs.COMMAND).size());

        // With no light and an empty group, every ready slot gets the frame; clearing slot 0's
        // flag makes A not ready, so A stays at 1 and B rises to 2.
        MainActivity.selectGroup.clear();
        MainActivity.numberArray[0] = false;
        MainActivity.valuesend(data);
        assertEquals(1, bulbs.writesTo(A, BleBulbs.COMMAND).size());
        assertEquals(2, bulbs.writesTo(B, BleBulbs.COMMAND).size());
    }

    @Test
    public void selectWithChangedListConnectsNothing() {
        bulbs.add(A, "AMD_00");
        openBulbsTab();
        // The scan lists only A, at row 0. Selecting row 0 with B's address, and row 1, which was
        // never added, with A's address, both fail to match, so no GATT opens and slot 0 stays
        // free.
        bulbs.advertise();
        MainActivity.select(0, "AMD_00", B);
        MainActivity.select(1, "AMD_00", A);
        idle();
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(A)).getBluetoothGatts().size());
        assertFalse(MainActivity.numberArray[0]);
    }

    @Test
    public void menuRowsOpenTheirScreensWithTheBulb() {
        launchMain();
        click(main.findViewById(R.id.ib_menu));
        MenuActivity menu = Host.open(main, MenuActivity.class).get();
        ListView list = menu.findViewById(R.id.lv_menu);
        // Menu rows in order: row n must start screens[n] for result and pass the main bulb under
        // PARCEL.
        Class<?>[] screens = {BriClrPickActivity.class, BriClrBarActivity.class, TimerActivity.class,
                MusicActivity.class, MicrophoneActivity.class, ScenesActivity.class};
        assertEquals(screens.length, list.getAdapter().getCount());
        for (int row = 0; row < screens.length; row++) {
            list.performItemClick(null, row, row);
            Intent started = shadowOf(menu).getNextStartedActivityForResult().intent;
            assertEquals(screens[row].getName(), started.getComponent().getClassName());
            assertEquals(MainActivity.m_BBulb.mData, ((Bulb) started.getParcelableExtra("PARCEL")).mData);
        }
    }

    @Test
    public void colourPickerDragsSwitchAndBackSendFrames() {
        connect(A);
        // Opening from menu row 0 and idling lets the picker's first timed send go out.
        BriClrPickActivity pick = openFromMenu(0, BriClrPickActivity.class);
        idle();
        // The first tick sends the bulb's mode, white at full.
        assertArrayEquals(frame('s', 0xFF, 0xFF, 0xFF, 0x00, '*', 4, 'e'), bulbs.lastWritten(A, BleBulbs.COMMAND));

        // Drag the hue cursor along its ring to the lower left: green, so only byte 2 is lit.
        draw(pick);
        View tuner = pick.findViewById(R.id.tuner_color);
        // Centre and ring radius scale with the tuner width: 120 of 531 for the hue ring, 300 of
        // 531 for the brightness ring used later. The move to 0.866 r left and 0.5 r down turns
        // the cursor 30 degrees below the left point.
        float c = tuner.getWidth() / 2f, r = tuner.getWidth() * 120f / 531f;
        touch(tuner, MotionEvent.ACTION_DOWN, c - r, c);
        touch(tuner, MotionEvent.ACTION_MOVE, c - r * 0.866f, c + r * 0.5f);
        touch(tuner, MotionEvent.ACTION_UP, c - r * 0.866f, c + r * 0.5f);
        // 400 ms of main-looper time lets the picker's delayed send after the drag go out before
        // the last write is read.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        byte[] green = bulbs.lastWritten(A, BleBulbs.COMMAND);
        // Green at the brightness cursor's half value, sent inverted.
        assertEquals(0x7F, green[2] & 0xFF);
        assertArrayEquals(frame('s', 0xFF), Arrays.copyOfRange(green, 0, 2));
        assertArrayEquals(frame(0xFF, 0xFF, '*', 4, 'e'), Arrays.copyOfRange(green, 3, 8));
        // The green byte that was sent is also kept in MainActivity.igreen.
        assertEquals(green[2], MainActivity.igreen);

        // The colour switch goes back to white, so the white frame is sent again and iwhite is set
        // to 0xFF.
        click(pick.findViewById(R.id.color_switch));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertArrayEquals(frame('s', 0xFF, 0xFF, 0xFF, 0x00, '*', 4, 'e'), bulbs.lastWritten(A, BleBulbs.COMMAND));
        assertEquals(0xFF, MainActivity.iwhite);

        // The brightness cursor dragged to the right (225 of 270) sends its white, 212, inverted.
        r = tuner.getWidth() * 300f / 531f;
        // Down on the brightness ring at its lower-left start, then moved to the ring's rightmost
        // point.
        touch(tuner, MotionEvent.ACTION_DOWN, c - r * 0.7f, c + r * 0.7f);
        touch(tuner, MotionEvent.ACTION_MOVE, c + r, c);
        touch(tuner, MotionEvent.ACTION_UP, c + r, c);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertArrayEquals(frame('s', 0xFF, 0xFF, 0xFF, 0xFF - 212, '*', 4, 'e'), bulbs.lastWritten(A, BleBulbs.COMMAND));

        click(pick.findViewById(R.id.ib_menu));
        // Back sends a frame with 5 in byte 6 and closes the picker.
        assertEquals(5, bulbs.lastWritten(A, BleBulbs.COMMAND)[6]);
        assertTrue(pick.isFinishing());
    }

    @Test
    public void colourPickerBackSendsTheStoredHueAndHandsTheBulbBack() {
        connect(A);
        click(main.findViewById(R.id.ib_menu));
        MenuActivity menu = Host.open(main, MenuActivity.class).get();
        // Opened by a tap rather than openFromMenu, so the menu stays in hand to take the result
        // back.
        tap(menu.findViewById(R.id.lv_menu), 0);
        BriClrPickActivity pick = Host.open(menu, BriClrPickActivity.class).get();
        idle();
        // The bulb's stored hue is red; back sends it at the cursor's half brightness.
        click(pick.findViewById(R.id.ib_menu));
        assertArrayEquals(frame('s', 0x7F, 0xFF, 0xFF, 0xFF, '*', 5, 'e'), bulbs.lastWritten(A, BleBulbs.COMMAND));
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // Handing the result to the menu stores the returned bulb, so the next open of row 0
        // passes the colour 0x7FFF0000 the picker handed back.
        Host.returnResult(menu, pick);
        tap(menu.findViewById(R.id.lv_menu), 0);
        Bulb next = shadowOf(menu).getNextStartedActivityForResult().intent.getParcelableExtra("PARCEL");
        assertEquals(0x7FFF0000L, next.getColor());

        // Started without a bulb, back still finishes, with nothing to hand back.
        BriClrPickActivity none = Robolectric.buildActivity(BriClrPickActivity.class,
                new Intent().putExtra("PARCEL", (Bulb) null)).setup().get();
        click(none.findViewById(R.id.ib_menu));
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
    }

    @Test
    public void brightnessBarDragSendsFrame() {
        connect(A);
        BriClrBarActivity bar = openFromMenu(1, BriClrBarActivity.class);
        idle();
        // Counted before the drag, so the check below proves the drag makes exactly one write.
        int before = bulbs.writesTo(A, BleBulbs.COMMAND).size();
        // Drag the brightness cursor along the outer ring from its start to the top: half.
        draw(bar);
        View tuner = bar.findViewById(R.id.tuner_color);
        float c = tuner.getWidth() / 2f, r = tuner.getWidth() * 300f / 531f;
        touch(tuner, MotionEvent.ACTION_DOWN, c - r * 0.7f, c + r * 0.7f);
        // Moving to the ring's top puts the cursor at half, sent as 127 in byte 1 with '#' in
        // bytes 3 and 4.
        touch(tuner, MotionEvent.ACTION_MOVE, c, c - r);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(before + 1, bulbs.writesTo(A, BleBulbs.COMMAND).size());
        assertArrayEquals(frame('s', 127, 0xFF, '#', '#', '*', 4, 'e'), bulbs.lastWritten(A, BleBulbs.COMMAND));
    }

    @Test
    public void backKeyAsksBeforeLeaving() {
        launchMain();
        // Back down and up open a confirm dialog instead of leaving; its negative button closes
        // it, starts nothing and leaves the activity running.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否要退出？", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());

        // onKeyDown alone also opens the dialog; its neutral button starts an intent with the home
        // category.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
