/*
 * Stand-in for SQLCipher's SQLiteDatabase: the app only calls loadLibs. SQLCipher ships Android-native
 * libraries alone, which a JVM can't load, and the app's own databases go through Android's SQLite.
 */
package net.sqlcipher.database;

import android.content.Context;

public class SQLiteDatabase {

	public static void loadLibs(Context context) {
	}
}
