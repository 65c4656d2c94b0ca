package com.cynero.inlit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.cynero.inlit.stubs.BleBulbs;
import com.cynero.inlit.stubs.Host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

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

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MainActivity.groupnum = 0;
        MainActivity.totalnumc = 0;
        MainActivity.selectLightID = -1;
        MainActivity.selectGroup = null;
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window once, as the screen would; custom views size themselves then. */
    protected static void draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        idle();
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }
}
