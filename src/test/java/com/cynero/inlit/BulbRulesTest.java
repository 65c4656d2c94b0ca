/*
 * Checks the bulb database and Bulb's encoding helpers. Calls made before openBulbs do nothing.
 * The bulb table has its four columns in order, and rows are found by hwid and updated by pkid.
 * The brightness, frame, BCD and Parcel conversions keep their values.
 */
package com.cynero.inlit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Parcel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** BulbDBManager over DatabaseBaseHelper/IDatabaseConfig, and Bulb's frame rules. */
public class BulbRulesTest extends AppTest {

    @Test
    public void beforeOpenBulbsEveryCallDoesNothing() {
        // Relies on freshProcess having cleared BulbDBManager's statics, so no database is open
        // yet.
        Bulb bulb = new Bulb(1, "AA:BB", "", "x", 0x80000000L);
        BulbDBManager.insertBulb(bulb);
        BulbDBManager.updateBulb(bulb);
        BulbDBManager.deleteBulb();
        assertNull(BulbDBManager.queryBulb("AA:BB"));
        assertTrue(BulbDBManager.queryAll().isEmpty());
        assertNull(BulbDBManager.getBulbs());
    }

    @Test
    public void bulbTableStoresQueriesUpdatesByPkidAndDeletes() {
        BulbDBManager.openBulbs(app);
        try (DatabaseBaseHelper helper = new DatabaseBaseHelper(app);
             Cursor columns = helper.getReadableDatabase().rawQuery("PRAGMA table_info(bulb)", null)) {
            List<String> names = new ArrayList<>();
            while (columns.moveToNext()) names.add(columns.getString(columns.getColumnIndex("name")));
            assertEquals(List.of("pkid", "hwid", "title", "data"), names);
        }
        BulbDBManager.insertBulb(new Bulb(0, "AA:01", "", "desk", 0x8180C0FF00L));
        BulbDBManager.insertBulb(new Bulb(0, "AA:02", "", "hall", 0x10FF000000L));

        Bulb desk = BulbDBManager.queryBulb("AA:01");
        // AUTOINCREMENT on an empty table gives pkids 1 and 2 in insert order.
        assertEquals(1, desk.mPKID);
        assertEquals("desk", desk.mTitle);
        assertEquals(0x8180C0FF00L, desk.mData);
        assertNull(BulbDBManager.queryBulb("AA:09"));
        List<Bulb> all = BulbDBManager.queryAll();
        assertEquals(2, all.get(1).mPKID);
        assertEquals("AA:02", all.get(1).mHWID);

        // In both rows BRIGHT comes from the byte at bits 24..31 of data: 0x80 for desk and 0xFF
        // for hall.
        List<Map<String, Object>> rows = BulbDBManager.getBulbs();
        assertEquals(50, rows.get(0).get("BRIGHT")); // 0x80 of 255, truncated
        // 255*100/255 = 100.
        assertEquals(100, rows.get(1).get("BRIGHT"));

        desk.mHWID = "AA:03";
        desk.mTitle = "lamp";
        desk.mData = 0x33000000L;
        BulbDBManager.updateBulb(desk); // matched by pkid 1
        Bulb lamp = BulbDBManager.queryBulb("AA:03");
        assertEquals(1, lamp.mPKID);
        assertEquals("lamp", lamp.mTitle);
        assertEquals(0x33000000L, lamp.mData);
        // The old hwid no longer matches, so the update rewrote hwid as well as title and data.
        assertNull(BulbDBManager.queryBulb("AA:01"));
        assertEquals("hall", BulbDBManager.queryBulb("AA:02").mTitle);

        BulbDBManager.deleteBulb();
        assertTrue(BulbDBManager.queryAll().isEmpty());
        // getBulbs hands back the same list object, which deleteBulb empties in place.
        assertSame(rows, BulbDBManager.getBulbs());
        assertTrue(rows.isEmpty());
        BulbDBManager.closeBulbs();
    }

    @Test
    public void frameRoundTripKeepsTheSixDataBytes() {
        long data = 0x81_01_C0_80_FF_7FL;
        // Data bytes go out lowest first, 0x7F up to 0x81, between 's' and 'e'. 0x5A sits at bits
        // 48..55 and appears nowhere in the frame.
        byte[] cmd = Bulb.convertToCmd(data | 0x5A_0000_0000_0000L); // bits above 47 dropped
        assertArrayEquals(new byte[] {'s', 0x7F, (byte) 0xFF, (byte) 0x80, (byte) 0xC0, 0x01, (byte) 0x81, 'e'}, cmd);
        assertEquals(data, Bulb.convertCmdTo(cmd));
    }

    @Test
    public void bcdPacksTwoDecimalDigitsPerByte() {
        for (int i = 0; i < 100; i++) assertEquals(i, Bulb.BCD2Dec(Bulb.Dec2BCD(i)));
        assertEquals(0x59, Bulb.Dec2BCD(59));
        // Both directions also work past two digits: 2024 takes two bytes and 123456 three.
        assertEquals(2024, Bulb.BCD2Dec(0x2024));
        assertEquals(0x2024, Bulb.Dec2BCD(2024));
        assertEquals(123456, Bulb.BCD2Dec(0x123456));
    }

    @Test
    public void brightnessAndParcelKeepTheRecord() {
        Bulb bulb = new Bulb(7, "AA:07", "sw", "desk", 0x9301_80_112233L);
        // getBright(0) is the percent form (0x80 gives 50), and getBright(1) is the raw byte.
        assertEquals(50, bulb.getBright(0));
        assertEquals(0x80, bulb.getBright(1));

        Parcel parcel = Parcel.obtain();
        bulb.writeToParcel(parcel, 0);
        // Rewinds so that createFromParcel reads from the start of what was written.
        parcel.setDataPosition(0);
        Bulb copy = Bulb.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(bulb.toString(), copy.toString()); // pkid, hwid, swid, title and data
    }
}
