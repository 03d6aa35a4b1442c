package com.rsa.securidlib.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.crypto.provider.CryptoProvider;
import com.rsa.securidlib.crypto2.ProtectedBytes;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Vector;

/**
 * Keeps one device key in the single row of table "datas". Each blob column holds that key
 * encrypted under one device ID. Entries of the key Vector sit at index KeyType value minus one.
 */
final 
public class DeviceKeyStore {
    private TokenDatabaseHelper dbHelper;
    SettingsStore settings = null;
    
    /**
     * Throws InvalidParameterException on a null context. The helper and the settings are both
     * shared instances from getInstance.
     */
    public DeviceKeyStore(Context context) throws InvalidParameterException {
        if (context == null) {
            throw new InvalidParameterException();
        }

        dbHelper = TokenDatabaseHelper.getInstance(context);
        settings = SettingsStore.getInstance(context);
    }

    /**
     * Creates and saves a key only when neither an IMEI nor an HWSN blob is stored; otherwise
     * nothing is written. Database, parameter and encryption failures are swallowed, so only
     * DeviceIDInaccessibleException reaches the caller.
     */
    final void initKeys(SQLiteDatabase dbInstance) throws DeviceIDInaccessibleException {
        Vector   keyVector = null;
        Vector   deviceIDList = null;
        byte[]   encryptedKeyIMEI = null;
        byte[]   deviceIMEI = null;
        byte[]   deviceMAC = null;
        byte[]   encryptedKeyHWSN = null;
        byte[]   deviceHWSN = null;
        byte[]   deviceKey = null;
        
        try {
            // readKeyRow always returns four entries, so indexes 0 (IMEI - 1) and 3 (HWSN - 1) are
            // in range.
            keyVector = readKeyRow(dbInstance);
            encryptedKeyIMEI = (byte[]) keyVector.get(KeyType.IMEI - 1);
            encryptedKeyHWSN = (byte[]) keyVector.get(KeyType.HWSN - 1);
            
            if (encryptedKeyIMEI == null && encryptedKeyHWSN == null) {  // no key stored yet
                // get the device IDs: IMEI, MAC address and HWSN
                deviceIDList = CryptoProvider.getInstance().getDeviceIds();
                // Needs entries 0 IMEI, 1 MAC and 2 HWSN; a null list or fewer than three entries
                // counts as no IDs.
                if (deviceIDList != null && deviceIDList.size() >= 3) {
                    deviceIMEI = (byte[]) deviceIDList.get(0);
                    deviceMAC = (byte[]) deviceIDList.get(1);
                    deviceHWSN = (byte[]) deviceIDList.get(2);
                    
                    // One non-null ID passes this check. With only the MAC present, no blob is
                    // made and the row is saved with all four columns null.
                    if (deviceIMEI == null && deviceMAC == null && deviceHWSN == null) {  // all IDs are unavailable
                        throw new DeviceIDInaccessibleException();
                    }
    
                    deviceKey = new byte[16];
                    CryptoProvider.getInstance().wipe(deviceKey);
                    
                    // encrypt with each available device ID
                    if (deviceIMEI != null) {
                        // The same key is encrypted under each available ID, so either ID alone
                        // can later recover it.
                        encryptedKeyIMEI = CryptoProvider.getInstance().encrypt(deviceKey, deviceIMEI);
                        settings.setBlobFlag(KeyType.IMEI, true);
                    }
                    if (deviceMAC != null) {
                        // MAC address is not used for encryption
                        settings.setBlobFlag(KeyType.MAC, false);
                    }
                    if (deviceHWSN != null) {
                        encryptedKeyHWSN = CryptoProvider.getInstance().encrypt(deviceKey, deviceHWSN);
                        settings.setBlobFlag(KeyType.HWSN, true);
                    }
                    
                    // store the encrypted keys
                    keyVector.set(KeyType.IMEI - 1, encryptedKeyIMEI);
                    // ALT_IMEI and MAC columns are always written null.
                    keyVector.set(KeyType.ALT_IMEI - 1, null);
                    keyVector.set(KeyType.MAC - 1, null);
                    keyVector.set(KeyType.HWSN - 1, encryptedKeyHWSN);
                    
                    saveKeyRow(dbInstance, keyVector);
                }
                else {
                    // device IDs are unavailable
                    throw new DeviceIDInaccessibleException();
                }
            }

        } catch (InvalidParameterException e2) {
            // do nothing
        } catch (DatabaseException e) {
            // do nothing
        } catch (EncryptFailException e) {
            // do nothing
        } finally {
            // Runs on success and on failure; a DeviceIDInaccessibleException still propagates
            // after the blobs are cleared.
            try {
                if (encryptedKeyIMEI != null) {
                    ProtectedBytes.zeroize(encryptedKeyIMEI);
                }
                if (encryptedKeyHWSN != null) {
                    ProtectedBytes.zeroize(encryptedKeyHWSN);
                }
            } catch (InvalidParameterException e2) {
                // do nothing.
            } catch (EncryptFailException e) {
                // do nothing.
            }
        }
    }
 
