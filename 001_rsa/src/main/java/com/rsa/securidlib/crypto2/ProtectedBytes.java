package com.rsa.securidlib.crypto2;

import com.rsa.securidlib.crypto.provider.CryptoProvider;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * Keeps a byte array encrypted in memory and decrypts it only when it is
 * requested.
 */
public final class ProtectedBytes implements SecretSource {

	/** The core cryptography provider. */
	private static CryptoProvider provider;

	/** The length of the data being stored. */
	private int length = 0;

	/** The payload data, stored in encrypted form. */
	private byte[] encryptedData;

	/** The key for the payload, stored in encrypted form. */
	private byte[] encryptedKey;

	/** The seed from which the key-wrapping key is derived. */
	private byte[] keySeed;

	/**
	 * Single constructor; initializes with the payload.
	 * 
	 * @param data
	 *            the data to protect
	 */
	public ProtectedBytes(final byte[] data) throws EncryptFailException,
			InvalidParameterException {
		// The provider is shared by all instances and fetched once. Without a registered delegate
		// every call through it returns null, leaving this object empty.
		if (provider == null) {
			provider = CryptoProvider.getInstance();
		}
		// Null data leaves length at 0 and stores no payload, so decrypt() later returns null.
		if (data != null) {
			length = data.length;
			try {
				if (provider != null && data != null) {
					encryptedData = provider.encrypt(data, deriveKey());
				}
			} catch (final DecryptFailException dfe) {
				// A failure to unwrap the payload key during encryption is reported as an
				// encryption failure.
				throw new EncryptFailException();
			}
		}
	}

	/*
	 * Exposes the inner data; NOT a threadsafe operation.
	 * 
	 * @see com.rsa.securidlib.crypto2.SecretSource#getBytes()
	 */
	@Override
	public byte[] getBytes() throws DecryptFailException,
			InvalidParameterException {
		return decrypt();
	}

	/**
	 * Overwrites the encrypted components and removes the references to
	 * them. NOT a threadsafe operation.
	 */
	public void wipe() throws InvalidParameterException, EncryptFailException {
		// After wipe(), decrypt() returns null. keySeed is kept.
		zeroize(encryptedData);
		zeroize(encryptedKey);
		encryptedData = null;
		encryptedKey = null;
	}

	public static void zeroize(final byte[] b) throws InvalidParameterException,
			EncryptFailException {
		if (b != null) {
			final int n = b.length;
			for (int i = 0; i < n; i++) {
				b[i] = 0;
			}
		}
		// The bytes end as -1 unless a registered delegate overwrites them again.
		if (b != null) {
			final int n = b.length;
			for (int i = 0; i < n; i++) {
				b[i] = -1;
			}
		}
		if (b != null && provider != null) {
			provider.wipe(b);
		}
	}

	/**
	 * Decrypts the data to expose it temporarily. NOT a threadsafe operation.
	 */
	public byte[] decrypt() throws DecryptFailException,
			InvalidParameterException {
		byte[] retval = null;
		try {
			if (encryptedData != null && provider != null) {
				retval = provider.decrypt(encryptedData, deriveKey());
			}
		} catch (final EncryptFailException efe) {
			throw new DecryptFailException();
		}
		return retval;
	}

	/**
	 * Creates the payload key on first use and keeps it wrapped; later calls
	 * unwrap it. NOT a threadsafe operation.
	 */
	private byte[] deriveKey() throws EncryptFailException,
			InvalidParameterException, DecryptFailException {
		byte[] rval = null;
		if (this.encryptedKey == null) {
			// First use: fill a new seed and key through the provider
			if (provider != null) {
				this.keySeed = new byte[401];
				provider.wipe(this.keySeed);
				final byte[] tmp = new byte[144];
				provider.wipe(tmp);
				this.encryptedKey = provider.encrypt(tmp, CryptoProvider
						.deriveKey(this.keySeed));
				// The plain key goes only to the caller. The object keeps only its wrapped form.
				rval = tmp;
			}
		} else {
			// Unwrapping depends on keySeed, so keySeed must stay unchanged while encryptedKey is
			// set.
			rval = provider.decrypt(this.encryptedKey, CryptoProvider
					.deriveKey(this.keySeed));
		}
		return rval;
	}
}
