/*
 * Opens the audit log database file and builds its single table from the LogColumn descriptions.
 * When the schema version number changes, the table is dropped and rebuilt, so every stored entry
 * is lost.
 */
package com.rsa.securidlib.android.log;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class LogDatabase extends SQLiteOpenHelper {
	
	
	/**
	 * Filename for the SQLite database
	 */
	private static final String DATABASE_NAME = "securidlogdb7";
	
	/**
	 * Version number for the SQLite database
	 */
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Table holding the audit log entries.
	 */
	protected static final String TABLE_NAME = "logs";
	
	// Shared instance used by all callers.
	private static LogDatabase instance = null;
	
	private LogDatabase(Context context) {
		super (context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Creates the helper on the first call and returns that same instance afterwards; the first
	 * caller's context is the one kept, and contexts passed later are ignored.
	 */
	public static LogDatabase getInstance(Context context) {
		if( instance == null )
			instance = new LogDatabase( context );
		
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("create table ").append(TABLE_NAME).append(" (");
		sb.append(LogColumn.ID.columnName).append(" ").append(LogColumn.ID.sqlType).append(" PRIMARY KEY, ");
	
		// MESSAGE may be null, but LEVEL and CREATED_ON are declared not null, so every insert
		// must supply both.
		sb.append(LogColumn.MESSAGE.columnName).append(" ").append(LogColumn.MESSAGE.sqlType).append(" null, ");
		sb.append(LogColumn.LEVEL.columnName).append(" ").append(LogColumn.LEVEL.sqlType).append(" not null,");
		// Appends the enum constant itself, whose name matches its columnName, so the column is
		// still created as CREATED_ON.
		sb.append(LogColumn.CREATED_ON).append(" ").append(LogColumn.CREATED_ON.sqlType).append(" not null");
		
		sb.append(");");
		
		db.execSQL( sb.toString() );
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards all existing rows rather than migrating them.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		this.onCreate(db);
	}

}
