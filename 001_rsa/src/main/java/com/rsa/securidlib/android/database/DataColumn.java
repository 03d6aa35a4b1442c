/*
 * Lists the columns of the token table as constants. Each constant pairs its SQL column name with
 * a fixed zero-based position and a storage type name copied from SqlType.sqlName, so code that
 * builds or reads the table can get name, position and type from one place.
 */
package com.rsa.securidlib.android.database;

/**
 * Columns of the token table with their column index and SQL type.
 */
public enum
DataColumn
{
    /**
     * Indexes run from 0 through 16 in declaration order, so each index equals the constant's
     * ordinal().
     */
    SERIAL_NUMBER   (   "SERIALNUMBER", 0, SqlType.SQL_TEXT.sqlName ),
    NICKNAME        (   "NICKNAME", 1, SqlType.SQL_TEXT.sqlName ),
    EXPIRATION_DATE (   "EXPIRATIONDATE", 2, SqlType.SQL_TEXT.sqlName ),
    PIN_TYPE        (   "PINTYPE", 3, SqlType.SQL_INTEGER.sqlName ),
    PRN_PERIOD      (   "PRNPERIOD", 4, SqlType.SQL_INTEGER.sqlName ),
    PRN_LENGTH      (   "PRNLENGTH", 5, SqlType.SQL_INTEGER.sqlName ),
    ROOT_SEED       (   "ROOTSEED", 6, SqlType.SQL_BLOB.sqlName ),
    OTP_MODE        (   "OTPMODE", 7, SqlType.SQL_INTEGER.sqlName ),
    DEVICE_BINDING_DATA(   "DEVICEBINDINGDATA", 8, SqlType.SQL_TEXT.sqlName ),
    ALGORITHM       (   "ALGORITHM", 9, SqlType.SQL_INTEGER.sqlName ),
    BIRTH_DATE      (   "BIRTHDATE", 10, SqlType.SQL_INTEGER.sqlName ),
    MAX_TXCOUNT     (   "MAXTXCOUNT", 11, SqlType.SQL_INTEGER.sqlName ),
    SIGNATURE_COUNT (   "SIGNATURECOUNT", 12, SqlType.SQL_INTEGER.sqlName ),
    LAST_TX_TIME    (   "LASTTXTIME", 13, SqlType.SQL_INTEGER.sqlName ),
    DEVICE_COMPLIANCE(  "DEVICECOMPLIANCE", 14, SqlType.SQL_INTEGER.sqlName ),
    DISABLED        (   "DISABLED", 15, SqlType.SQL_INTEGER.sqlName ),
    TOKEN_HASH      (   "TOKENHASH", 16, SqlType.SQL_BLOB.sqlName );
    
    
    /**
     * The column name as written into SQL, e.g. "SERIALNUMBER" for SERIAL_NUMBER.
     */
    final String columnName;
    final int index;
    final String sqlType;
    
    DataColumn(String name, int index, String sqlName) {
        this.columnName = name;
        this.index = index;
        this.sqlType = sqlName;
    }
}
