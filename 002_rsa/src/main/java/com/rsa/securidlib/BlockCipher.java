package com.rsa.securidlib;

/**
 * Abstract base class for block cipher implementations.
 * <P>
 * All implementations of specific block ciphers must extend this class
 * and implement the abstract methods.
 * <P>
 */
public abstract class BlockCipher {

    /** Key direction. (dir) */
    public static final int DIR_ENCRYPT = 1;
    public static final int DIR_DECRYPT = 2;
    /**
     * DIR_BOTH equals DIR_ENCRYPT | DIR_DECRYPT (1 | 2 = 3), so the directions can be tested as
     * bit flags.
     */
    public static final int DIR_BOTH = 3;

    /** Block size. */
    public abstract int blockSize();

    /** Key size. */
    public abstract int keySize();

    /** Convert key bytes into internal key representation. */
    public abstract void makeKey(byte[] key, int keyOff, int dir)
            throws RuntimeException;

    /** Encrypt a single block. */
    public abstract void encrypt(byte[] in, byte[] out);

    /** Decrypt a single block. */
    public abstract void decrypt(byte[] in, byte[] out);

}
