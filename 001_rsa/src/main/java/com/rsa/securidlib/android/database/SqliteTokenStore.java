package com.rsa.securidlib.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenStore;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements the TokenStore interface with an SQLite database.
 * 
 */
public class SqliteTokenStore implements TokenStore{

    /**
     * Instance of database wrapper which includes parameters for opening, 
     * creating, updating and closing the database.
     */
    private TokenDatabaseHelper dbHelper;
    
    /**
     * Instance of database. This is used to perform storage, retrieval,
     * update and deletion of token records to the database.
     */
    private SQLiteDatabase database;
    
    /**
     * This is a cursor for the database. It is needed for operations 
     * such as retrieval of tokens and listing of serial numbers.
     */
    private Cursor cursor;
    
    /**
     * Provides the key for seed encryption and token hashing.
     */
    private DeviceKeyStore cryptoConfig;
    
    /**
     * Implements mechanism for navigating record cursor and extracting column
     * values to token entry instances.
     */
    private TokenRecordMapper recordMapper;
    
    /**
     * Constructor for the SqliteTokenStore class.
     *
     * @param context context instance.
     * @throws InvalidParameterException if context is null.
     */
    public SqliteTokenStore(final Context context)
    throws InvalidParameterException {

        if (context == null) {
            throw new InvalidParameterException();
        }

        // The helper comes from TokenDatabaseHelper.getInstance rather than a new object; the
        // class-level locks below serialize use of it across store instances.
        dbHelper = TokenDatabaseHelper.getInstance(context);
        cryptoConfig = new DeviceKeyStore(context);
        recordMapper = new TokenRecordMapper(context, cryptoConfig);
        cursor = null;

        // The key store is set on the helper before the first getWritableDatabase call, so it is
        // already in place when the database is opened.
        dbHelper.cryptoStore = cryptoConfig;
        // Opening here makes a database that cannot be created or opened fail at construction. The
        // returned handle is not kept; each operation fetches its own.
        dbHelper.getWritableDatabase();
    }

