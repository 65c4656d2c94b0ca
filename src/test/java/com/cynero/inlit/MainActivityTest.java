package com.cynero.inlit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cynero.inlitBT4.R;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startBindsServiceAndEmptiesDatabase() {
        launchMain();
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.ib_power));
        assertNotNull(MainActivity.mBluetoothLeService[0]);
        assertTrue(MainActivity.mBluetoothLeService[0] == MainActivity.mBluetoothLeService[9]);
        assertTrue(BulbDBManager.queryAll().isEmpty());
    }
}
