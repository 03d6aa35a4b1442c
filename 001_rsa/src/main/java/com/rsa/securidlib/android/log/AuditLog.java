package com.rsa.securidlib.android.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.rsa.securidlib.android.session.SecurIdAppProvider;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Audit log kept in SQLite. Each insert trims the table back to maxCount rows, and all writes
 * synchronize on the class.
 */
public class AuditLog { 	

	public static final int LEVEL_SUCCESS = 1;
	public static final int LEVEL_FAILURE = 2;
	public static final int LEVEL_INFO = 3;
	
	private LogQueries logStore = null;
	
	/**
	 * Default row limit; the second constructor replaces it without any range check.
	 */
	private int maxCount = 21;
	
	/**
	 * Rows removed per delete query while trimming.
	 */
	private int batchDeleteCount = 4;
	
		
	public AuditLog( Context context ){
		logStore = new LogQueries(context);
	}
	
	public AuditLog( Context context, int maxRecords) throws InvalidParameterException {
		logStore = new LogQueries(context);
		
		maxCount = maxRecords;
	}
	
	/**
	 * Log a message at success level
	 * @param message - The log message.
	 */
	public final void success( String message ) {
	    writeEntry( message, LEVEL_SUCCESS );
	}

	
	/**
	 * Log a message at failure level
	 * @param message - The log message.
	 */
	public final void fail( String message ) {
	    writeEntry( message, LEVEL_FAILURE );
	}

	
	/**
	 * Log a message at info level
	 * @param message - The log message.
	 */
	public final void info( String message ) {
	    writeEntry( message, LEVEL_INFO );
	}

	
	/*
	 * Synchronized on the class so that concurrent writers do not interleave their updates.
	 */
	private void writeEntry( String message, int level ) {
		
		// The class lock covers every instance, since they all share the one LogDatabase.
		synchronized (AuditLog.class) {
			SQLiteDatabase database = logStore.database.getWritableDatabase();
			try {
				
				// The insert and the trim share one transaction. If either throws, the exception
				// is swallowed below and both are rolled back, because setTransactionSuccessful is
				// never reached.
				database.beginTransaction();
				
				boolean error = writeEntry(database, message,level);
				if( error )
					throw new SQLException("Failed to insert row into logs");
				
				SecurIdAppProvider.getLibrary().tag = "-audit";
				SecurIdAppProvider.getLibrary();
	  
				this.trimOldLogs(database, maxCount );
				
				database.setTransactionSuccessful();
			}
			catch (Exception e) {
				SecurIdAppProvider.getLibrary();
				e.getMessage();
			}
			finally {
				database.endTransaction();
				
				LogQueries.closeDatabase(database);
				
			}
		}
	}

	/*
	 * Inserts one row using the caller's open database; returns true if the insert failed.
	 */
	private boolean writeEntry(SQLiteDatabase db, String message, int level) {
		
		
		ContentValues cValues = new ContentValues();	
		long createdOn = new Date().getTime();
		
		cValues.put(LogColumn.MESSAGE.columnName, message );
		cValues.put(LogColumn.LEVEL.columnName, level);
		cValues.put(LogColumn.CREATED_ON.columnName, createdOn);

		long id = db.insert(
				LogDatabase.TABLE_NAME, 
				LogColumn.ID.columnName, 
				cValues); 	
		
		// insert returns -1 on failure, and row ids start at 1, so any id of 0 or less counts as a
		// failure.
		return id <= 0;
	}
	
	
	/**
	 * Returns all the log entries.  Use with caution.  The list could potentially be very large.
	 * 
	 * @return A list of log entries, or null if there are no entries.
	 * 
	 */
	public final List getAll() {
		
		Cursor cursor = null;
		List result = null;
		
		SQLiteDatabase database = logStore.database.getReadableDatabase();
		try {
	        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
	        sqb.setTables(LogDatabase.TABLE_NAME);

	    	// TextUtils.isEmpty(null) is true, so rows are always ordered by CREATED_ON, oldest
	    	// first.
	    	String orderBy = null;

	    	//See if we need to order the result
	        if (TextUtils.isEmpty(null)) {
	            orderBy = LogColumn.CREATED_ON.columnName;
	        }

    		cursor = sqb.query(database,
    			    null,      /* Columns - null selects all */
    			    null,
 			        null,      /* Values for the "where" clause */
    			    null,      /* don't group the rows */
    			    null,      /* don't filter by row groups */
    			    orderBy    /* sort order */
	        );
		
    		//interpret the results.
    		if( cursor.getCount() != 0) {
    			// Columns are read by position, which relies on LogColumn.columnIndex matching the
    			// table's column order.
    			cursor.moveToFirst(); //move to the first record
    			result = new ArrayList();
    			
    			do {

					if( cursor != null && 
							cursor.getCount() != 0 && 
							!cursor.isBeforeFirst() &&
							!cursor.isAfterLast() ) {

						// We create a new log entry
						AuditLogEntry cMessage = new AuditLogEntry();

						//Populate the log entry from the current row in the cursor
						int columnIndex;
						columnIndex = LogColumn.MESSAGE.columnIndex;
						if (!cursor.isNull(columnIndex))
							cMessage.setMessage(cursor.getString(columnIndex));
			
						columnIndex = LogColumn.LEVEL.columnIndex;
						if (!cursor.isNull(columnIndex))
							cMessage.setLevel(cursor.getInt(columnIndex));
	
						columnIndex = LogColumn.CREATED_ON.columnIndex;
						if (!cursor.isNull(columnIndex)) {
							long l = cursor.getLong(columnIndex);
							cMessage.setCreatedOn(new Date(l));
						}
	   
						result.add(cMessage);
					} else {
						throw new SQLException("Invalid cursor retrieved from logs");
					}
				} while( cursor.moveToNext() );
    		}

		}
		finally {
			LogQueries.closeCursor(cursor);
			LogQueries.closeDatabase(database);
		}

		return result;
			
	}
	
