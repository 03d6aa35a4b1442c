package com.rsa.cipher;

import com.rsa.cipher.core.engines.AesCipher;
import com.rsa.cipher.core.modes.BlockModeCipher;
import com.rsa.cipher.core.params.CipherKeys;
import com.rsa.cipher.core.params.CipherSetup;
import com.rsa.cipher.random.CipherPolicy;
import com.rsa.keys.material.KeySource;

/**
 * <p>
 * Performs single cryptographic operations without setting up the complete framework.
 * </p>
 * 
 */
public final class CipherHelper {

	/**
	 * Singleton instance.
	 */
	private static CipherHelper instance = null;

	/**
	 * Prevents external instantiation.
	 */
	private CipherHelper() {
		super();
	}

	/**
	 * Provides access to the singleton instance.
	 * 
	 * @return the instance.
	 */
	public synchronized static CipherHelper getInstance() {
		// Synchronized so that concurrent first calls create a single instance.
		if (CipherHelper.instance == null) {
			CipherHelper.instance = new CipherHelper();
		}
		return CipherHelper.instance;
	}

	/**
	 * Processes the first 16-byte block of the buffer with the block cipher in
	 * its mode.
	 * 
	 * @param buf
	 *            the buffer to process.
	 * @param enckey
	 *            the encryption key
	 * @param sigkey
	 *            the signing key
	 * @param policy
	 *            the cipher policy
	 * @return the result, or <code>null</code> on failure
	 */
	public static byte[] decryptFirstBlock(final byte[] buf,
			final KeySource enckey, final KeySource sigkey, final CipherPolicy policy) {

		// Initialize for cryptographic operations
		byte[] output = null;
		// Each call builds its own cipher and mode, so calls share no state and need no lock.
		AesCipher implementation = new AesCipher();
		CipherKeys cikeys = new CipherKeys(enckey, sigkey);
		implementation.init(true, cikeys);
		BlockModeCipher mode = new BlockModeCipher(implementation);
		CipherSetup msetup = new CipherSetup(cikeys, policy);
		mode.init(true, msetup);

		// Process the data
		try {
			// Only bytes 0..15 of buf are processed. Any Exception, including unchecked ones, is
			// caught, so callers get null instead of an exception.
			output = mode.processBlock(buf, 0, 16);
		} catch (final Exception ce) {
			// a failure leaves the result null
		}
		return output;
	}

}
