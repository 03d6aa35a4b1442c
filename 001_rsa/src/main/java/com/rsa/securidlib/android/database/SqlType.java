/*
 * Maps each SQLite storage class to the lowercase type name used in SQL column definitions.
 */
package com.rsa.securidlib.android.database;

/**
 * SQL Data Storage Classes and data types
 */
public enum
SqlType
{
    SQL_NULL        (   "null" ),
    SQL_INTEGER     (   "integer" ),
    SQL_REAL        (   "real" ),
    SQL_TEXT        (   "text" ),
    SQL_BLOB        (   "blob" );
    
    
    /**
     * DataColumn constants read this value.
     */
    public final String sqlName;

    SqlType (String sqlName)
    {
        this.sqlName = sqlName;
    }
}
