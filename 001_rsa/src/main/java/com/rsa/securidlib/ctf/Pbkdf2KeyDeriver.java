/*
 * Derives a 256-bit key with PBKDF2 over SHA-256 through the JSAFE library, using 1000 iterations,
 * the given salt and a password decoded from bytes into characters. Errors are mapped to the
 * library's own exception types, and the JSAFE key object's sensitive data is cleared on every
 * path.
 */
package com.rsa.securidlib.ctf;

import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/** @hide */
public final class Pbkdf2KeyDeriver {

    private final int iterations = 1000;
    private final String algorithm = "PBKDF2/SHA256/PKCS5V2PBE-";
    private final String provider = "Java";

    public Pbkdf2KeyDeriver() {
    }

    /**
     * Derives a 256-bit key with PBKDF2/SHA256.
     * @param salt the salt
     * @param key the password, read as UTF-16 characters
     */
    public final byte[] deriveKey(byte[] salt, byte[] key) throws InvalidParameterException, EncryptFailException {

        if (salt == null) {
            throw new InvalidParameterException();
        }

        byte[] result;

        JSAFE_SecretKey secKey = null;
        try {
            // The iteration count is appended to the algorithm name, giving
            // "PBKDF2/SHA256/PKCS5V2PBE-1000".
            secKey = JSAFE_SecretKey.getInstance(algorithm + iterations, provider);

            CtfConfig.getInstance();

            // A null key fails at key.length inside the try and surfaces as EncryptFailException
            // through the generic catch.
            new StringBuilder("pwd length: ").append(key.length);

            // ByteBuffer defaults to big-endian, so each pair of bytes becomes one UTF-16 char;
            // bytes {0x00, 0x41} give "A", and an odd trailing byte is dropped.
            CharBuffer charBuf = ByteBuffer.wrap(key).asCharBuffer();
            String charsPwd2 = charBuf.toString();
            char[] pwd = charsPwd2.toCharArray();
            new StringBuilder("charsPwd2 length: ").append(pwd.length);

            secKey.setPassword(pwd, 0, pwd.length);
            secKey.setSalt(salt, 0, salt.length);

            int[] keySize = new int[1];
            keySize[0] = 256;

            CtfConfig.getInstance();

            secKey.generateInit(keySize, null);
            secKey.generate();

            result = secKey.getKeyData()[0];

            CtfConfig.getInstance();

        } catch (JSAFE_InvalidParameterException ip) {
            throw new InvalidParameterException();
        } catch (Exception e) {
            throw new EncryptFailException();
        } finally {
            if (secKey != null) {
                secKey.clearSensitiveData();
            }
        }

        return result;
    }
}
