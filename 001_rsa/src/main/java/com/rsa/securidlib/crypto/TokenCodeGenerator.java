/*
 * Produces token codes and transaction signatures for one TokenModel. computeOtp derives a
 * date-bound key through TokenKeyDeriver from the model's secret and its serial, zero-padded to 12
 * characters. It combines that key with SerialEncryptor blocks and splits the 16-byte result into
 * four codes, one per interval of a four-interval window. signTransaction and encryptTdpData go
 * through encryptForDate with another key variant, and signTransaction also enforces an hourly
 * counter stored in the model. toTdpMap has a TxSigner initialize itself with this object as
 * source, then decrypts its transaction data under a third variant.
 */
package com.rsa.securidlib.crypto;

import com.rsa.securidlib.crypto2.SecretSource;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.keygen.exceptions.ConfigException;
import com.rsa.securidlib.keygen.exceptions.DataException;
import com.rsa.securidlib.keygen.exceptions.InvalidInputException;
import com.rsa.securidlib.keygen.exceptions.KeyDerivationException;
import com.rsa.securidlib.keygen.exceptions.SecurIdException;
import com.rsa.securidlib.crypto.exceptions.TokenCodeException;
import com.rsa.securidlib.keygen.exceptions.TreeException;
import com.rsa.securidlib.keygen.exceptions.UnsupportedException;
import com.rsa.securidlib.keygen.exceptions.ValidationException;
import com.rsa.securidlib.keygen.exceptions.CryptoFailureException;
import com.rsa.securidlib.keygen.keysource.DateKeyProvider;
import com.rsa.securidlib.models.ITokenMetadata;
import com.rsa.securidlib.models.TokenModel;
import com.rsa.securidlib.txsigning.TxSigner;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class TokenCodeGenerator
implements DateKeyProvider {
    /**
     * Both offsets start at 0; encryptForDate receives offsetB as firstOffset and offsetA as
     * secondOffset.
     */
    private int offsetA = 0;
    private int offsetB = 0;
    /**
     * Serves as the zero source for wiping. Because arraycopy reads from it, wiping a buffer
     * longer than 512 bytes throws IndexOutOfBoundsException.
     */
    private static final byte[] zeroBuffer = new byte[512];
    /**
     * powersOfTen[n] is 10^n for n from 0 to 9, so a code length above 9 would index past the end.
     */
    private static int[] powersOfTen = new int[]{1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};
    public TokenModel tokenModel;

    static {
        Arrays.fill(zeroBuffer, (byte)0);
    }

    public TokenCodeGenerator(TokenModel tokenModel) {
        this.tokenModel = tokenModel;
    }

    /**
     * Derives the KeyVariant.ONE key for date from the model's secret and the 12-character padded
     * serial. A SerialEncryptor built from that padded serial and the caller's serialNumber then
     * encrypts payload with the key, counter and offsets. Parameter and decryption failures become
     * InvalidInputException and KeyDerivationException respectively.
     */
    private byte[] encryptForDate(Date date, int counter, String serialNumber, int firstOffset, int secondOffset, byte[] payload) throws InvalidInputException, KeyDerivationException, DataException, TreeException {
        String paddedSerial = this.getPaddedSerial();
        try {
            SecretSource secretSource = this.tokenModel.getKeyProvider();
            TokenKeyDeriver tokenKeyDeriver = new TokenKeyDeriver(secretSource.getBytes(), paddedSerial, TreeType.DEFAULT);
            byte[] seed = tokenKeyDeriver.deriveKey(date, KeyVariant.ONE);
            SerialEncryptor serialEncryptor = new SerialEncryptor(this.getPaddedSerial(), serialNumber);
            return serialEncryptor.encryptWithSeed(seed, date, counter, firstOffset, secondOffset, payload);
        }
        catch (InvalidParameterException e) {
            throw new InvalidInputException(e.getMessage());
        }
        catch (DecryptFailException e) {
            throw new KeyDerivationException(e.getMessage());
        }
    }

    /**
     * time is in milliseconds since the epoch. Returns the code for the interval containing time,
     * or null when combine yields nothing, and translates each failure type into one of the
     * declared exceptions.
     */
    public final String computeOtp(long time, byte[] seed) throws ValidationException, CryptoFailureException, UnsupportedException, TokenCodeException {
        String otp = null;
        Vector<byte[]> vector = new Vector<byte[]>();
        try {
            SerialEncryptor serialEncryptor = new SerialEncryptor(this.tokenModel.getMetadata().getSerialNumber(), seed);
            vector.addAll(serialEncryptor.getBlocks());
            // The minute bucket is 4 for a 60-second interval and 2 otherwise, and the bucket
            // index times 16 goes to deriveBlock. E.g. for a window starting at minute 13, a
            // 60-second interval gives 13 / 4 * 16 = 48 and a 30-second interval gives 13 / 2 * 16
            // = 96.
            int minuteDivisor = 60L == this.tokenModel.getMetadata().getInterval() ? 4 : 2;
            long interval = this.tokenModel.getMetadata().getInterval();
            long window = this.tokenModel.getMetadata().getInterval() * 4;
            long seconds = time / 1000L;
            // one derivation covers four intervals; the offset picks the code within that window
            long windowStart = seconds / window * window;
            long intervalStart = seconds / interval * interval;
            // E.g. with interval 60 the window is 240. Time 1150 s gives windowStart 960,
            // intervalStart 1140 and offset 180, so codes[3] is chosen. Time 1000 s gives offset 0
            // and codes[0].
            long offset = intervalStart - windowStart;
            // Keying on the window start makes all four intervals in a window share the same key
            // and blocks.
            Date date = new Date(windowStart * 1000L);
            // The minute is read in UTC so the block does not depend on the device time zone.
            Calendar calendar = Calendar.getInstance(ISOTime.UTC);
            calendar.setTime(date);
            int minute = calendar.get(Calendar.MINUTE);
            byte[] timeBlock = serialEncryptor.deriveBlock(date, minute / minuteDivisor * 16);
            vector.add(timeBlock);
            SecretSource secretSource = this.tokenModel.getKeyProvider();
            TokenKeyDeriver tokenKeyDeriver = new TokenKeyDeriver(secretSource.getBytes(), this.getPaddedSerial(), TreeType.DEFAULT);
            // Variant ZERO is used for codes, while signing uses ONE, TDP decryption uses TWO and
            // deriveBytes uses THREE.
            byte[] key = tokenKeyDeriver.deriveKey(date, KeyVariant.ZERO);
            byte[] rawOtp = serialEncryptor.combine(vector, key);
            if (rawOtp != null && rawOtp.length > 0) {
                String[] codes = this.splitToCodes(rawOtp);
                // offset / interval is 0 to 3 because a window spans four intervals. A zero
                // interval would already have failed with ArithmeticException at the window
                // division.
                otp = codes[(int)(offset / interval)];
                return otp;
            }
        }
        catch (DataException e) {
            throw new ValidationException();
        }
        catch (InvalidInputException e) {
            throw new TokenCodeException();
        }
        catch (KeyDerivationException e) {
            throw new UnsupportedException();
        }
        catch (TreeException e) {
            throw new CryptoFailureException();
        }
        catch (UnsupportedEncodingException e) {
            throw new TokenCodeException();
        }
        catch (DecryptFailException e) {
            throw new UnsupportedException();
        }
        catch (InvalidParameterException e) {
            throw new TokenCodeException();
        }
        finally {
            // Runs on success and failure alike, zeroing every array held in vector. key and
            // rawOtp are not in vector, so they are not wiped here.
            TokenCodeGenerator.wipeBuffers(vector);
        }
        return otp;
    }

    private String[] splitToCodes(byte[] rawOtp) throws InvalidInputException {
        // Requires exactly 16 bytes, read as four big-endian unsigned 4-byte groups. E.g. the
        // group 00 00 30 39 is 12345, which becomes "012345" for code length 6.
        if (rawOtp == null || rawOtp.length != 16) {
            throw new InvalidInputException("invalid input array for convertRawOtpToCodes");
        }
        String[] codes = new String[4];
        for (int i = 0; i < 4; ++i) {
            int start = i * 4;
            byte[] chunk = new byte[4];
            System.arraycopy(rawOtp, start, chunk, 0, 4);
            long value = 0;
            for (int j = 0; j < 4; ++j) {
                // Maps a signed byte to 0..255, so values up to 4294967295 accumulate in the long.
                int unsigned = chunk[j] < 0 ? chunk[j] + 256 : chunk[j];
                value = value * 256 + unsigned;
            }
            // The metadata length must be 0 to 9 to index powersOfTen.
            codes[i] = String.valueOf(value % powersOfTen[this.tokenModel.getMetadata().getLength()]);
            while (codes[i].length() < this.tokenModel.getMetadata().getLength()) {
                codes[i] = "0" + codes[i];
            }
        }
        return codes;
    }

    private static void wipeBuffers(Vector vector) {
        // Behaves like clearBuffers; every element must be a byte[] of at most 512 bytes.
        for (int i = 0; i < vector.size(); ++i) {
            byte[] buffer = (byte[])vector.elementAt(i);
            System.arraycopy(zeroBuffer, 0, buffer, 0, buffer.length);
        }
    }

    public static String formatRawCode(byte[] raw) throws InvalidInputException {
        // powersOfTen has 10 entries, so this check rejects only a null raw.
        if (raw == null || 8 >= powersOfTen.length) {
            throw new InvalidInputException("");
        }
        if (raw == null || 0 >= raw.length) {
            throw new InvalidInputException("");
        }
        long value = 0;
        int i = 0;
        // Reads raw[0] to raw[3] big-endian unsigned, so raw must hold at least 4 bytes. E.g. FF
        // FF FF FF is 4294967295, reduced mod 10^8 to 94967295, giving the 8-digit code
        // "94967295".
        while (i < 4) {
            int unsigned = raw[i] < 0 ? raw[i] + 256 : raw[i];
            value = value * 256 + unsigned;
            ++i;
        }
        String code = Long.toString(value % powersOfTen[8]);
        while (code.length() < 8) {
            code = "0" + code;
        }
        return code;
    }

    /**
     * Public counterpart of wipeBuffers with identical behavior.
     */
    public static void clearBuffers(Vector vector) {
        for (int i = 0; i < vector.size(); ++i) {
            byte[] buffer = (byte[])vector.elementAt(i);
            System.arraycopy(zeroBuffer, 0, buffer, 0, buffer.length);
        }
    }

    public final synchronized int getTxCount() {
        return this.tokenModel.getMetadata().getTxCount();
    }

    /**
     * Returns the same value as getPaddedSerial, but publicly and synchronized on this generator.
     */
    public final synchronized String getFormattedSerial() {
        return TokenCodeGenerator.padSerialNumber(this.tokenModel.getMetadata().getSerialNumber());
    }

    @Override
    public final byte[] deriveBytes(Date date) {
        byte[] derived = null;
        try {
            SecretSource secretSource = this.tokenModel.getKeyProvider();
            TokenKeyDeriver tokenKeyDeriver = new TokenKeyDeriver(secretSource.getBytes(), this.getPaddedSerial(), TreeType.DEFAULT);
            derived = tokenKeyDeriver.deriveKey(date, KeyVariant.THREE);
        }
        catch (Exception e) {
            derived = null;
        }
        return derived;
    }

    private static String padSerialNumber(String serial) {
        // Left-pads with zeros to 12 characters and returns longer serials unchanged; e.g. "12345"
        // becomes "000000012345".
        while (serial.length() < 12) {
            serial = "0" + serial;
        }
        return serial;
    }

    private String getPaddedSerial() {
        return TokenCodeGenerator.padSerialNumber(this.tokenModel.getMetadata().getSerialNumber());
    }

    public final byte[] signTransaction(byte[] data, String serialNumber) throws ValidationException, TokenCodeException, UnsupportedException {
        if (data == null || serialNumber == null || data.length <= 0) {
            throw new TokenCodeException();
        }
        try {
            // the transaction counter is limited per clock hour
            long currentHour = Calendar.getInstance().getTime().getTime() / 3600000L;
            long lastTxHour = this.tokenModel.getMetadata().getLastTxTime() / 3600000L;
            // In the same hour, one more transaction must stay within getMaxTxCount; e.g. with a
            // max of 5 and 5 already used, ConfigException is thrown. A later hour resets the
            // count to 0. An earlier hour means the clock went back, and this is raised as
            // DataException and reported as ValidationException.
            if (currentHour == lastTxHour) {
                if (this.tokenModel.getMetadata().getTxCount() + 1 > this.tokenModel.getMetadata().getMaxTxCount()) {
                    throw new ConfigException();
                }
            } else {
                if (currentHour <= lastTxHour) {
                    throw new DataException("Invalid clock time for signature");
                }
                this.tokenModel.setTxCount(0);
            }
            ITokenMetadata metadata = this.tokenModel.getMetadata();
            Date date = new Date();
            // The counter is 32768 plus the count so far; e.g. the third signature in an hour has
            // txCount 2, giving 32770.
            byte[] signature = this.encryptForDate(date, metadata.getTxCount() + 32768, serialNumber, this.offsetB, this.offsetA, data);
            int txCount = this.tokenModel.getMetadata().getTxCount();
            // The count and last time are stored only after encryption succeeds, so a failed
            // signature does not use up an hourly slot.
            this.tokenModel.setTxCount(txCount + 1);
            this.tokenModel.setLastTxTime(date.getTime());
            return signature;
        }
        catch (TreeException e) {
            throw new TokenCodeException();
        }
        catch (DataException e) {
            throw new ValidationException("error: " + e.getMessage());
        }
        catch (KeyDerivationException e) {
            throw new UnsupportedException();
        }
        catch (InvalidInputException e) {
            throw new TokenCodeException();
        }
    }

    public final byte[] encryptTdpData(String serialNumber, TxSigner txSigner) throws ValidationException, TokenCodeException, UnsupportedException {
        if (txSigner == null) {
            throw new TokenCodeException();
        }
        try {
            // Uses the signer's timestamp and a fixed counter of 32768, and neither checks nor
            // updates the transaction count.
            return this.encryptForDate(txSigner.getTimestamp(), 32768, serialNumber, this.offsetB, this.offsetA, txSigner.getSignatureBytes());
        }
        catch (TreeException e) {
            throw new TokenCodeException();
        }
        catch (DataException e) {
            throw new ValidationException("error: " + e.getMessage());
        }
        catch (KeyDerivationException e) {
            throw new UnsupportedException();
        }
        catch (InvalidInputException e) {
            throw new TokenCodeException();
        }
        catch (Exception e) {
            throw new ValidationException();
        }
    }

    /**
     * Both strings are Base64; the key is KeyVariant.TWO for date. Returns null when no key is
     * derived.
     */
    private byte[] decryptData(String encryptedData, String initializationVector, Date date) throws KeyDerivationException, InvalidInputException, DecryptFailException, InvalidParameterException {
        TokenKeyDeriver deriver;
        byte[] decodedData;
        byte[] keyData;
        byte[] ivBytes;
        byte[] resultBytes;
        SecretSource secretSource;
        resultBytes = null;
        secretSource = this.tokenModel.getKeyProvider();
        // Built before the try, so exceptions from getting the secret or building the deriver are
        // not wrapped by the catch below.
        deriver = new TokenKeyDeriver(secretSource.getBytes(), this.getFormattedSerial(), TreeType.DEFAULT);
        try {
            // MIME decoding tolerates line breaks in both Base64 strings. The IV is decoded before
            // any key is derived, so a malformed IV fails even when no key would be found.
            ivBytes = java.util.Base64.getMimeDecoder().decode(initializationVector);
            // With no key for date, the data is not decoded and null is returned.
            if ((keyData = deriver.deriveKey(date, KeyVariant.TWO)) != null) {
                decodedData = java.util.Base64.getMimeDecoder().decode(encryptedData);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "JsafeJCE");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyData, "AES/CBC/PKCS5Padding"), new IvParameterSpec(ivBytes));
                resultBytes = cipher.doFinal(decodedData);
            }
            return resultBytes;
        }
        catch (Exception e) {
            // Every failure here, including bad Base64 or bad padding at doFinal, is reported as
            // KeyDerivationException carrying the cause's class name.
            throw new KeyDerivationException("failed to decrypt data: type[" + e.getClass().getName() + "] message:" + e.getMessage());
        }
    }

    public final HashMap toTdpMap(byte[] objectData, TxSigner txSigner) throws SecurIdException, InvalidParameterException {
        HashMap<String, byte[]> dataMap = new HashMap<String, byte[]>();
        // Null or empty objectData is rejected before the signer is touched.
        if (objectData == null || objectData.length <= 0) {
            throw new InvalidInputException("");
        }
        // The signer is reset, given this generator as its source, then initialized, and its
        // getters are read only after that sequence.
        txSigner.reset();
        txSigner.setSource(this);
        txSigner.initialize();
        String version = txSigner.getVersion();
        String keytime = txSigner.getKeyTime();
        String serialNumber = txSigner.getSerialNumber();
        String transactionData = txSigner.getTransactionData();
        String transactionID = txSigner.getTransactionId();
        String initializationVector = txSigner.getInitializationVector();
        try {
            // Text fields are stored as UTF-8 bytes. tdpTransactionData holds the decrypted bytes,
            // which may be null when no key is derived.
            dataMap.put("tdpVersion", version.getBytes("UTF-8"));
            dataMap.put("tdpKeytime", keytime.getBytes("UTF-8"));
            dataMap.put("tdpSerialNumber", serialNumber.getBytes("UTF-8"));
            dataMap.put("tdpTransactionID", transactionID.getBytes("UTF-8"));
            dataMap.put("tdpTransactionData", this.decryptData(transactionData, initializationVector, txSigner.getTimestamp()));
            return dataMap;
        }
        catch (UnsupportedEncodingException e) {
            throw new SecurIdException("cannot convert TDP data to UTF-8");
        }
        catch (ParseException e) {
            throw new SecurIdException("Error converting TDP Key Time to binary");
        }
        catch (Exception e) {
            throw new SecurIdException("Error retrieving data from TDP: " + e.getMessage());
        }
    }
}
