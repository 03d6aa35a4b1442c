/*
 * Builds each thread's AES/ECB/NoPadding Cipher from a named provider for AesBlockCipher. On
 * failure it stores the exception in AesBlockCipher.cipherError, and that thread's value stays
 * null without a retry.
 */
package com.rsa.securidlib.crypto;

import javax.crypto.Cipher;

final class CipherThreadLocal
extends ThreadLocal {
    private static Cipher createCipher() {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding", "JsafeJCE");
        }
        catch (Exception e) {
            AesBlockCipher.cipherError = e;
        }
        return cipher;
    }

    @Override
    public final Object initialValue() {
        return CipherThreadLocal.createCipher();
    }
}
