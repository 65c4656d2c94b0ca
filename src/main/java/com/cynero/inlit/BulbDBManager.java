/*
 * Keeps one static SQLite connection to the "bulb" table and offers read and write helpers over
 * it. openBulbs must run first: the other methods check mDb and do nothing, or return null or an
 * empty list, while no database is open. Reads either build Bulb objects (queryBulb, queryAll) or
 * refill a shared list of row maps (getBulbs through loadBulbs). Each write runs in its own
 * transaction. closeBulbs drops the connection, and a later openBulbs reopens it through the kept
 * helper.
 */
package com.cynero.inlit;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BulbDBManager {

    /**
     * Created once and kept after closeBulbs, so reopening reuses it.
     */
    private static DatabaseBaseHelper mHelper = null;
    private static SQLiteDatabase mDb = null;
    /**
     * getBulbs returns this same list object on every call and refills it in place, so an adapter
     * built on it sees new rows after a reload.
     */
    private static List<Map<String, Object>> mListBulb = null;
    private static final String DATABASE_DELETE_RAW_STRING_FORMATER = "DELETE FROM %s ";
    private static final String DATABASE_INSERT_RAW_STRING_FORMATER = "INSERT INTO %s VALUES(?, ?, ?, ?)";
    private static final String DATABASE_LOAD_TABLE_STRING_FORMATER = "SELECT * FROM %s";
    private static final String DATABASE_QUERY_RAW_STRING_FORMATER = "SELECT * FROM %s WHERE %s=?";
    private static final String DATABASE_UPDATE_RAW_STRING_FORMATER = "UPDATE %s SET %s=?,%s=?,%s=? WHERE %s=?";
    private static final String TAG = "BulbDBManager";

    /*
    *在列表中返回所有的站里的灯泡列表
    */
    private static void loadBulbs() {
        // With no open database the list is left as it was, which is null if it was never loaded,
        // so getBulbs can then return null.
        if (null == mDb) return;

        final String sql = String.format(DATABASE_LOAD_TABLE_STRING_FORMATER, "bulb");
        final Cursor cursor = mDb.rawQuery(sql, null);
        if (null == mListBulb) {
            mListBulb = new ArrayList<Map<String, Object>>();
        } else {
            // Clearing instead of replacing the list keeps the object that callers already hold.
            mListBulb.clear();
        }

        while (cursor.moveToNext()) {
            final Map<String, Object> map = new HashMap<String, Object>();
            map.put("pkid", cursor.getInt(cursor.getColumnIndex("pkid")));
            map.put("hwid", cursor.getString(cursor.getColumnIndex("hwid")));
            map.put("title", cursor.getString(cursor.getColumnIndex("title")));
            long data = cursor.getLong(cursor.getColumnIndex("data"));
            map.put("data", data);
            // 亮度字节（第 24-31 位）换算为百分比
            map.put("BRIGHT", (int) (((data & Bulb.MASK_WRGB_BRIWHI) >> Bulb.SHIFT_WRGB_BRIWHI) / 255f * 100));

            mListBulb.add(map);
        }

        cursor.close();
    }

    /*
    *打开数据库，保存在成员变量中
    * @param context活动的上下文
    */
    public static void openBulbs(Context context) {
        // A repeat call while the database is open does nothing.
        if (mDb != null) return;

        if (null == mHelper) {
            // The application context keeps the helper from holding on to the calling activity.
            mHelper = new DatabaseBaseHelper(context.getApplicationContext());
        }

        mDb = mHelper.getWritableDatabase();
    }

    /*
    * 在数据库中查询具有相应hwid的灯泡
    * @param hwid
    * @return返回查找的灯,若没有找到返回null
    */
    public static Bulb queryBulb(String hwid) {
        Bulb bulb = null;
        if (null != mDb) {
            final String sql = String.format(DATABASE_QUERY_RAW_STRING_FORMATER,
                    "bulb", "hwid");
            final Cursor cursor = mDb.rawQuery(sql, new String[]{hwid});
            // Only the first matching row is read, so duplicate hwid rows are ignored; the third
            // constructor argument is null here but "" in queryAll.
            if (cursor.moveToNext()) {
                bulb = new Bulb(cursor.getInt(cursor.getColumnIndex("pkid")),
                        cursor.getString(cursor.getColumnIndex("hwid")),
                        null,
                        cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getLong(cursor.getColumnIndex("data")));
            }

            cursor.close();
        }

        return bulb;
    }

    /*
    * 返回数据库内所有的灯泡列表
    *
    */
    public static List<Bulb> queryAll() {
        final List<Bulb> bulb = new ArrayList<Bulb>();
        // A closed database yields an empty list, not null.
        if (mDb == null) {
            return bulb;
        }

        final String sql = String.format(DATABASE_LOAD_TABLE_STRING_FORMATER,
                "bulb");
        final Cursor cursor = mDb.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            bulb.add(new Bulb(cursor.getInt(cursor.getColumnIndex("pkid")),
                    cursor.getString(cursor.getColumnIndex("hwid")),
                    "",
                    cursor.getString(cursor.getColumnIndex("title")),
                    cursor.getLong(cursor.getColumnIndex("data"))));
        }

        cursor.close();
        return bulb;
    }

    /*
    * 将灯泡插入到数据库中
    * @param bulb要插入的灯泡实例
    */
    public static void insertBulb(Bulb bulb) {
        if (null != mDb) {
            mDb.beginTransaction();
            try {
                // The values bind in the table's column order, and the first column gets null; the
                // Bulb's own mPKID is not written.
                final String sql = String.format(DATABASE_INSERT_RAW_STRING_FORMATER,
                        "bulb");
                mDb.execSQL(sql, new Object[]{
                        null,
                        bulb.mHWID,
                        bulb.mTitle,
                        bulb.mData});
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /*
    *更新
    * @param bulb要更新的对象
    */
    public static void updateBulb(Bulb bulb) {
        if (null != mDb) {
            Log.d(TAG, "updateBulb into db");
            Log.d(TAG, String.format("BulbDBHelper.DATABASE_TAG_DATA:%x", bulb.mData));
            mDb.beginTransaction();
            try {
                // The row is matched by pkid, so hwid can change as well; a pkid that matches no
                // row changes nothing and raises no error.
                final String sql = String.format(DATABASE_UPDATE_RAW_STRING_FORMATER,
                        "bulb",
                        "hwid", "title",
                        "data", "pkid");
                mDb.execSQL(sql, new Object[]{
                        bulb.mHWID,
                        bulb.mTitle,
                        bulb.mData,
                        bulb.mPKID
                });
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /*
    * 删除这个数据库里所有的灯泡
    */
    public static void deleteBulb() {
        if (null != mDb) {
            mDb.beginTransaction();
            try {
                // Removes every row in the table, not a single bulb.
                final String sql = String.format(DATABASE_DELETE_RAW_STRING_FORMATER,
                        "bulb");
                mDb.execSQL(sql);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /*
    *关闭数据库
    */
    public static void closeBulbs() {
        if (null != mDb) {
            mDb.close();
            // Setting the field to null lets openBulbs open the database again.
            mDb = null;
        }
    }

    /*
    *重新加载并返回灯泡列表
    *即返回mListBulb的地址
    * @return list the bulbs.
    */
    public static List<Map<String, Object>> getBulbs() {
        Log.d(TAG,"数据库绘制圆圈");
        // Each call queries the table again before returning the shared list.
        BulbDBManager.loadBulbs();
        return BulbDBManager.mListBulb;
    }
}
