/*
 * Computes HMAC-SHA256 through the JsafeJCE provider. The constructor keys a Mac, update feeds
 * data in any number of chunks, and doFinal returns the 32-byte tag. Any setup failure, including
 * a null or empty key, becomes CryptoInitializationException.
 */
package com.rsa.securidlib.android.crypto;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HmacSha256 {
    private static final String HMAC_SHA256 = "HmacSHA256";
    private Mac mac;
    private SecretKeySpec keySpec;
    
    public HmacSha256(byte[] key) throws CryptoInitializationException {
        // Null or empty keys are refused before any provider lookup; SecretKeySpec would also
        // reject an empty key.
        if (null == key || 0 == key.length)
            throw new CryptoInitializationException();
        
        try {
            mac = Mac.getInstance(HMAC_SHA256, "JsafeJCE");
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoInitializationException();
        } catch (NoSuchProviderException e) {
            throw new CryptoInitializationException();
        }
        try {
            keySpec = new SecretKeySpec(key, HMAC_SHA256);
        } catch (IllegalArgumentException e) {
            throw new CryptoInitializationException();
        }
        try {
            mac.init(keySpec);
        } catch (Exception e) {
            throw new CryptoInitializationException();
        }
    }
    
    public void update(byte[] input) throws CryptoInitializationException, InvalidParameterException {
        if (null == input) {
            throw new InvalidParameterException();
        }
        try {
            // A Mac that is not initialized throws IllegalStateException, which becomes
            // CryptoInitializationException; null input is refused before this point.
            mac.update(input);
        } catch (IllegalStateException e) {
            throw new CryptoInitializationException();
        }
    }
    
    public byte[] doFinal() throws CryptoInitializationException {
        byte[] result;
        try {
            // doFinal also resets the Mac to its keyed state, so the same instance can start a new
            // message with update.
            result = mac.doFinal();
        } catch (IllegalStateException e) {
            throw new CryptoInitializationException();
        }
        return result;
    }
}