    /**
     * loadKeys() - Resolves the current device key and re-encrypts the stored
     *              keys with the current IMEI and HWSN.
     *
     * @param applicationContext          - Application context
     * @param dbInstance                  - A ready to use instance of the SQLiteDatabase
     * @throws DeviceIDInaccessibleException - If neither IMEI nor HWSN is available
     */
    final void loadKeys(Context applicationContext, SQLiteDatabase dbInstance) throws DeviceIDInaccessibleException {
        Vector   keyVector = null;
        Vector deviceIDList = null;
        byte[]   encryptedKeyIMEI = null;
        byte[]   deviceIMEI = null;
        byte[]   encryptedKeyHWSN = null;
        byte[]   deviceHWSN = null;
        byte[]   deviceKey = null;
        
        try {
            // Call resolveKey. If it succeeds upgrade the app key
            deviceKey = resolveKey(dbInstance);
            
            // resolveKey has already saved the row and zeroized the blobs it read, so the row is
            // read again here.
            keyVector = readKeyRow(dbInstance);
            encryptedKeyIMEI = (byte[]) keyVector.get(KeyType.IMEI - 1);
            encryptedKeyHWSN = (byte[]) keyVector.get(KeyType.HWSN - 1);
            
            // record the key algorithm type
            SettingsStore.getInstance(applicationContext).setBiometricKeyAlg("PBKDF");
            
            // retrieve the current device IDs for encryption
            deviceIDList = CryptoProvider.getInstance().getDeviceIds();
            // get(2) needs at least three entries; a shorter list raises an index exception that
            // no catch here handles.
            deviceIMEI = (byte[]) deviceIDList.get(0);
            deviceHWSN = (byte[]) deviceIDList.get(2);

            // Thrown before any write, so the row stays as resolveKey saved it.
            if (deviceIMEI == null && deviceHWSN == null) {  // all IDs are unavailable
                throw new DeviceIDInaccessibleException();
            }
            
            // re-encrypt HWSN ID first
            if (deviceKey != null && deviceHWSN != null) {
                encryptedKeyHWSN = CryptoProvider.getInstance().encrypt(deviceKey, deviceHWSN);
            }
            
            // re-encrypt IMEI ID second
            if (deviceKey != null && deviceIMEI != null) {
                encryptedKeyIMEI = CryptoProvider.getInstance().encrypt(deviceKey, deviceIMEI);
                settings.setBlobFlag(KeyType.IMEI, true);
            }

            // store the encrypted keys
            keyVector.set(KeyType.IMEI - 1, encryptedKeyIMEI);
            keyVector.set(KeyType.ALT_IMEI - 1, null);
            keyVector.set(KeyType.MAC - 1, null);
            keyVector.set(KeyType.HWSN - 1, encryptedKeyHWSN);
            
            saveKeyRow(dbInstance, keyVector);
        } catch (DatabaseException e) {
            // do nothing
        } catch (InvalidParameterException e) {
            // do nothing
        } catch (EncryptFailException e) {
            // do nothing
        } catch (DecryptFailException e2) {
            // do nothing
        } finally {
            // The recovered key is also cleared, since this method does not return it.
            try {
                if (deviceKey != null) {
                    ProtectedBytes.zeroize(deviceKey);
                }
                if (encryptedKeyIMEI != null) {
                    ProtectedBytes.zeroize(encryptedKeyIMEI);
                }
                if (encryptedKeyHWSN != null) {
                    ProtectedBytes.zeroize(encryptedKeyHWSN);
                }
            } catch (InvalidParameterException e2) {
                // do nothing
            } catch (EncryptFailException e) {
                // do nothing   
            }
        }
    }
    