    /**
     * Inserts the provided token into secure token storage.
     *
     * @param token the token to store.
     * @throws InvalidParameterException if token is null.
     * @throws DatabaseException if database access fails or when an error
     * occurs.
     * @throws DecryptFailException if failed to HMAC plain root seed.
     * @throws EncryptFailException if failed to encrypt plain root seed.
     * @throws CryptoInitializationException if failed to initialize
     * security metadata and secure storage.
     * @throws DeviceIDInaccessibleException if failed to retrieve device ID
     * required for encrypting seed.
     */
    @Override
    public final void storeToken(final TokenEntry token)
    throws InvalidParameterException, DatabaseException, DecryptFailException,
    EncryptFailException, CryptoInitializationException,
    DeviceIDInaccessibleException {
        // This locks on the class, not the instance, so store objects sharing the helper cannot
        // interleave. Each operation opens and closes the helper inside the lock.
        synchronized (SqliteTokenStore.class) {
            if (token == null) {
                throw new InvalidParameterException();
            }
            try {
                if (dbHelper == null) {
                    throw new DatabaseException();
                }

                final ContentValues contentValues = new ContentValues();
                // Extract data to populate content values.
                recordMapper.fillContentValues(token, contentValues);
                
                database = dbHelper.getWritableDatabase();

                if (database == null) {
                    throw new DatabaseException();
                }

                // Insert the content values as a record in the database.
                final long success =
                    database.insert("tokens", null, contentValues);
                // SQLiteDatabase.insert reports failure by returning -1 instead of throwing.
                if (-1 == success) {
                    throw new DatabaseException();
                }
            } catch (final SQLException e) {
                // Any SQLException becomes a DatabaseException without its cause; crypto and
                // parameter exceptions pass through unchanged.
                throw new DatabaseException();
            } finally {
                // The helper is closed after every call, on success or failure; the next call
                // reopens it through getWritableDatabase.
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }
    }

    /**
     * Deletes the token with the specified serial number from secure token storage.
     *
     * @param serialNumber the serial number identifying the token.
     * @throws InvalidParameterException if the serial number is null, empty,
     * longer than 12 characters or not numeric.
     * @throws TokenNotFoundException if the specified serial number is not
     * in secure token storage.
     * @throws DatabaseException if database access fails or when an error occurs.
     */
    @Override
    public final void deleteToken(final Object serialNumber)
    throws InvalidParameterException, TokenNotFoundException,
    DatabaseException {
        synchronized (SqliteTokenStore.class) {
            // This accepts 1 to 12 ASCII digits taken from toString, so any object works. The Long
            // 123456789012 passes, while "", "12a" and a 13-digit string are rejected.
            if (serialNumber == null || serialNumber.toString().length() > 12
                    || 0 == serialNumber.toString().length()
                    || !isNumeric(serialNumber.toString())) {
                throw new InvalidParameterException();
            }
            try {
                if (dbHelper == null) {
                    throw new DatabaseException();
                }

                database = dbHelper.getWritableDatabase();

                if (database == null) {
                    throw new DatabaseException();
                }

                final String serial = serialNumber.toString();
                final String key =
                    DataColumn.SERIAL_NUMBER.columnName
                        + "=?";
                // The serial is passed as a bound argument, so it is compared as a value and never
                // spliced into the SQL.
                String[] cols = new String[] {serial};
                // delete returns the number of rows removed. Every row with this serial goes, and
                // zero means none existed.
                if (database.delete("tokens", key, cols) == 0) {
                   throw new TokenNotFoundException();
                }
            } catch (final SQLException e) {
                throw new DatabaseException();
            } finally {
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }
    }

    /**
     * Updates the token based on the specified serial number in secure token storage.
     * The updated values are specified using the provided token entry instance.
     *
     * @param serialNumber the serial number identifying the token.
     * @param token the token entry of which its updated values are sourced.
     * @throws InvalidParameterException if the serial number is null, empty,
     * longer than 12 characters or not numeric, or if the token is null.
     * @throws TokenNotFoundException if the specified serial number is not
     * in secure token storage.
     * @throws DatabaseException if database access fails or when an error occurs.
     * @throws DecryptFailException if failed to HMAC plain root seed.
     * @throws EncryptFailException if failed to encrypt plain root seed.
     * @throws CryptoInitializationException failed to initialize
     * security metadata and secure storage.
     * @throws DeviceIDInaccessibleException if failed to retrieve device ID
     * required for encrypting seed.
     */
    @Override
    public final void replaceToken(final Object serialNumber,
            final TokenEntry token)
    throws InvalidParameterException, TokenNotFoundException,
    DatabaseException, EncryptFailException, DecryptFailException,
    CryptoInitializationException, DeviceIDInaccessibleException {
        synchronized (SqliteTokenStore.class) {
            // This is the same serial rule as in deleteToken, plus a non-null token.
            if (token == null || serialNumber == null
                    || serialNumber.toString().length() > 12
                    || 0 == serialNumber.toString().length()
                    || !isNumeric(serialNumber.toString())) {
                throw new InvalidParameterException();
            }
            try {
                if (dbHelper == null) {
                    throw new DatabaseException();
                }

                final ContentValues contentValues = new ContentValues();
                // Extract data from given token to populate values.
                recordMapper.fillContentValues(token, contentValues);

                database = dbHelper.getWritableDatabase();

                if (database == null) {
                    throw new DatabaseException();
                }

                // All columns are replaced, SERIAL_NUMBER included, so the row ends up with the
                // token's own serial even if it differs from the one used to find it.
                final String key =
                    DataColumn.SERIAL_NUMBER.columnName
                        + "=?";
                final String serial = serialNumber.toString();
                String[] cols = new String[] {serial};
                // Update the token entry matched by its serial number.
                if (database.update("tokens", contentValues, key, cols)
                        == 0) {
                    throw new TokenNotFoundException();
                }
            } catch (final SQLException e) {
                throw new DatabaseException();
            } finally {
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }
    }

    /**
     * Retrieves the token with the specified serial number.
     *
     * @param serialNumber the serial number identifying the token.
     * @return the token entry of which its serial number is in secured storage.
     * @throws InvalidParameterException if the serial number is null, empty,
     * longer than 12 characters or not numeric.
     * @throws TokenNotFoundException if the specified serial number is not
     * in secure token storage.
     * @throws DatabaseException if database access fails or when an error occurs.
     * @throws EncryptFailException if a crypto operation fails.
     * @throws DecryptFailException if the stored token hash does not match.
     * @throws CryptoInitializationException if failed to initialize
     * security metadata and secure storage.
     * @throws DeviceIDInaccessibleException if failed to retrieve the ID that
     * uniquely identifies the host device.
     */
    @Override
    public final TokenEntry getToken(final Object serialNumber)
    throws InvalidParameterException, TokenNotFoundException,
    DatabaseException, EncryptFailException, DecryptFailException,
    CryptoInitializationException, DeviceIDInaccessibleException {
        synchronized (SqliteTokenStore.class) {
            if (serialNumber == null || serialNumber.toString().length() > 12
                    || serialNumber.toString().length() == 0
                    || !isNumeric(serialNumber.toString())) {
                throw new InvalidParameterException();
            }
            try {
                if (dbHelper == null) {
                    throw new DatabaseException();
                }

                database = dbHelper.getWritableDatabase();

                if (database == null) {
                    throw new DatabaseException();
                }

                final String key =
                    DataColumn.SERIAL_NUMBER.columnName
                        + "=?";
                final String serial = serialNumber.toString();
                String[] cols = new String[] {serial};
                // Query the records matched by the match key and columns.
                cursor = database.query("tokens", null, key, cols,
                        null, null, null);

                if (cursor == null) {
                    throw new DatabaseException();
                }

                // If the cursor contains no results then there is no 
                // token with corresponding serial number.
                
                if (cursor.getCount() == 0) {
                    // No matching row means no such token; if several rows match, only the first
                    // is read.
                    throw new TokenNotFoundException();
                }

                // A new query cursor sits before the first row, which readFirstToken rejects, so
                // the cursor must be moved first.
                cursor.moveToFirst();
                
                // The finally block closes the cursor only after the entry has been built from it.
                return recordMapper.readFirstToken(cursor);
            } catch (final SQLException e) {
                throw new DatabaseException();
            } finally {
                // The cursor lives in a field, so it is closed and cleared here on every exit,
                // including a DecryptFailException from a tampered record.
                closeCursor();
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }
    }
    
    /**
     * Returns the enumeration of the metadata of all tokens stored in the database.
     *
     * @return an Enumeration of Objects of type TokenMetadata containing metadata of
     * all tokens stored in the database.
     * @throws InvalidParameterException if a stored record is invalid.
     * @throws DatabaseException if database access fails or when an error occurs.
     * @throws EncryptFailException if a crypto operation fails.
     * @throws DecryptFailException if a stored token hash does not match.
     * @throws CryptoInitializationException if failed to initialize
     * security metadata and secure storage.
     * @throws DeviceIDInaccessibleException if failed to retrieve the ID that
     * uniquely identifies the host device.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final Enumeration listTokens() 
    throws InvalidParameterException, DatabaseException, EncryptFailException, DecryptFailException,
            CryptoInitializationException, DeviceIDInaccessibleException {
        synchronized (SqliteTokenStore.class) {
            Vector tokenEntries = new Vector();

            try {
                if (dbHelper == null) {
                    throw new DatabaseException();
                }

                database = dbHelper.getWritableDatabase();

                if (database == null) {
                    throw new DatabaseException();
                }

                cursor = database.query("tokens", null, null, null, null,
                        null, null);

                if (cursor == null) {
                    throw new DatabaseException();
                }

                // readAllTokens rejects an empty cursor, so an empty table is handled here and
                // yields an empty enumeration.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    tokenEntries = recordMapper.readAllTokens(cursor);
                } else {
                    tokenEntries.clear();
                }

            } catch (final SQLException e) {
                throw new DatabaseException();
            } finally {
                closeCursor();
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
            
            // Only metadata leaves this method. The entries holding seeds are wiped and dropped
            // below, while the metadata objects stay referenced from the returned vector.
            final Vector tokenMetadata = new Vector();
            tokenMetadata.clear();
            for (int i = 0; i < tokenEntries.size(); i++) {
                tokenMetadata.addElement(
                        ((TokenEntry) tokenEntries.elementAt(i)).metadata);
            }
            // This runs after the metadata copy; wiping touches each entry's handle, not its
            // metadata.
            for (int i = 0; i < tokenEntries.size(); i++) {
                // Wipe each token entry's seed.
                ((TokenEntry) tokenEntries.elementAt(i)).handle
                .wipe();
            }
            tokenEntries.clear();

            return tokenMetadata.elements();
        }
    }
    
    /**
     * A helper method to determine if the given string is composed only of
     * numeric characters.
     *
     * @param value the string in question.
     *
     * @return true if the string in question is composed only of numeric
     * characters, and false otherwise.
     */
    private static boolean isNumeric(final String value) {

        // getBytes uses the platform charset, which is UTF-8 on Android. There, any non-ASCII
        // character encodes to bytes that are negative as Java bytes and so fail the range test.
        final byte[] bytes = value.getBytes();

        boolean isNumeric = true;

        for (int i = 0; i < bytes.length; i++) {
            // 0x30 to 0x39 are the ASCII digits '0' to '9'. An empty string passes, which is why
            // callers check the length separately.
            if (bytes[i] < 0x30 || bytes[i] > 0x39) {
                isNumeric = false;

                break;
            }
        }

        return isNumeric;
    }

    /**
     * Private helper method for closing the cursor if it is open.
     */
    private void closeCursor() {
        // This does nothing when no cursor is set. Clearing the field keeps a closed cursor from
        // being used by a later call.
        if (cursor != null) {
            if (!cursor.isClosed()) {
                cursor.close();
            }

            cursor = null;
        }
    }
}
