/*
 * Derives a 16-byte key from a string with PBKDF2 over SHA-256 from the JsafeJCE provider, using a
 * fixed salt and 100 iterations.
 */
package com.rsa.securidlib.android.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class Pbkdf2KeyDerivation implements KeyDerivation {
    private static final byte[] SALT = { 0, 0, 0, 0, 0, 0, 0, 0 };
    
    @Override
    public byte[] derive(String password) {
        byte[] derivedKey = null;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithSHA256", "JsafeJCE");
            
            // 128 is the key length in bits, so the encoded key is 16 bytes.
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), SALT, 100, 128);
            
            SecretKey key = factory.generateSecret(keySpec);
            derivedKey = key.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        // On a missing algorithm, a missing provider or a bad key spec, the trace is printed and
        // null is returned, so callers get null instead of an exception.
        return derivedKey;
    }
}
