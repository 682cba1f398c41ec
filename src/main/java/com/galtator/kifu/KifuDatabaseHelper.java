/*
 * Wraps SQLiteOpenHelper at a fixed version of 1 with empty create and upgrade hooks, so it
 * neither builds tables nor migrates them. The second constructor ignores its factory and version
 * arguments.
 */
package com.galtator.kifu;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KifuDatabaseHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	public KifuDatabaseHelper(Context context, String db_name) {
		super(context, db_name, null, DATABASE_VERSION);

	}
	public KifuDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, null, DATABASE_VERSION);

	}
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}


}
