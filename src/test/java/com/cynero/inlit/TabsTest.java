/*
 * Robolectric tests that drive the bulb and group tabs against the BleBulbs radio. A scan fills
 * the bulb database and grid. A first tap on a bulb writes the password frame, and a later tap
 * selects it and closes the tabs. A long press opens the rename screen, the search button
 * disconnects and rescans, and a group built from ticked bulbs sends the power frame to its
 * members only. Every test starts with openBulbsTab, and frame checks read bulbs.lastWritten and
 * writesTo, which record only writes made while a bulb's link is up.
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
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.cynero.inlit.stubs.BleBulbs;
import com.cynero.inlit.stubs.Host;
import com.cynero.inlitBT4.R;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The bulb and group tabs that ib_cfg0 opens from the main screen. */
public class TabsTest extends AppTest {
    /**
     * A and B get bulb names when advertised; C is added only in the first test, under a name
     * without AMD_ or ADM_, so it never reaches the store or the grid.
     */
    private static final String A = "00:11:22:33:44:01", B = "00:11:22:33:44:02", C = "00:11:22:33:44:03";
    /** What getGattServices sends to the password characteristic: 'c', 1, "12345678", 'h'. */
    private static final byte[] PASSWORD_FRAME = {99, 1, 49, 50, 51, 52, 53, 54, 55, 56, 104};
    /** ib_power's first press: "s*****" + 1 (off) + "e". */
    private static final byte[] POWER_OFF = {'s', '*', '*', '*', '*', '*', 1, 'e'};

    @Test
    public void findBulbsStoresAndShowsEachAmdAdmBulbOnce() {
        // B has a saved name before the tab opens, so its row shows Desk, while A, which has none,
        // shows the default title text.
        names().edit().putString(B, "Desk").commit();
        BulbsActivity list = openBulbsTab();
        assertTrue(MainActivity.mScanning);
        assertTrue(bulbs.isScanning());
        bulbs.add(A, "AMD_1");
        bulbs.add(B, "ADM_2");
        bulbs.add(C, "Phone");
        bulbs.advertise();
        idle();
        // A second advertisement of the same devices must not add duplicates: afterwards the store
        // and mLeDevices still hold two entries each.
        bulbs.advertise();
        idle();

        // Rows come back in scan order, A then B.
        List<Bulb> stored = BulbDBManager.queryAll();
        assertEquals(2, stored.size());
        assertEquals(A, stored.get(0).mHWID);
        assertEquals("AMD_1", stored.get(0).mTitle);
        assertEquals(B, stored.get(1).mHWID);
        assertEquals(2, MainActivity.mLeDevices.size());
        GridView grid = grid(list);
        assertEquals(2, grid.getCount());
        assertEquals("title", text(item(grid, 0), R.id.tv2));
        assertEquals(A, text(item(grid, 0), R.id.tv3));
        assertEquals("Desk", text(item(grid, 1), R.id.tv2));
        // A fresh row's VolumeView starts at 0.
        VolumeView volume = item(grid, 0).findViewById(R.id.bulb1);
        assertEquals("0", text(volume, R.id.tv1));
    }

    @Test
    public void tapConnectsThenTapPicksTheBulbForLaterFrames() {
        BulbsActivity list = openBulbsTab();
        GridView grid = advertise(list);

        // A first tap on an unconnected bulb connects it: its numberArray slot turns true and the
        // password frame goes to that bulb alone.
        tap(grid, 0);
        assertTrue(MainActivity.numberArray[0]);
        assertArrayEquals(PASSWORD_FRAME, bulbs.lastWritten(A, BleBulbs.PASSWORD));
        assertNull(bulbs.lastWritten(B, BleBulbs.PASSWORD));
        tap(grid, 1);
        assertTrue(MainActivity.numberArray[1]);
        assertArrayEquals(PASSWORD_FRAME, bulbs.lastWritten(B, BleBulbs.PASSWORD));

        // Tapping a connected bulb again selects it (selectLightID 0 is row 0) and finishes the
        // tabs; once the result reaches main, ib_power addresses A only, so B gets no command.
        tap(grid, 0);
        assertEquals(0, MainActivity.selectLightID);
        assertTrue(tabs.isFinishing());
        Host.returnResult(main, list);
        click(main.findViewById(R.id.ib_power));
        assertArrayEquals(POWER_OFF, bulbs.lastWritten(A, BleBulbs.COMMAND));
        assertTrue(bulbs.writesTo(B, BleBulbs.COMMAND).isEmpty());
    }

    @Test
    public void longPressRenamesTheBulbAndEmptyNameIsUntitled() {
        BulbsActivity list = openBulbsTab();
        GridView grid = advertise(list);

        // The new name is kept twice: in the Name_MAC preferences keyed by address and in the bulb
        // database.
        rename(list, grid, 1, "Desk");
        assertEquals("Desk", names().getString(B, null));
        assertEquals("Desk", BulbDBManager.queryBulb(B).mTitle);

        // An empty name is saved as Untitled in the database and leaves no preference entry for A.
        rename(list, grid, 0, "");
        assertEquals("Untitled", BulbDBManager.queryBulb(A).mTitle);
        assertFalse(names().contains(A));
        assertEquals("grid title after rename", "Desk", text(item(grid, 1), R.id.tv2));
    }

