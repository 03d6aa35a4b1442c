package com.rsa.securidlib;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA-OAEP (SHA-1, MGF1 with SHA-1) over an RsaCipher's key.
 */
public final class OaepEncoding {

    private final RsaCipher rsa;
    private CipherWithParams params;

    public OaepEncoding(RsaCipher rsa) {
        this.rsa = rsa;
    }

    public void init(boolean forEncryption, CipherWithParams params) {
        this.params = params;
    }

    /** Encrypts len bytes from off; the result is as long as the modulus. */
    public byte[] encodeBlock(byte[] in, int off, int len) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(rsa.key.primaryKey, rsa.key.secondaryKey));
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, params.getParams());
        return cipher.doFinal(in, off, len);
    }
}