	/**
	 * Returns the record count in the audit log.
	 * @return The record count.
	 */
	public final int getCount() {
		SQLiteDatabase database = logStore.database.getReadableDatabase();
		try {

			return LogQueries.countLogs(database);

		} finally {
			LogQueries.closeDatabase(database);
		}

	}

	
	/**
	 * Deletes enough of the oldest logs to bring the count down to the current maxCount value.
	 * @return The number of rows deleted.
	 */
	public final int deleteOldLogs() {
		synchronized (AuditLog.class) {
			SQLiteDatabase database = logStore.database.getWritableDatabase();
			int count = 0;
			try {
				database.beginTransaction();
				count = this.trimOldLogs(database, maxCount);
				database.setTransactionSuccessful();

			} finally {
				database.endTransaction();
				LogQueries.closeDatabase(database);
			}
			
			return count;
		}
	
	}
	
	/**
	 * Returns the maximum number of audit log records.
	 * <br /><br />Trimming is performed each time a log entry is added.
	 * @return The record limit.
	 */
	public final int getMaxCount() {
		return maxCount;
	}
	
	/**
	 * Sets the maximum number of audit log records.  Older records are removed on later inserts or by deleteOldLogs.
	 * @param newMaxCount - the new record limit
	 */
	public final void setMaxCount( int newMaxCount ) {
		maxCount = newMaxCount;
	}

	
	//assumes there is an open transaction associated with the passed in database.
	
	private int trimOldLogs(SQLiteDatabase db, int limit) {
		
		
		int totalDeleted = 0;
		int deleted = 0;
				
		// Deletes batches of the oldest rows until the count is at or below the limit. With 26
		// rows, limit 21 and batch 4 it deletes 4 (22 left), then 4 more (18 left), so it can end
		// below the limit.
		do {
			int count = LogQueries.countLogs(db);
			//If we are still over the limit, 
			//then delete the next batch of the oldest rows
			if( count > limit ) {
				//Retrieve the oldest ids
				List ids = LogQueries.oldestIds(db, batchDeleteCount);
				// No ids found ends the loop, which stops it from spinning if counting and
				// selecting disagree.
				if( ids == null || ids.size() == 0) 
					deleted = 0;
				else {
					
					// Ids are bound as parameters through one placeholder each.
					deleted = db.delete(
							LogDatabase.TABLE_NAME, 
							LogColumn.ID.columnName + " in (" + LogQueries.placeholders(ids.size()) + ")", 
							(String[]) ids.toArray(new String[ids.size()])
					);
				}
				
			} else
				deleted = 0; //If we are not over the limit, then no rows need to be deleted yet. 
		
		
			//If we didn't find a row to delete, or something went wrong.
			if( deleted == 0 ) 
				break;
			
			//There were rows to be deleted. Update the total delete.
			totalDeleted += deleted;
			
			SecurIdAppProvider.getLibrary().tag = "-audit";
			SecurIdAppProvider.getLibrary();
			
		} while( true );
		
		return totalDeleted;
	}

	/**
	 * @return how many records should be deleted from the audit log table when trying to clean up older audit records
	 */
	public int getBatchDeleteCount() {
		return batchDeleteCount;
	}

	/**
	 * 
	 * @param batchDeleteCount - how many records should be deleted from the audit log table when trying to clean up older audit records
	 */
	public void setBatchDeleteCount(int batchDeleteCount) {
		this.batchDeleteCount = batchDeleteCount;
	}

	
}
