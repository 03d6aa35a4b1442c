/*
 * Turns an encoded CTF string into a TokenEntry: CtfFile parses it, the flag bytes in fields 1 and
 * 2 decide whether a device binding and a password are checked, an HMAC over the leading bytes
 * confirms the data, and the unlocked payload yields the serial number. The remaining fields are
 * read through CtfFile getters, a non-zero death date in the past stops the import, and the secret
 * key is wrapped in ProtectedBytes. The finished entry goes to the token handler before it is
 * returned. Temporary byte arrays holding key material are zeroized in finally blocks, with wipe
 * failures ignored.
 */
package com.rsa.securidlib.ctf;

import android.text.TextUtils;

import com.rsa.securidlib.DeviceInfo;
import com.rsa.securidlib.android.crypto.HmacSha256;
import com.rsa.securidlib.crypto2.ProtectedBytes;
import com.rsa.securidlib.crypto.provider.CryptoEngine;
import com.rsa.securidlib.crypto.provider.CryptoProvider;
import com.rsa.securidlib.ctf.exceptions.CtfExpiredDeathDateException;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenHandler;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Imports encoded CTF token strings into TokenEntry objects and hands them to the token handler.
 * @hide
 */
public final class DefaultCtfTokenImporter extends CtfTokenImporter {

    /**
     * @param session          device information handed to the CTF parser
     * @param settings         crypto engine used as delegate if none is set yet
     * @param tokenHandler     {@link TokenHandler} that receives the imported token
     *
     * @throws InvalidParameterException if session, tokenStore or settings are null
     */
    public DefaultCtfTokenImporter(DeviceInfo session, CryptoEngine settings,
            TokenHandler tokenHandler) throws InvalidParameterException {
        super(session, settings, tokenHandler);

        // ignore returned value.
        CtfConfig.getInstance();

    }

