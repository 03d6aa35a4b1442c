package com.rsa.securidlib.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rsa.securidlib.android.crypto.HmacSha256;
import com.rsa.securidlib.crypto2.ProtectedBytes;
import com.rsa.securidlib.crypto.provider.CryptoProvider;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SerializationException;
import com.rsa.securidlib.tokenstorage.TokenEntry;

import java.util.Arrays;
import java.util.Vector;

/**
 * Implements mechanism for navigating record cursor and extracting column values
 * to token entry instances or vice versa.
 */
public final class TokenRecordMapper {
    
    /**
     * Provides the key for seed encryption and token hashing.
     */
    private DeviceKeyStore keyProvider;
    
    /**
     * TokenRecordMapper class constructor.
     * @param context context instance.
     * @param config the key provider.
     * @throws InvalidParameterException if context is null.
     */
    public TokenRecordMapper(final Context context, final DeviceKeyStore config)
        throws InvalidParameterException {
        
        // Only the context is checked, and it is not kept; config is stored as given and supplies
        // the key for every decrypt, encrypt and HMAC below.
        if (context == null) {
            throw new InvalidParameterException();
        }

        this.keyProvider = config;
    }

    /**
     * Uses general record cursor and column names to extract values to
     * instantiate a holder for the OTP token record.
     *
     * @param recordCursor the general record cursor.
     * @return instance of token entry.
     * @throws InvalidParameterException if recordCursor is null, empty or not
     * positioned on a record.
     * @throws EncryptFailException if a crypto operation fails.
     * @throws DecryptFailException if the stored token hash does not match.
     * @throws CryptoInitializationException if failed to initialize
     * security metadata and secure storage.
     * @throws DeviceIDInaccessibleException if failed to retrieve the ID that
     * uniquely identifies the host device.
     */
    private TokenEntry readToken(final Cursor recordCursor)
        throws InvalidParameterException, EncryptFailException,
        DecryptFailException, CryptoInitializationException,
        DeviceIDInaccessibleException {

        // readToken reads whatever row the cursor is on and never moves it, so the caller must
        // position it on a row first.
        if (recordCursor == null
                || recordCursor.getCount() == 0
                || recordCursor.isBeforeFirst() || recordCursor.isAfterLast()) {
            throw new InvalidParameterException();
        }

        // Initialize cursor column values.
        String nickname = null;
        String serialNumber = null;
        String deviceBindingData = null;
        byte[] tokenHash = null;
        long expirationDate = 0;
        int prnLength = 0;
        int prnPeriod = 0;
        int otpMode = 0;
        int pinType = 0;
        ProtectedBytes plainSeed = null;
        byte[] encryptedSeed = null;
        // Absent columns leave these defaults in the entry: -1 for algorithm and both transaction
        // counts, and 0 or null for the rest.
        int algorithm = -1;
        long birthdate = 0;
        int maxTxCount = -1;
        int txCount = -1;
        long lastTxTime = 0;
        int deviceCompliance = 0;
        int disabled = 0;

        if (!recordCursor.isNull(DataColumn.NICKNAME.index)) {
            nickname = recordCursor.getString(DataColumn.NICKNAME.index);
        }
        if (!recordCursor
                .isNull(DataColumn.SERIAL_NUMBER.index)) {
            serialNumber = recordCursor
               .getString(DataColumn.SERIAL_NUMBER.index);
        }
        if (!recordCursor
                .isNull(DataColumn.EXPIRATION_DATE.index)) {
            expirationDate = recordCursor
               .getLong(DataColumn.EXPIRATION_DATE.index);
        }
        if (!recordCursor
                .isNull(DataColumn.PIN_TYPE.index)) {
            pinType = recordCursor
               .getInt(DataColumn.PIN_TYPE.index);
        }
        if (!recordCursor
                .isNull(DataColumn.PRN_PERIOD.index)) {
            prnPeriod = recordCursor
               .getInt(DataColumn.PRN_PERIOD.index);
        }
        if (!recordCursor
                .isNull(DataColumn.PRN_LENGTH.index)) {
            prnLength = recordCursor
               .getInt(DataColumn.PRN_LENGTH.index);
        }
        // A null seed column leaves plainSeed and encryptedSeed null; computeTokenHash then
        // rejects the row with InvalidParameterException.
        if (!recordCursor
                .isNull(DataColumn.ROOT_SEED.index)) {
            // The ciphertext is kept after decryption because the stored hash covers the encrypted
            // bytes, not the plain seed.
            encryptedSeed = recordCursor
               .getBlob(DataColumn.ROOT_SEED.index);

            plainSeed = new ProtectedBytes(CryptoProvider.getInstance()
                    .decrypt(encryptedSeed, keyProvider.getKey()));
        }
        if (!recordCursor
                .isNull(DataColumn.OTP_MODE.index)) {
            otpMode = recordCursor
               .getInt(DataColumn.OTP_MODE.index);
        }
        if (!recordCursor
                .isNull(DataColumn.DEVICE_BINDING_DATA.index)) {
            deviceBindingData = recordCursor
               .getString(DataColumn.DEVICE_BINDING_DATA.index);
        }
        if (!recordCursor
                .isNull(DataColumn.TOKEN_HASH.index)) {
            tokenHash = recordCursor
               .getBlob(DataColumn.TOKEN_HASH.index);
        }
        if (!recordCursor
                .isNull(DataColumn.ALGORITHM.index)) {
            algorithm = recordCursor
               .getInt(DataColumn.ALGORITHM.index);
        }
        if (!recordCursor
                .isNull(DataColumn.MAX_TXCOUNT.index)) {
            maxTxCount = recordCursor
               .getInt(DataColumn.MAX_TXCOUNT.index);
        }
        if (!recordCursor
                .isNull(DataColumn.SIGNATURE_COUNT.index)) {
            txCount = recordCursor
               .getInt(DataColumn.SIGNATURE_COUNT.index);
        }
        if (!recordCursor
                .isNull(DataColumn.BIRTH_DATE.index)) {
           birthdate = recordCursor
               .getLong(DataColumn.BIRTH_DATE.index);
        }
        if (!recordCursor
                .isNull(DataColumn.LAST_TX_TIME.index)) {
            lastTxTime = recordCursor
               .getLong(DataColumn.LAST_TX_TIME.index);
        }
        if (!recordCursor
                .isNull(DataColumn.DEVICE_COMPLIANCE.index)) {
            deviceCompliance = recordCursor
               .getInt(DataColumn.DEVICE_COMPLIANCE.index);
        }
        if (!recordCursor
                .isNull(DataColumn.DISABLED.index)) {
            disabled = recordCursor
               .getInt(DataColumn.DISABLED.index);
        }

        // Create token instance from cursor data.
        final TokenEntry token = new TokenEntry(
                plainSeed, nickname, serialNumber, birthdate, expirationDate,
                prnLength, prnPeriod, otpMode, pinType,
                deviceBindingData, algorithm, maxTxCount, txCount,
                lastTxTime, deviceCompliance, disabled);

        // Verify that the retrieved token has not been tampered with.
        final byte[] hash = computeTokenHash(token, encryptedSeed);
        // The wipe must stay after computeTokenHash, which reads these bytes, so the hash is taken
        // over the blob exactly as stored.
        ProtectedBytes.zeroize(encryptedSeed); // Wipe encrypted seed.
        // Any change to the stored metadata or ciphertext since fillContentValues wrote the row
        // gives a different HMAC. The whole read then fails with DecryptFailException instead of
        // returning the entry.
        if (!Arrays.equals(tokenHash, hash)) {
            throw new DecryptFailException();
        }

        return token;
    }

