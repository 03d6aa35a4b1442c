/*
 * Describes the audit log table's columns; each constant carries its SQL column name, its position
 * in a full-row query and its SQL type, which the table creation and the cursor reads both rely
 * on.
 */
package com.rsa.securidlib.android.log;

import com.rsa.securidlib.android.database.SqlType;

/*
 * Columns of the audit log table.
 */
public enum LogColumn {

	/** Primary Key **/
	ID("_ID", 0, SqlType.SQL_INTEGER.sqlName),

	/** Audit Detail **/
	MESSAGE("MESSAGE", 1, SqlType.SQL_TEXT.sqlName),	
	LEVEL("LEVEL", 2, SqlType.SQL_INTEGER.sqlName),
	CREATED_ON("CREATED_ON", 3, SqlType.SQL_INTEGER.sqlName); //Time Created

	final String columnName;

	/**
	 * Position of the column when all columns are selected; AuditLog.getAll reads rows by this
	 * index, so it must match the column order in the create statement.
	 */
	final int columnIndex;

	final String sqlType;

	private LogColumn(String columnName, int columnIndex, String sqlType) {
		this.columnName = columnName;
		this.columnIndex = columnIndex;
		this.sqlType = sqlType;
	}

}