    @Override
    public final TokenEntry importToken(String url, ProtectedBytes passwordRaw)
            throws InvalidParameterException,
            InvalidCtfFormatException,
            CtfTypoChecksumException,
            InvalidDeviceBindingException,
            CtfPasswordIncorrectException,
            DeviceIDInaccessibleException,
            UnsupportedTokenFormatException,
            TokenImportFailureException,
            ExpiredTokenException,
            DecryptFailException,
            CtfExpiredDeathDateException {

        if (null == url) {
            throw new InvalidParameterException();
        }

        CtfFile data;

        // An UnsupportedEncodingException from parsing is reported as a format error.
        try {
            data = new CtfFile(url, passwordRaw, session);
        } catch (UnsupportedEncodingException e) {
            throw new InvalidCtfFormatException();
        }

        boolean hasPassword = false;

        // byteAt returns the first byte of the field as a decimal string, so only a byte value of
        // exactly 1 sets the flag; any other value, including negatives, leaves it false.
        if (1 == Integer.valueOf(CtfOffsets.byteAt(data.rawData, 1).toString()).intValue()) {
            hasPassword = true;
        }

        boolean hasDeviceId = false;
        if (1 == Integer.valueOf(CtfOffsets.byteAt(data.rawData, 2).toString()).intValue()) {
            hasDeviceId = true;
        }

        byte[] output = null;

        byte[] deviceId = null;
        byte[] serialNumRaw = null;

        String serialNumStr = "";

        try {

            byte[] deviceIdField = new byte[16];
            // Field 5 starts at offset 1+1+1+32+32 = 67; its 16 bytes serve as the device id for
            // the binding check and as input to each later decryption step.
            System.arraycopy(data.rawData, CtfOffsets.sumOffsetsBefore(5), deviceIdField, 0, 16);
            deviceId = deviceIdField;

            passwordRaw.decrypt();

            if (hasDeviceId) {

                // When the token is bound, a matching device id replaces the empty serial string
                // with the matched id; otherwise the import stops.
                if (data.matchesDevice(deviceId)) {
                    serialNumStr = data.matchedDeviceId;
                } else {
                    throw new InvalidDeviceBindingException();
                }
            }

            // Without a binding serialNumStr stays empty, and its padded bytes still go to every
            // decryption below.
            serialNumRaw = CtfCodec.toPaddedBytes(serialNumStr);

            if (hasPassword) {

                // Without the password flag output stays null and is passed as null to
                // decryptBlock and unlockSecret.
                output = passwordRaw.decrypt();

                if (null == output || output.length == 0) {
                    throw new CtfPasswordIncorrectException();
                }

                byte[] pwdCheckCalc = null;
                byte[] pwdCheckDec = null;

                try {

                    // The value derived from device id, password and serial must equal the 32
                    // bytes of field 4 at offset 35; a mismatch means a wrong password.
                    pwdCheckCalc = CtfCodec.decryptWithKey(deviceId, output, serialNumRaw);

                    // password check value stored in field 4
                    pwdCheckDec = new byte[32];
                    System.arraycopy(data.rawData, CtfOffsets.sumOffsetsBefore(4), pwdCheckDec, 0, 32);

                    if (!Arrays.equals(pwdCheckDec, pwdCheckCalc)) {
                        throw new CtfPasswordIncorrectException();
                    }

                } finally {

                    try {
                        if (null != pwdCheckCalc) {
                            ProtectedBytes.zeroize(pwdCheckCalc);
                        }
                        if (null != pwdCheckDec) {
                            ProtectedBytes.zeroize(pwdCheckDec);
                        }
                    } catch (EncryptFailException et) {
                    }
                }

            }


            byte[] buffer = null;
            byte[] block = null;
            byte[] blockCalc = null;

            try {

                // The key derived here keys an HMAC-SHA256 over the first headerLength() + 176 =
                // 83 + 176 = 259 bytes, and the digest must match the 32 bytes of field 19, which
                // start at offset 259.
                buffer = CtfCodec.decryptBlock(CtfConstants.keyMaterialA, deviceId, output, serialNumRaw);

                int blockLength = CtfOffsets.headerLength() + 176;

                byte[] rawData = data.rawData;
                if (null == rawData || rawData.length < blockLength) {
                    throw new InvalidParameterException();
                }

                byte[] header = new byte[blockLength];
                System.arraycopy(rawData, 0, header, 0, blockLength);
                HmacSha256 hmac = new HmacSha256(buffer);
                hmac.update(header);
                block = hmac.doFinal();

                // check value stored in field 19
                blockCalc = new byte[32];
                System.arraycopy(data.rawData, CtfOffsets.sumOffsetsBefore(19), blockCalc, 0, 32);

                if (!Arrays.equals(block, blockCalc)) {
                    throw new CtfTypoChecksumException();
                }

            } catch (CryptoInitializationException e) {
                // A crypto setup failure is reported as a decryption failure.
                throw new DecryptFailException();
            } finally {

                // Wiping failures are swallowed so they never replace an exception already thrown
                // from the try block.
                try {

                    if (null != buffer) {
                        ProtectedBytes.zeroize(buffer);
                    }
                    if (null != block) {
                        ProtectedBytes.zeroize(block);
                    }
                    if (null != blockCalc) {
                        ProtectedBytes.zeroize(blockCalc);
                    }

                } catch (Exception e) {
                }
            }

            // The payload is unlocked only after both checks pass; the device id, password and
            // serial bytes are wiped right after, so nothing below may use them.
            data.payload = data.unlockSecret(deviceId, output, serialNumRaw);

        } finally {

            try {

                if (null != output) {
                    ProtectedBytes.zeroize(output);
                }

                if (null != deviceId) {
                    ProtectedBytes.zeroize(deviceId);
                }

                if (null != serialNumRaw) {
                    ProtectedBytes.zeroize(serialNumRaw);
                }

            } catch (EncryptFailException et) {
            }

        }


        String nextTokenCode = "";

        // sumTailOffset(6) sums no fields and returns 0, so the serial is read from the first 16
        // payload bytes, stopping at the first NUL.
        int tokenIndex = CtfOffsets.sumTailOffset(6);

        for (int i = 0; i < 16; i++) {
            if (0 == data.payload[tokenIndex + i]) {
                break;
            }

            nextTokenCode += (char) data.payload[tokenIndex + i];
        }

        String serialNum = nextTokenCode;

        int version = data.getVersionFlag();

        data.getTypeFlag();
        int timeType = 0;

        int token = data.getExtraFlag();

        int timePeriod = data.getModeFlag();
        int digits = data.getDigitCount();
        int interval = data.getIntervalSeconds();
        long startDate = data.getStartTime();
        long expirationDate = data.getExpiration();
        // getSeedValue supplies the death date checked below; 0 means no death date.
        long deathDate = data.getSeedValue();
        int exportDev = data.getExtraByte();

        String label = data.getLabel();

        // Labels longer than 32 characters keep only their first 32.
        if (!TextUtils.isEmpty(label)) {
            if (label.length() > 32) {
                label = label.substring(0, 32);
            }
        }

        Calendar cal = new GregorianCalendar();
        cal.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        // getTimeInMillis gives epoch milliseconds whatever the zone, and the death date is
        // compared with it as is.
        long now = cal.getTimeInMillis();

        boolean expired = false;

        if (0 != deathDate) {
            if (now > deathDate) {
                expired = true;
            }
        }

        if (expired) {
            throw new CtfExpiredDeathDateException();
        }

        CryptoProvider cryptoProvider = CryptoProvider.getInstance();
        // The engine given to the constructor becomes the shared provider's delegate only when
        // none is set; a failure to set it is ignored.
        if (!cryptoProvider.hasDelegate()) {
            try {
                cryptoProvider.setDelegate(settings);
            } catch (CryptoInitializationException et) {
            }
        }

        byte[] secretKey = null;
        ProtectedBytes key;
        try {

            // The raw key is wrapped in ProtectedBytes and then wiped in the finally block; an
            // EncryptFailException while wrapping aborts the import.
            try {
                secretKey = data.getSecretKey();
                key = new ProtectedBytes(secretKey);
            } catch (EncryptFailException e) {
                throw new TokenImportFailureException();
            }

        } finally {
            if (null != secretKey) {
                try {
                    ProtectedBytes.zeroize(secretKey);
                } catch (EncryptFailException et) {
                }
            }
        }

        // The time type and the last argument are always 0 here, and the extra flag is passed in
        // the token argument.
        TokenEntry tokenEntry = new TokenEntry(key,
                label,
                serialNum,
                startDate,
                expirationDate,
                timePeriod,
                interval,
                token,
                digits,
                serialNumStr,
                version,
                exportDev,
                timeType,
                0L);

        // The handler receives the entry before it is returned, so a handler exception ends the
        // import with no result.
        tokenStore.handleToken(tokenEntry);

        return tokenEntry;
    }
}
