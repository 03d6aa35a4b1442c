package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * Makes the AES ciphers that token files are protected with.
 */
public interface CipherFactory {

	/** AES-CBC without padding. */
	BlockCipher newEncryptor(byte[] key, byte[] iv) throws InvalidParameterException, EncryptFailException;

	/** AES-CTR without padding. */
	BlockCipher newDecryptor(byte[] key, byte[] iv) throws InvalidParameterException, EncryptFailException;

	/** AES-ECB without padding. */
	BlockCipher newKeyedCipher(byte[] key) throws InvalidParameterException, EncryptFailException;
}
