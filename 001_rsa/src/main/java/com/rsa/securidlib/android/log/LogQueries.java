/*
 * Wraps the shared audit log database helper and supplies static queries that AuditLog runs on a
 * database it has already opened, often inside its own transaction: a row count, the oldest row
 * ids for batch deletion and a placeholder list for the delete clause. The close helpers accept
 * null so they can run in finally blocks.
 */
package com.rsa.securidlib.android.log;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.android.session.SecurIdAppProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries and helpers for the audit log database.
 * 
 */
public final class LogQueries {
	
	//Connection object for the database storing the audit log. 
	LogDatabase database = null;
	

	public LogQueries(Context context) {
		database = LogDatabase.getInstance(context);	
		
	}
		
	public static int countLogs(SQLiteDatabase db) {
		
		String sql = "SELECT count(*) " + " from " + LogDatabase.TABLE_NAME;
		int count = -1;
		Cursor cursor = null;
		
		try {
		
			cursor = db.rawQuery(sql, null);
		
			// A count(*) query always yields exactly one row, so reading column 0 after
			// moveToFirst is valid even on an empty table.
			cursor.moveToFirst();
			count = cursor.getInt(0);
			
		} finally {
			closeCursor(cursor);
		}
		
		return count;
	
	}
	
	/**
	 * Returns up to limit ids ordered by CREATED_ON, oldest first, as strings ready to be delete
	 * arguments, or null when the table has no rows; AuditLog.trimOldLogs treats null and an empty
	 * list alike.
	 */
	static  List oldestIds(SQLiteDatabase db, int limit) {
		
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append(LogColumn.ID.columnName).append(" FROM ").append(LogDatabase.TABLE_NAME);
		sb.append(" ORDER BY ").append(LogColumn.CREATED_ON.columnName).append(" LIMIT ").append(limit);
		
		List result = new ArrayList();
		String sql = sb.toString();
		Cursor cursor = null;

		try {

			cursor = db
					.rawQuery(sql, null);

			cursor.moveToFirst();

			if (cursor.getCount() == 0)
				return null;

			do {
				
				result.add(cursor.getString(0));
				SecurIdAppProvider.getLibrary().tag = "-audit";
				SecurIdAppProvider.getLibrary();
				new StringBuilder("delete log - ").append(cursor.getString(0));
				
			} while (cursor.moveToNext());

		} finally {
			closeCursor(cursor);
		}
	
		return result;
	}
	
	/*
	 * Builds a comma separated list of count SQL placeholders.
	 */
	static String placeholders(int count) {
		// A count of zero or less throws, so callers must pass a non-empty id list.
		if (count <= 0) {
			throw new RuntimeException("No placeholders");
		} else {
			// Each placeholder after the first adds two characters, so three ids give "?,?,?",
			// five characters.
			StringBuilder sb = new StringBuilder(count * 2 - 1);
			sb.append("?");
			for (int i = 1; i < count; i++) {
				sb.append(",?");
			}
			return sb.toString();
		}
	}
	
	public static void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
	
	public static void closeDatabase(SQLiteDatabase database) {
		if (database != null) {
			database.close();
		}
	}

}
