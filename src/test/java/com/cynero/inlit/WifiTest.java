/*
 * Robolectric tests for BulbIntentService and DevsActivity against a WifiBulb listening locally on
 * port 8080. Each request intent is wrapped under EXTRA_ORIGIN_INTENT and run through the service,
 * and the frames the WifiBulb receives are compared with frame(). The tests cover colour picker
 * writes, a read that broadcasts ACTION_UPDATE_DEVS, a devices screen that starts a write and
 * closes on that broadcast, and a service that logs a refused connection and still handles its
 * next request.
 */
package com.cynero.inlit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cynero.inlit.stubs.WifiBulb;
import com.cynero.inlitBT4.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Wi-Fi write, read and devices screen against the Wi-Fi bulb stand-in on 127.0.0.1:8080. */
public class WifiTest extends AppTest {

    /** The frame BulbIntentService sends for a value: 's', its six low bytes LSB first, 'e'. */
    private static byte[] frame(long v) {
        // The shifts keep bits 0 to 47; for 0x2A0100C08040 the six middle bytes are 40 80 C0 00 01
        // 2A.
        return new byte[] {'s', (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24),
                (byte) (v >> 32), (byte) (v >> 40), 'e'};
    }

    private Intent service(Intent request) {
        // The service reads the actual request from EXTRA_ORIGIN_INTENT of the intent that starts
        // it.
        return new Intent(app, BulbIntentService.class).putExtra(BulbIntentService.EXTRA_ORIGIN_INTENT, request);
    }

    private static void run(Intent started) {
        // Runs one intent on this thread through a fresh service instance, from create to destroy.
        Robolectric.buildIntentService(BulbIntentService.class, started).create().handleIntent().destroy();
    }