    /**
     * Uses general record cursor and column names to extract values to
     * instantiate a holder for the current OTP token record.
     *
     * @param recordCursor the general record cursor.
     * @return instance of the current token entry.
     * @throws InvalidParameterException if recordCursor is null, empty or not
     * positioned on a record.
     * @throws EncryptFailException if a crypto operation fails.
     * @throws DecryptFailException if the stored token hash does not match.
     * @throws CryptoInitializationException if failed to initialize
     * security metadata and secure storage.
     * @throws DeviceIDInaccessibleException if failed to retrieve the ID that
     * uniquely identifies the host device.
     */
    public TokenEntry readFirstToken(final Cursor recordCursor)
        throws InvalidParameterException, EncryptFailException,
        DecryptFailException, CryptoInitializationException,
        DeviceIDInaccessibleException {

        // This is the same guard as in readToken, so an unpositioned cursor fails here; getToken
        // calls moveToFirst before this.
        if (recordCursor == null
                || recordCursor.getCount() == 0
                || recordCursor.isBeforeFirst() || recordCursor.isAfterLast()) {
            throw new InvalidParameterException();
        }

        return readToken(recordCursor);
    }

    /**
     * Uses general record cursor and column names to extract values to
     * instantiate a holder for each OTP token record in the vector.
     *
     * @param recordCursor the general record cursor.
     * @return a vector of produced records.
     * @throws InvalidParameterException if recordCursor is null or empty.
     * @throws EncryptFailException if a crypto operation fails.
     * @throws DecryptFailException if a stored token hash does not match.
     * @throws CryptoInitializationException if failed to initialize
     * security metadata and secure storage.
     * @throws DeviceIDInaccessibleException if failed to retrieve the ID that
     * uniquely identifies the host device.
     */
    public Vector readAllTokens(final Cursor recordCursor)
        throws InvalidParameterException, EncryptFailException,
        DecryptFailException, CryptoInitializationException,
        DeviceIDInaccessibleException {

        // An empty cursor is an error here, not an empty result; listTokens checks the count first
        // and builds the empty list itself.
        if (recordCursor == null || recordCursor.getCount() == 0) {
            throw new InvalidParameterException();
        }

        // This rewinds to the first row whatever the cursor position was. The do-while reads that
        // row before advancing and stops when moveToNext finds no further row. One failing row
        // aborts the whole read, and the entries already built are not returned.
        recordCursor.moveToFirst();

        final Vector tokens = new Vector();

        do {
            tokens.add(readToken(recordCursor));
        } while (recordCursor.moveToNext());

        return tokens;
    }

