package com.rsa.cipher.core;

/**
 * Provides the functionality for a block cipher. After being initialized, the
 * cipher processes data through <code>process</code>.
 *
 */
public interface BlockCipher {

    /**
     * Initializes the cipher. After initialization, <code>process</code>
     * can be called.
     *
     * @param encrypt
     *        set to true for encryption, set to false for decryption
     * @param params
     *        the parameters with which the cipher should be initialized
     */
    public void init(boolean encrypt, CipherParameters params);

    /**
     * Returns the cipher's block size.
     *
     * @return <code>int</code> the block size
     */
    public int getBlockSize();

    /**
     * Returns the output size of the cipher.
     *
     * @return <code>int</code> number of bytes needed to store the output
     */
    public int getOutputSize();

    /**
     * Uses the cipher to process one block of data.
     *
     * @param in
     * the buffer containing the input stream
     * @param in_start
     * location within the buffer at which the block begins
     * @param in_count
     * number of bytes to process
     * @return <code>byte[]</code> where the encrypted/decrypted input is stored
     */
    public byte[] process(byte[] in, int in_start, int in_count) throws
            CipherConfigException, CipherException;
}