    @Test
    public void colourPickerHueMoveWritesItsValueToTheWifiBulb() throws Exception {
        launchMain();
        BriClrPickActivity picker = openFromMenu(0, BriClrPickActivity.class);
        ((BriClrPickerView) picker.findViewById(R.id.tuner_color)).setCursorPosition(0, 200F);
        // Idling 200 ms runs the picker's posted work, which starts the write services read below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // The WifiBulb is opened before any queued intent runs, so each write finds a listener.
        try (WifiBulb bulb = new WifiBulb()) {
            List<byte[]> expected = new ArrayList<>();
            // Started services are drained in order. Each write is checked to be a colour write,
            // its expected frame is built from EXTRA_DATA_CLR_B, and it is run and awaited before
            // the next one, so frames arrive in start order.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (!started.getComponent().getClassName().equals(BulbIntentService.class.getName()))
                    continue; // MainActivity's BluetoothLeService
                Intent write = started.getParcelableExtra(BulbIntentService.EXTRA_ORIGIN_INTENT);
                assertEquals(BulbIntentService.ACTION_WRITE_DATA, write.getAction());
                assertEquals(BulbIntentService.EXTRA_DATA_CLR_B, write.getStringExtra(BulbIntentService.EXTRA_DATA_TYPEOF));
                expected.add(frame(write.getLongExtra(BulbIntentService.EXTRA_DATA_CLR_B, 0)));
                run(started);
                assertEquals(expected.size(), bulb.awaitFrames(expected.size(), 3000).size());
            }
            List<byte[]> got = bulb.frames();
            assertTrue("first tick and hue move each write", got.size() >= 2);
            for (int i = 0; i < got.size(); i++) assertArrayEquals(expected.get(i), got.get(i));
            // Byte 5 of the last frame holds bits 32 to 39 of the value, and bytes 1 to 3 hold the
            // colour.
            byte[] last = got.get(got.size() - 1);
            assertEquals("colour mode after the hue move", 1, last[5]);
            assertNotEquals("colour bytes sent, not zeros", 0, last[1] | last[2] | last[3]);
        }
    }

    @Test
    public void readSendsTheReadFrameAndBroadcastsUpdateDevs() throws Exception {
        List<Intent> updates = new ArrayList<>();
        // Collects ACTION_UPDATE_DEVS broadcasts; the finally block unregisters it so no other
        // test sees this receiver.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        };
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(app);
        local.registerReceiver(receiver, new IntentFilter(BulbIntentService.ACTION_UPDATE_DEVS));
        try (WifiBulb bulb = new WifiBulb()) {
            // Without the stand-in's 8-byte answer the read times out and nothing is broadcast.
            run(service(new Intent(BulbIntentService.ACTION_READ_DATA)));
            idle();
            // Bytes 1-5 are bits 0-39 of 0x3FFFFFFFFFFF (all 0xFF), byte 6 is 3.
            byte[] read = frame(0x3FFFFFFFFFFFL);
            // frame would put 0x3F, bits 40 to 47 of the value, in byte 6; the read frame carries
            // 3 there instead.
            read[6] = 3;
            assertArrayEquals(read, bulb.frames().get(0));
            // Exactly one broadcast follows the answered read.
            assertEquals(1, updates.size());
        } finally {
            local.unregisterReceiver(receiver);
        }
    }

    @Test
    public void devsScreenStartsTheWriteCancelsAndClosesOnUpdate() {
        // setup creates, starts and resumes the activity, so its buttons exist.
        ActivityController<DevsActivity> confirm = Robolectric.buildActivity(DevsActivity.class).setup();
        // b_confirm starts a write but keeps the screen open until the update broadcast arrives;
        // only then does the screen finish with RESULT_OK.
        click(confirm.get().findViewById(R.id.b_confirm));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BulbIntentService.class.getName(), started.getComponent().getClassName());
        Intent write = started.getParcelableExtra(BulbIntentService.EXTRA_ORIGIN_INTENT);
        assertEquals(BulbIntentService.ACTION_WRITE_DATA, write.getAction());
        assertFalse(confirm.get().isFinishing());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BulbIntentService.ACTION_UPDATE_DEVS));
        idle();
        assertTrue(confirm.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm.get()).getResultCode());
        confirm.destroy();

        ActivityController<DevsActivity> close = Robolectric.buildActivity(DevsActivity.class).setup();
        // ib_close finishes at once with RESULT_CANCELED.
        click(close.get().findViewById(R.id.ib_close));
        assertTrue(close.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(close.get()).getResultCode());
        close.destroy();
    }

    @Test
    public void failedWriteIsLoggedAndTheServiceHandlesTheNextRequest() throws Exception {
        // This value differs from the failed request's, so the frame received later can only come
        // from the second request.
        long second = 0x2A0100C08040L;
        Intent first = service(new Intent(BulbIntentService.ACTION_WRITE_DATA)
                .putExtra(BulbIntentService.EXTRA_DATA_CBWRGB, 0x0100FF000000L));
        IntentServiceController<BulbIntentService> service =
                Robolectric.buildIntentService(BulbIntentService.class, first).create();
        // System.err goes to a buffer during the first request so the logged ConnectException can
        // be checked; the finally block restores it even if handling throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            service.handleIntent(); // nothing listens on 8080
        } finally {
            System.setErr(err);
        }
        // The log text doubles as the failure message.
        assertTrue(log.toString(), log.toString().contains("java.net.ConnectException"));
        try (WifiBulb bulb = new WifiBulb()) {
            // The same service instance takes the next request through its IntentService queue.
            service.get().onStartCommand(service(new Intent(BulbIntentService.ACTION_WRITE_DATA)
                    .putExtra(BulbIntentService.EXTRA_DATA_CBWRGB, second)), 0, 2);
            // onStartCommand hands the request to the IntentService worker thread, so the test
            // waits up to 5 s for the single frame.
            List<byte[]> got = bulb.awaitFrames(1, 5000);
            assertEquals(1, got.size());
            assertArrayEquals(frame(second), got.get(0));
        } finally {
            // destroy runs in finally so the service stops even when an assertion fails.
            service.destroy();
        }
    }
}