    /**
     * Extracts token entry data to store in content values to eventually persist as
     * a record.
     * 
     * @param token the token entry to extract values from.
     * @param cValues instance for data storage.
     * @throws InvalidParameterException if token is null.
     * @throws DecryptFailException if failed to HMAC plain root seed.
     * @throws EncryptFailException if failed to encrypt plain root seed.
     * @throws CryptoInitializationException if failed to initialize
     * security metadata and secure storage.
     * @throws DeviceIDInaccessibleException if failed to retrieve the ID that
     * uniquely identifies the host device.
     */
    public void fillContentValues(final TokenEntry token,
            final ContentValues cValues)
    throws InvalidParameterException, DecryptFailException,
    EncryptFailException, CryptoInitializationException,
    DeviceIDInaccessibleException {

        // Only the token is checked; cValues is used as given.
        if (token == null) {
            throw new InvalidParameterException();
        }

        // Obtain token entry data

        cValues.put(DataColumn.SERIAL_NUMBER.columnName,
                token.metadata.getSerialNumber());
        cValues.put(DataColumn.NICKNAME.columnName, token.metadata
                .getNickname());
        cValues.put(DataColumn.EXPIRATION_DATE.columnName, token.
                metadata.getExpirationDate());
        cValues.put(DataColumn.PIN_TYPE.columnName, token.metadata
                .getType());
        cValues.put(DataColumn.PRN_PERIOD.columnName, token.metadata
                .getInterval());
        cValues.put(DataColumn.PRN_LENGTH.columnName, token.metadata
                .getLength());
        // Read, encrypt and wipe plain seed.
        final byte[] plainSeed = token.handle.decrypt(); 
        // The seed is encrypted under the same key that readToken uses to decrypt ROOT_SEED.
        final byte[] encryptedSeed = CryptoProvider.getInstance().encrypt(
                plainSeed, keyProvider.getKey());
        // The plain seed bytes are wiped as soon as the ciphertext exists; nothing below needs
        // them.
        ProtectedBytes.zeroize(plainSeed); // Wipe the plain seed.
        // Calculate hash using encrypted seed.
        final byte[] hash = computeTokenHash(token, encryptedSeed);

        // This must be the same array that was just hashed. readToken recomputes the HMAC over the
        // blob it reads back, so storing the result of a second encrypt call would make later
        // reads fail the check.
        cValues.put(DataColumn.ROOT_SEED.columnName, encryptedSeed);

        cValues.put(DataColumn.OTP_MODE.columnName, token.metadata
                .getMode());
        cValues.put(DataColumn.DEVICE_BINDING_DATA.columnName,
                token.metadata.getDeviceBindingData());
        cValues.put(DataColumn.ALGORITHM.columnName, token.metadata
                .getAlgorithm());
        cValues.put(DataColumn.MAX_TXCOUNT.columnName, token.metadata
                .getMaxTxCount());
        cValues.put(DataColumn.SIGNATURE_COUNT.columnName, token.
                metadata.getTxCount());
        cValues.put(DataColumn.BIRTH_DATE.columnName,
                token.metadata.getBirthDate());
        cValues.put(DataColumn.LAST_TX_TIME.columnName,
                token.metadata.getLastTxTime());
        // These are stored through the Long overload; readToken reads DEVICE_COMPLIANCE and
        // DISABLED back with getInt.
        cValues.put(DataColumn.DEVICE_COMPLIANCE.columnName,
                (long) token.metadata.getDeviceCompliance());
        cValues.put(DataColumn.DISABLED.columnName,
                (long) token.metadata.getDisabled());
        // Every column must come from the same token state that computeTokenHash serialized.
        // readToken rebuilds the metadata from these columns, and it must serialize to the same
        // bytes for the hash to match.
        cValues.put(DataColumn.TOKEN_HASH.columnName, hash);
    }
    
