package com.cynero.inlit;

/**
 * Statements DatabaseBaseHelper runs when the database file is created or upgraded. The bulb
 * table's columns are in the order BulbDBManager's INSERT fills them: pkid, hwid, title, data.
 */
public interface IDatabaseConfig {

	String[] SQL_TABLE_CREATE = {
		"CREATE TABLE IF NOT EXISTS bulb (pkid INTEGER PRIMARY KEY AUTOINCREMENT, hwid TEXT, title TEXT, data INTEGER)",
	};

	String[] SQL_TABLE_UPGRADE = {
		"DROP TABLE IF EXISTS bulb",
		SQL_TABLE_CREATE[0],
	};
}
