/*
 * Opens the SQLite file vr_code_business.db at schema version 1 and builds or upgrades its tables
 * from the statement arrays inherited from IDatabaseConfig. onCreate and onUpgrade each run their
 * whole array inside one transaction, so a failing statement leaves no partial schema; the error
 * is only logged, not rethrown, so the open continues.
 */
package com.cynero.inlit;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseBaseHelper extends SQLiteOpenHelper implements IDatabaseConfig {

	private static final String TAG = "DatabaseBaseHelper";

	public DatabaseBaseHelper(Context context) {
		// onUpgrade runs only when a stored file has a lower version than this number, so raising
		// it is what makes SQL_TABLE_UPGRADE run.
		super(context, "vr_code_business.db", null, 1);
	}

	public DatabaseBaseHelper(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, "vr_code_business.db", factory, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			for (String sql : SQL_TABLE_CREATE) {
				db.execSQL(sql);
			}
			// Success is marked only after the last statement; if any execSQL throws, this is
			// skipped and endTransaction rolls back every statement already run.
			db.setTransactionSuccessful();
			Log.i("Database", "Database created.");
		} catch (SQLException sqlEx) {
			Log.e(TAG, "Create database error." + "SQLException.");
			Log.e("Database", "Create database error." + "SQLException.");
			sqlEx.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "Create database error." + "Unknow Exception.");
			Log.e("Database", "Create database error." + "Unknow Exception.");
			e.printStackTrace();
		} finally {
			db.endTransaction();
			Log.i("Database", "Transaction end.");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("Database", "Upgrade database.");
		db.beginTransaction();
		try {
			// oldVersion and newVersion are not read: the same statement list runs for any
			// upgrade.
			for (String sql : SQL_TABLE_UPGRADE)
				db.execSQL(sql);
			db.setTransactionSuccessful();
			Log.i("Database", "Database upgraded.");
		} catch (SQLException sqlEx) {
			Log.e(TAG, "Upgrade database error." + "SQLException.");
			Log.e("Database", "Upgrade database error." + "SQLException.");
			sqlEx.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "Upgrade database error." + "Unknow Exception.");
			Log.e("Database", "Upgrade database error." + "Unknow Exception.");
			e.printStackTrace();
		} finally {
			db.endTransaction();
			Log.i("Database", "Transaction end.");
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

}
