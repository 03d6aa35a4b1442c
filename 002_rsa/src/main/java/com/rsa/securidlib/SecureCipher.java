package com.rsa.securidlib;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 on single 16-byte blocks: process and processBlock encrypt, processInverse decrypts.
 */
public final class SecureCipher extends BlockCipher {

    private SecretKeySpec key;

    /** Takes the 16 key bytes at off; both directions are ready afterwards. */
    public final void init(byte[] keyBytes, int off, boolean forEncryption) {
        key = new SecretKeySpec(keyBytes, off, 16, "AES");
    }

    public final void process(byte[] in, int inOff, byte[] out, int outOff) {
        run(Cipher.ENCRYPT_MODE, in, inOff, out, outOff);
    }

    public final void processInverse(byte[] in, int inOff, byte[] out, int outOff) {
        run(Cipher.DECRYPT_MODE, in, inOff, out, outOff);
    }

    /** Encrypts the block in place. */
    public final void processBlock(byte[] block) {
        process(block, 0, block, 0);
    }

    /** Each block is processed on its own, so there is no chaining state to clear. */
    public final void reset() {
    }

    public int blockSize() {
        return 16;
    }

    public int keySize() {
        return 16;
    }

    public void makeKey(byte[] keyBytes, int keyOff, int dir) {
        init(keyBytes, keyOff, dir != DIR_DECRYPT);
    }

    public void encrypt(byte[] in, byte[] out) {
        process(in, 0, out, 0);
    }

    public void decrypt(byte[] in, byte[] out) {
        processInverse(in, 0, out, 0);
    }

    private void run(int mode, byte[] in, int inOff, byte[] out, int outOff) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, key);
            cipher.doFinal(in, inOff, 16, out, outOff);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
