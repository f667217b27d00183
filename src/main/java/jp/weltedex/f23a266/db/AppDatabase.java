package jp.weltedex.f23a266.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.weltedex.f23a266.common.Logger;

/**
 * アプリのデータベース（通知済みバージョンなど）
 */
public class AppDatabase {
	public static final String DATABASE_NAME = "app.db";
	public static final int DATABASE_VERSION = 1;

	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDb;

	public AppDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		// The database opens here; on the first open the helper's onCreate creates the table.
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		// Closing the helper also closes mDb, so this object must not be used afterwards.
		mDatabaseHelper.close();
	}

	public Cursor queryAll(String table, String[] columns) {
		return mDb.query(table, columns, null, null, null, null, null);
	}

	public int update(String table, ContentValues values, String id) {
		// The id is bound as an argument against _id; the number of rows changed is returned.
		return mDb.update(table, values, "_id = ?", new String[] { id });
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Logger.d("IN");
			// A new database starts with one notification row, version 1, its _id assigned by
			// SQLite.
			db.execSQL("CREATE TABLE notification(_id INTEGER PRIMARY KEY, version INTEGER)");
			db.execSQL("INSERT INTO notification(version) VALUES(1)");
			Logger.d("OUT");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