    /**
     * Produces provided token entry instance token hash.
     *
     * @param token the token entry.
     * @param securedSeed the secured token seed.
     * @return the token hash.
     * @throws InvalidParameterException if any parameter is null or the
     * metadata cannot be serialized.
     * @throws DecryptFailException if the key cannot be obtained.
     * @throws CryptoInitializationException if fails to initialize storage or crypto layer.
     * @throws DeviceIDInaccessibleException if device ID can't be accessed.
     */
    private byte[] computeTokenHash(final TokenEntry token,
            final byte[] securedSeed) throws CryptoInitializationException,
            InvalidParameterException, DecryptFailException,
            DeviceIDInaccessibleException {
        
        // A record with no ROOT_SEED reaches here with a null seed and is rejected rather than
        // hashed.
        if (token == null || securedSeed == null) {
            throw new InvalidParameterException();
        }

        // Calculate the token hash. Note: the order of update calls is 
        // significant.
        final HmacSha256 hmac =
            new HmacSha256(keyProvider.getKey());
        // Metadata goes in first, then the ciphertext. Swapping the two or adding any input
        // changes every hash, so all rows already stored would fail the check in readToken.
        try {
            hmac.update(token.metadata.serialize());
        } catch (SerializationException e) {
            // A metadata serialization failure is reported as InvalidParameterException; the
            // original exception is not kept.
            throw new InvalidParameterException();
        }
        hmac.update(securedSeed);

        return hmac.doFinal();
    }
}