    /**
     * Returns four entries at index KeyType - 1, null for a NULL column or an empty table. Only
     * the first row is read. Throws DatabaseException when the helper or database is null or the
     * query fails.
     */
    final Vector readKeyRow(SQLiteDatabase dbInstance) throws InvalidParameterException, DatabaseException {
        Cursor cursor = null;
        Vector keyVector = new Vector(4);    
        
        try {
            if (dbHelper == null) {
                throw new DatabaseException();
            }
            if (dbInstance == null) {
                throw new DatabaseException();
            }
            
            // Columns are read by position: column i holds the blob for KeyType i + 1.
            cursor = dbInstance.query("datas", null, null, null, null, null, null);
            
            if (cursor.getCount() > 0) {
                // A new cursor sits before the first row, so it must be moved onto it.
                if (cursor.isFirst() == false) {
                    cursor.moveToFirst();
                }

                if (!cursor.isNull(KeyType.IMEI - 1)) {
                    keyVector.add(cursor.getBlob(KeyType.IMEI - 1));
                }
                else {
                    keyVector.add(null);
                }
                if (!cursor.isNull(KeyType.ALT_IMEI - 1)) {
                    keyVector.add(cursor.getBlob(KeyType.ALT_IMEI - 1));
                }
                else {
                    keyVector.add(null);
                }
                if (!cursor.isNull(KeyType.MAC - 1)) {
                    keyVector.add(cursor.getBlob(KeyType.MAC - 1));
                }
                else {
                    keyVector.add(null);
                }
                if (!cursor.isNull(KeyType.HWSN - 1)) {
                    keyVector.add(cursor.getBlob(KeyType.HWSN - 1));
                }
                else {
                    keyVector.add(null);
                }   
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            else {
                // one empty entry per key column
                keyVector.add(null);
                keyVector.add(null);
                keyVector.add(null);
                keyVector.add(null);
            }
        } catch (SQLException e) {
            throw new DatabaseException();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        
        return keyVector;
    }
    
    /**
     * Writes the four entries to the single row: update when any row exists, insert when the table
     * is empty. Null entries become SQL NULL.
     */
    final void saveKeyRow(SQLiteDatabase dbInstance, Vector keyVector) throws InvalidParameterException, DatabaseException {
        Cursor cursor = null;
        ContentValues cv = null;

        if (keyVector == null || dbInstance == null ) {
            throw new InvalidParameterException();
        }
        
        try {
            if (dbHelper == null) {
                throw new DatabaseException();
            }
            
            cv = new ContentValues();
            // Every entry must be a byte[] or null, and the Vector must hold at least four
            // entries.
            cv.put("KEYVALUEIMEI", (byte[])keyVector.get(0));
            cv.put("KEYVALUEMAC", (byte[])keyVector.get(1));
            cv.put("KEYVALUEALTIMEI", (byte[])keyVector.get(2));
            cv.put("KEYVALUEHWSN", (byte[])keyVector.get(3));
            
            cursor = dbInstance.query("datas", null, null, null, null, null, null);
            if (cursor.getCount() > 0) {
                if (-1 == dbInstance.update("datas", cv, "rowid=1", null)) {
                    throw new DatabaseException();
                }
            }
            else {
                // insert returns -1 when the row cannot be added.
                if (-1 == dbInstance.insert("datas", null, cv)) { 
                    throw new DatabaseException();
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     *  getKey() opens the database and resolves the device key.
     *  The database helper is closed afterwards.
     *  
     * @return - the device key
     * @throws DecryptFailException - If the key cannot be resolved, or there was a problem acquiring a database object
     * @throws InvalidParameterException - If an invalid call is made to a database object
     */
    protected final byte[] getKey() throws InvalidParameterException, DecryptFailException, DeviceIDInaccessibleException {
        SQLiteDatabase dbInstance = null;
        byte[] encryptionKey = null;

        // resolveKey failures, including a missing device ID, leave this method only as
        // DecryptFailException.
        try {
            // obtain a database instance
            if (dbHelper == null)  {
                throw new DatabaseException();
            }

            // A writable database is needed because resolveKey may save the key row.
            dbInstance = dbHelper.getWritableDatabase();
            
            encryptionKey = resolveKey(dbInstance);
       
        } catch (EncryptFailException e) {
            // report as a decryption failure
            throw new DecryptFailException();
        } catch (DeviceIDInaccessibleException e) {
            // report as a decryption failure
            throw new DecryptFailException();
        } catch (DatabaseException e) {
            // report as a decryption failure
            throw new DecryptFailException();
        } finally {
            // release the database instance
            if (dbHelper != null) {
                // Closed on every path, so the database instance is not usable after return.
                dbHelper.close();
            }
        }

        // Null when resolveKey has just created the first row.
        return encryptionKey;
    }
    
    /**
     * Decrypts the stored key with the current IMEI, falling back to HWSN, and adds an HWSN blob
     * if it is missing. With no stored blob it creates the first row with a fresh key. Failures
     * surface as DecryptFailException; InvalidParameterException passes through.
     */
    protected final byte[] resolveKey(SQLiteDatabase dbInstance) throws InvalidParameterException, DatabaseException, DeviceIDInaccessibleException, EncryptFailException, DecryptFailException {
        Vector   keyVector = null;
        Vector deviceIDList = null;
        byte[]   encryptedKeyIMEI = null;
        byte[]   deviceIMEI = null;
        byte[]   decryptedKeyIMEI = null;
        byte[]   deviceMAC = null;
        byte[]   encryptedKeyHWSN = null;
        byte[]   deviceHWSN = null;
        byte[]   decryptedKeyHWSN = null;
        byte[]   deviceKey = null;
        
        try {            
            // read the stored encrypted keys
            keyVector = readKeyRow(dbInstance);
            encryptedKeyIMEI = (byte[]) keyVector.get(KeyType.IMEI - 1);
            encryptedKeyHWSN = (byte[]) keyVector.get(KeyType.HWSN - 1);
            
            // retrieve the current device IDs for encryption
            deviceIDList = CryptoProvider.getInstance().getDeviceIds();
            if (deviceIDList != null && deviceIDList.size() >= 3) {
                deviceIMEI = (byte[]) deviceIDList.get(0);
                deviceMAC = (byte[]) deviceIDList.get(1);
                deviceHWSN = (byte[]) deviceIDList.get(2);
            }
            else {
                // device IDs are unavailable
                throw new DeviceIDInaccessibleException();
            }

            // Reached when at least one blob is stored.
            if (encryptedKeyIMEI != null || encryptedKeyHWSN != null) {
                // try to decrypt the stored key with the IMEI
                if (encryptedKeyIMEI != null && deviceIMEI != null) {
                    try {
                        // A failed IMEI decrypt is silent so the HWSN blob can still be tried.
                        decryptedKeyIMEI = CryptoProvider.getInstance().decrypt(encryptedKeyIMEI, deviceIMEI);
                    } catch (DecryptFailException e) {
                        // do nothing
                    }
                }
                // Use HWSN only if IMEI didn't work
                if (decryptedKeyIMEI == null && encryptedKeyHWSN != null && deviceHWSN != null) {
                    try {
                        decryptedKeyHWSN = CryptoProvider.getInstance().decrypt(encryptedKeyHWSN, deviceHWSN);
                    } catch (DecryptFailException e) {
                        throw new DeviceIDInaccessibleException();
                    }
                }

                // a key recovered using the IMEI takes precedence
                if (decryptedKeyIMEI != null && decryptedKeyIMEI.length > 0) {
                    deviceKey = decryptedKeyIMEI;
                }
                else if (decryptedKeyHWSN != null && decryptedKeyHWSN.length > 0) {
                    deviceKey = decryptedKeyHWSN;
                }
                
                // For example, an IMEI blob without a current IMEI and no usable HWSN blob lands
                // here. The message is carried into the DecryptFailException.
                if (deviceKey == null) {
                    // no usable key could be recovered
                    throw new DeviceIDInaccessibleException("1001");
                }
                else {
                    // The HWSN blob is added only when missing and an HWSN is available; the
                    // stored IMEI blob is kept as read.
                    if (deviceKey != null && encryptedKeyHWSN == null && deviceHWSN != null) {
                        encryptedKeyHWSN = CryptoProvider.getInstance().encrypt(deviceKey, deviceHWSN);
                        settings.setBlobFlag(KeyType.HWSN, true);
                    }
                    keyVector.set(KeyType.IMEI - 1, encryptedKeyIMEI);
                    keyVector.set(KeyType.ALT_IMEI - 1, null);
                    keyVector.set(KeyType.MAC - 1, null);
                    keyVector.set(KeyType.HWSN - 1, encryptedKeyHWSN);

                    // Saved after every recovery, even when no blob changed.
                    saveKeyRow(dbInstance, keyVector);
                }
            }
            else { 
                // first run: no key stored yet, so a fresh one is made as initKeys does
                deviceKey = new byte[16];
                CryptoProvider.getInstance().wipe(deviceKey);
                // No all-IDs-null check on this path. With no IDs the row is saved with all
                // columns null.
                if (deviceIMEI != null) {
                    encryptedKeyIMEI = CryptoProvider.getInstance().encrypt(deviceKey, deviceIMEI);
                    settings.setBlobFlag(KeyType.IMEI, true);
                }
                if (deviceMAC != null) {
                    // MAC address is not used for encryption
                    settings.setBlobFlag(KeyType.MAC, false);
                }
                if (deviceHWSN != null) {
                    encryptedKeyHWSN = CryptoProvider.getInstance().encrypt(deviceKey, deviceHWSN);
                    settings.setBlobFlag(KeyType.HWSN, true);
                }

                keyVector.set(KeyType.IMEI - 1, encryptedKeyIMEI);
                keyVector.set(KeyType.ALT_IMEI - 1, null);
                keyVector.set(KeyType.MAC - 1, null);
                keyVector.set(KeyType.HWSN - 1, encryptedKeyHWSN);

                saveKeyRow(dbInstance, keyVector);
            }
       
        } catch (EncryptFailException e) {
            // report as a decryption failure
            throw new DecryptFailException();
        } catch (DeviceIDInaccessibleException e2) {
            // report as a decryption failure
            throw new DecryptFailException(e2.getMessage());
        } catch (DatabaseException e2) {
            // report as a decryption failure
            throw new DecryptFailException();
        } finally {
            // The returned deviceKey is not cleared. A zeroize failure throws from finally and
            // replaces any exception already in flight.
            try {
                if (encryptedKeyIMEI != null) {
                    ProtectedBytes.zeroize(encryptedKeyIMEI);
                }
                if (encryptedKeyHWSN != null) {
                    ProtectedBytes.zeroize(encryptedKeyHWSN);
                }
            } catch (EncryptFailException e) {
                // report as a decryption failure
                throw new DecryptFailException();
            }
        }

        return deviceKey;
        
    }
    
}
