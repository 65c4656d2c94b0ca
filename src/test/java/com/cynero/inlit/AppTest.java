/*
 * Base class for the Robolectric tests. Before each test it resets the static fields that
 * MainActivity, BulbsActivity, BriClrPickActivity, HistVisualizerView and BulbDBManager keep,
 * because statics can carry over from one test to the next in the same JVM, and then builds a new
 * BleBulbs. The helpers drive the UI as a user would, and each ends with idle so posted work and
 * started activities settle before the test checks anything. openBulbsTab and connect launch the
 * main screen when needed; openFromMenu does not.
 */
package com.cynero.inlit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cynero.inlit.stubs.BleBulbs;
import com.cynero.inlit.stubs.Host;
import com.cynero.inlitBT4.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Puts the app's static state back to a fresh process, turns on the BLE stand-in and launches
 * MainActivity on demand.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected BleBulbs bulbs;
    protected ActivityController<MainActivity> mainController;
    protected MainActivity main;
    protected TabBulbActivity tabs;

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MainActivity.groupnum = 0;
        MainActivity.totalnumc = 0;
        MainActivity.selectLightID = -1;
        MainActivity.selectGroup = null;
        // Twenty entries each, matching the slot count of BluetoothLeService's connection array.
        MainActivity.numberArray = new boolean[20];
        MainActivity.mScanning = false;
        MainActivity.mBluetoothAdapter = null;
        MainActivity.Group_LMList = null;
        MainActivity.ired = MainActivity.igreen = MainActivity.iblue = MainActivity.iwhite = 0;
        MainActivity.mBluetoothLeService = new BluetoothLeService[20];
        MainActivity.mSCharacteristic = new BluetoothGattCharacteristic[20];
        MainActivity.mModelNumberCharacteristic = new BluetoothGattCharacteristic[20];
        MainActivity.mSerialPortCharacteristic = new BluetoothGattCharacteristic[20];
        MainActivity.mCommandCharacteristic = new BluetoothGattCharacteristic[20];
        MainActivity.mPasswordCharacteristic = new BluetoothGattCharacteristic[20];
        MainActivity.mRTCharacteristic = new BluetoothGattCharacteristic[20];
        MainActivity.mfactoryCharacteristic = new BluetoothGattCharacteristic[20];
        BulbsActivity.mSAGrid = null;
        BriClrPickActivity.SaveColor = 0;
        HistVisualizerView.m_lCurData = 0;
        // These three private statics are cleared by reflection, which leaves BulbDBManager closed
        // as in a new process. BulbRulesTest's first test relies on that.
        for (String name : new String[] {"mHelper", "mDb", "mListBulb"}) {
            Field field = BulbDBManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        bulbs = new BleBulbs(app);
    }

    protected MainActivity launchMain() {
        mainController = Host.launchMain();
        return main = mainController.get();
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper, such as posts from views and activity starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window once, as the screen would; custom views size themselves then. */
    protected static void draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size. A decor of zero size would make createBitmap
        // throw, so the activity must already be laid out.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        idle();
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    /** Taps that row of a list or grid. */
    protected static void tap(View list, int position) {
        AdapterView<?> view = (AdapterView<?>) list;
        // The row view comes fresh from the adapter, so the tap works even for a row that is not
        // on screen.
        view.performItemClick(view.getAdapter().getView(position, null, view), position,
                view.getItemIdAtPosition(position));
        idle();
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Main screen → ib_cfg0 → the bulb tab of the TabBulbActivity it started. */
    protected BulbsActivity openBulbsTab() {
        // Launches main only when no test has done so yet, so an earlier launch keeps its
        // instance.
        if (main == null) launchMain();
        click(main.findViewById(R.id.ib_cfg0));
        tabs = Host.open(main, TabBulbActivity.class).get();
        return Host.openTab(tabs, "bulbs", BulbsActivity.class);
    }

    /** The bulbs (named AMD_0n) answer the scan of the bulb tab; each is tapped in its grid. */
    protected void connect(String... addresses) {
        // Names follow the index: addresses[0] is named AMD_00 and addresses[1] AMD_01.
        for (int i = 0; i < addresses.length; i++) bulbs.add(addresses[i], "AMD_0" + i);
        BulbsActivity list = openBulbsTab();
        bulbs.advertise();
        idle();
        // Expects grid position i to hold addresses[i], and expects a tap on it to mark slot i
        // ready in numberArray.
        for (int i = 0; i < addresses.length; i++) {
            tap(list.findViewById(R.id.gv_bulbs), i);
            assertTrue("slot " + i + " ready", MainActivity.numberArray[i]);
        }
    }

    /** Main screen → ib_menu → that row of the menu → the screen it started. */
    protected <T extends Activity> T openFromMenu(int row, Class<T> cls) {
        // main must already be set; unlike openBulbsTab, this does not launch it.
        click(main.findViewById(R.id.ib_menu));
        MenuActivity menu = Host.open(main, MenuActivity.class).get();
        tap(menu.findViewById(R.id.lv_menu), row);
        return Host.open(menu, cls).get();
    }

    /**
     * Writes a mono 16-bit 8 kHz WAV of a tone whose peak sample is amplitude, with title and
     * artist in an INFO chunk when a title is given.
     */
    protected static File wav(File file, String title, String artist, int seconds, int hz, int amplitude)
            throws IOException {
        // 8000 Hz matches MicrophoneActivity's sample rate.
        int rate = 8000, samples = rate * seconds;
        ByteBuffer info = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        if (title != null) {
            // The LIST size is written as 0 for now and patched at offset 4 once the chunk length
            // is known.
            info.put("LIST".getBytes()).putInt(0).put("INFO".getBytes());
            for (String[] field : new String[][] {{"INAM", title}, {"IART", artist}}) {
                byte[] text = (field[1] + "\0").getBytes(StandardCharsets.UTF_8);
                info.put(field[0].getBytes()).putInt(text.length).put(text);
                // RIFF chunks are word-aligned, so an odd-length string gets one pad byte. "Hi"
                // plus its terminator is three bytes, padded to four.
                if (text.length % 2 == 1) info.put((byte) 0);
            }
            // Subtracting 8 leaves out the LIST tag and the size field itself.
            info.putInt(4, info.position() - 8);
        }
        // 44 bytes of RIFF, fmt and data headers, plus the INFO bytes and two bytes per sample.
        // One second without a title is 44 + 16000 = 16044 bytes, and the RIFF size field then
        // holds 16036.
        ByteBuffer wav = ByteBuffer.allocate(44 + info.position() + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // The fmt fields are PCM format 1, one channel, 8000 samples/s, 16000 bytes/s, 2-byte
        // blocks and 16 bits per sample.
        wav.put("RIFF".getBytes()).putInt(wav.capacity() - 8).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put(info.array(), 0, info.position())
                .put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++)
            wav.putShort((short) Math.round(amplitude * Math.sin(2 * Math.PI * hz * i / rate)));
        Files.write(file.toPath(), wav.array());
        return file;
    }
}