    @Test
    public void rescanDisconnectsEveryBulbClearsAndScansAgain() {
        BulbsActivity list = openBulbsTab();
        GridView grid = advertise(list);
        tap(grid, 0);
        tap(grid, 1);
        assertTrue(MainActivity.numberArray[0]);
        // Idling 10 s must let the first scan stop on its own, so the later isScanning check shows
        // that ib_search started a new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(bulbs.isScanning());

        // ib_search resets both slots to disconnected and empties the device list, the database
        // and the grid before it scans again.
        click(list.findViewById(R.id.ib_search));
        for (int slot = 0; slot < 2; slot++) {
            assertEquals(MainActivity.connectionStateEnum.isDisconnected, MainActivity.mConnectionState[slot]);
            assertFalse(MainActivity.numberArray[slot]);
        }
        assertTrue(MainActivity.mLeDevices.isEmpty());
        assertTrue(BulbDBManager.queryAll().isEmpty());
        assertEquals(0, grid.getCount());
        assertTrue(MainActivity.mScanning);
        assertTrue(bulbs.isScanning());

        // The same two devices come back, and tapping each reconnects it, so each bulb has now
        // seen two password frames, one per connection.
        bulbs.advertise();
        idle();
        assertEquals(2, BulbDBManager.queryAll().size());
        assertEquals(2, grid.getCount());
        tap(grid, 0);
        tap(grid, 1);
        for (String bulb : new String[] {A, B})
            assertEquals("password frames to " + bulb, 2, bulbs.writesTo(bulb, BleBulbs.PASSWORD).size());
        assertTrue(MainActivity.numberArray[0] && MainActivity.numberArray[1]);
    }

    @Test
    public void groupOfTickedBulbsGetsTheFramesOfItsReadyBulbs() {
        BulbsActivity list = openBulbsTab();
        GridView grid = advertise(list);
        tap(grid, 0);
        tap(grid, 1);
        // Both bulbs are connected before the groups tab opens from the same tabs host.
        GroupsActivity groups = Host.openTab(tabs, "groups", GroupsActivity.class);
        GridView groupGrid = grid(groups);

        // The first group ticks only row 1 of the pick list, which is B; the group's row text
        // counts one bulb.
        GroupNewActivity pick = newGroup(groups);
        tap(pick.findViewById(R.id.lv_groupdev_list), 1);
        click(pick.findViewById(R.id.ib_groupdev_ok));
        Host.returnResult(groups, pick);
        assertEquals(1, groupGrid.getCount());
        assertEquals("一共有1个灯泡", text(item(groupGrid, 0), R.id.tv2));
        // A rename after a group exists must still reach the database.
        rename(list, grid, 0, "Lamp");
        assertEquals("rename after adding a group", "Lamp", BulbDBManager.queryBulb(A).mTitle);

        // A second group with nothing ticked is not added, so the count stays at one.
        pick = newGroup(groups);
        click(pick.findViewById(R.id.ib_groupdev_ok));
        Host.returnResult(groups, pick);
        assertEquals(1, groupGrid.getCount());

        // Tapping the group and returning to main sets selectGroup to B's address, so ib_power
        // writes POWER_OFF to B and nothing to A.
        tap(groupGrid, 0);
        Host.returnResult(main, groups);
        assertEquals(new ArrayList<>(Arrays.asList(B)), MainActivity.selectGroup);
        click(main.findViewById(R.id.ib_power));
        assertArrayEquals("power frame to the group's bulb", POWER_OFF, bulbs.lastWritten(B, BleBulbs.COMMAND));
        assertTrue(bulbs.writesTo(A, BleBulbs.COMMAND).isEmpty());
    }

    /** Bulbs A (AMD_1) and B (ADM_2) answer the scan; returns the grid showing them. */
    private GridView advertise(BulbsActivity list) {
        // Both devices are added before advertise, so a single pass reports both of them to every
        // running scan.
        bulbs.add(A, "AMD_1");
        bulbs.add(B, "ADM_2");
        bulbs.advertise();
        idle();
        GridView grid = grid(list);
        assertEquals(2, grid.getCount());
        return grid;
    }

    /**
     * Long-presses the row, fills BulbRenameActivity's name field, confirms with ib_ok and passes
     * the result back to list; the rename assertions check what this path stored.
     */
    private void rename(BulbsActivity list, GridView grid, int position, String name) {
        item(grid, position).performLongClick();
        idle();
        BulbRenameActivity rename = Host.open(list, BulbRenameActivity.class).get();
        ((EditText) rename.findViewById(R.id.et_newname)).setText(name);
        click(rename.findViewById(R.id.ib_ok));
        Host.returnResult(list, rename);
    }

    /**
     * Callers tick rows in the returned screen, press ib_groupdev_ok and return its result to
     * groups.
     */
    private GroupNewActivity newGroup(GroupsActivity groups) {
        click(groups.findViewById(R.id.ib_bulb_add));
        return Host.open(groups, GroupNewActivity.class).get();
    }

    /**
     * The preferences file where the app keys bulb names by hardware address.
     */
    private SharedPreferences names() {
        return app.getSharedPreferences("Name_MAC", Activity.MODE_PRIVATE);
    }

    private static GridView grid(Activity activity) {
        return activity.findViewById(R.id.gv_bulbs);
    }

    /** The laid-out row view of that position. */
    private static View item(AdapterView<?> view, int position) {
        idle();
        // getChildAt counts from the first visible row, so the position is shifted by
        // getFirstVisiblePosition; the idle before it lets the grid lay out its rows.
        View child = view.getChildAt(position - view.getFirstVisiblePosition());
        assertNotNull("no laid-out row " + position, child);
        return child;
    }
}
