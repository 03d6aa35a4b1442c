/*
 * Encrypts one 16-byte block under a 16-byte AES key with the calling thread's Cipher from
 * CipherThreadLocal, so each call yields exactly one 16-byte ciphertext block. Null arguments
 * raise InvalidInputException and wrong lengths raise TreeException. If the thread's cipher could
 * not be built, the failure recorded in cipherError is rethrown. JCA exceptions are translated to
 * KeyDerivationException or DataException.
 */
package com.rsa.securidlib.crypto;

import com.rsa.securidlib.keygen.exceptions.DataException;
import com.rsa.securidlib.keygen.exceptions.InvalidInputException;
import com.rsa.securidlib.keygen.exceptions.KeyDerivationException;
import com.rsa.securidlib.keygen.exceptions.TreeException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final class AesBlockCipher {
    /**
     * Each thread lazily gets its own Cipher on its first get(). A Cipher keeps its init state
     * until doFinal, so a single instance shared across threads could mix keys.
     */
    private static ThreadLocal cipherHolder = new CipherThreadLocal();
    /**
     * Set by CipherThreadLocal when a thread's cipher cannot be created. Because it is static, it
     * holds the latest such failure from any thread, and it is read only when this thread's cipher
     * is null.
     */
    static Exception cipherError = null;

    public static byte[] aesEncryptBlock(byte[] block, byte[] key) throws KeyDerivationException, TreeException, InvalidInputException, DataException {
        if (block != null && key != null) {
            // The transformation has no padding, so a full 16-byte block is required and doFinal
            // yields exactly 16 bytes.
            if (16 != block.length || 16 != key.length) {
                throw new TreeException("Invalid buffer length");
            }
            try {
                Cipher cipher = (Cipher)cipherHolder.get();
                if (cipher != null) {
                    // Initialised on every call because the same per-thread cipher serves every
                    // key.
                    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
                    return cipher.doFinal(block);
                }
                // the cipher could not be created for this thread; rethrow the recorded cause
                Exception exception = cipherError;
                if (exception == null) {
                    exception = new KeyDerivationException("Unknown Cipher exception");
                }
                // The rethrown exception is caught by the clauses below, so a recorded provider
                // exception is translated like any other. The fallback KeyDerivationException
                // matches none of the specific clauses, so it surfaces through the generic one as
                // a DataException.
                throw exception;
            }
            catch (IllegalStateException e) {
                throw new KeyDerivationException("IllegalStateException");
            }
            catch (IllegalBlockSizeException e) {
                throw new KeyDerivationException("IllegalBlockSizeException");
            }
            catch (BadPaddingException e) {
                throw new KeyDerivationException("TcgenCryptoException");
            }
            catch (NoSuchPaddingException e) {
                throw new KeyDerivationException("NoSuchPaddingException");
            }
            catch (NoSuchAlgorithmException e) {
                throw new KeyDerivationException("NoSuchAlgorithmException");
            }
            catch (InvalidKeyException e) {
                throw new KeyDerivationException("InvalidKeyException");
            }
            catch (Exception e) {
                // Reports the exception's class name and message, so unexpected provider failures
                // stay diagnosable.
                throw new DataException("Unknown exception: class: " + e.getClass().getName() + " message: " + e.getMessage());
            }
        }
        // Reached only when block or key is null.
        throw new InvalidInputException("Invalid buffer (null)");
    }
}
