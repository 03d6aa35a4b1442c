/*
 * Derives key bytes from a string with three chained CMACs over its upper-cased bytes, then
 * zeroizes the intermediate buffers.
 */
package com.rsa.securidlib.android.crypto;

import com.rsa.securidlib.crypto.CmacHasher;
import com.rsa.securidlib.crypto2.ProtectedBytes;
import com.rsa.securidlib.exceptions.SecurIDLibException;

public final class DoubleHashKeyDerivation implements KeyDerivation {
    @Override
    public byte[] derive(String password) {
        // Upper-casing uses the default locale and getBytes uses the default charset, so the same
        // input can give different bytes under other defaults; a null password throws
        // NullPointerException.
        StringBuffer sb = new StringBuffer();
        sb.append(password.toUpperCase());
        CmacHasher cmacHasher = new CmacHasher();
        byte[] passwordBytes = sb.toString().getBytes();
        // With p the password bytes: h1 = cmac(p), h2 = cmac(p || h1), and the result is cmac(p ||
        // h2).
        byte[] cmacPasswordBytes = cmacHasher.cmac(passwordBytes);
        byte[] catBytes = new byte[passwordBytes.length + cmacPasswordBytes.length];
        System.arraycopy(passwordBytes, 0, catBytes, 0, passwordBytes.length);
        System.arraycopy(cmacPasswordBytes, 0, catBytes, passwordBytes.length,
                cmacPasswordBytes.length);

        byte[] cmacAccessTokenBytes = cmacHasher.cmac(catBytes);
        byte[] catTokenBytes = new byte[passwordBytes.length
                + cmacAccessTokenBytes.length];
        System.arraycopy(passwordBytes, 0, catTokenBytes, 0, passwordBytes.length);
        System.arraycopy(cmacAccessTokenBytes, 0, catTokenBytes,
                passwordBytes.length, cmacAccessTokenBytes.length);
        byte[] deviceIdMaterial = cmacHasher.cmac(catTokenBytes);
        try {
            ProtectedBytes.zeroize(passwordBytes);
            ProtectedBytes.zeroize(cmacPasswordBytes);
            ProtectedBytes.zeroize(catBytes);
            ProtectedBytes.zeroize(cmacAccessTokenBytes);
            ProtectedBytes.zeroize(catTokenBytes);
        } catch (SecurIDLibException e) {}
        return deviceIdMaterial;
    }
}
