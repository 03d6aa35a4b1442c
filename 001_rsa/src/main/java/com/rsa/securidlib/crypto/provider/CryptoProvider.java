package com.rsa.securidlib.crypto.provider;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.crypto.CmacHasher;

import java.util.Vector;

/**
 * <p>
 * Singleton front for a registered cryptographic delegate. Calls are forwarded
 * to the delegate; while none is registered they return <code>null</code>.
 * Encryption, decryption and wiping are serialized on the delegate.
 * </p>
 */
public final class CryptoProvider implements CryptoEngine {

	/**
	 * Singleton storage.
	 */
	private static CryptoProvider instance;

	/**
	 * Crypto implementation delegate.
	 */
	private CryptoEngine delegate;

	/**
	 * Private constructor; use getInstance().
	 */
	private CryptoProvider() {
		super();
	}

	/**
	 * Provides access to the singleton instance.
	 * 
	 * @return the CryptoProvider instance.
	 */
	public static synchronized CryptoProvider getInstance() {
		// Synchronized so that concurrent first calls still create a single instance.
		if (instance == null) {
			instance = new CryptoProvider();
		}
		return instance;
	}

	/**
	 * Registers the delegate. Only one delegate may be registered; a second
	 * registration, or registering this provider itself, throws a
	 * <code>CryptoInitializationException</code>.
	 * 
	 * @param dp
	 *            the delegate; must not be <code>null</code>
	 */
	public void setDelegate(final CryptoEngine dp)
			throws InvalidParameterException, CryptoInitializationException {
		// Registration happens once. After that the delegate can be neither replaced nor cleared.
		if (dp == this) {
			throw new CryptoInitializationException();
		} else if (this.delegate == null) {
			if (dp != null) {
				this.delegate = dp;
			} else {
				throw new InvalidParameterException();
			}
		} else {
			throw new CryptoInitializationException();
		}
	}

	/**
	 * Is there a delegate present in this mechanism?
	 * 
	 * @return boolean true if one is present, false otherwise
	 */
	public boolean hasDelegate() {
		if (this.delegate != null) {
			return true;
		}
		return false;
	}

	/**
	 * Encrypts the supplied data with the supplied key.
	 * 
	 * @param data
	 *            the data to be encrypted with the key
	 * @param key
	 *            the key used to transform the data
	 * @return the encrypted data
	 * @throws EncryptFailException
	 * @throws InvalidParameterException
	 */
	@Override
	public byte[] encrypt(final byte[] data, final byte[] key)
			throws EncryptFailException, InvalidParameterException {
		byte[] retval = null;
		if (this.delegate != null) {
			// Locking on the delegate serializes these calls for every thread that shares the
			// singleton.
			synchronized (this.delegate) {
				retval = this.delegate.encrypt(data, key);
			}
		}
		return retval;
	}

	/**
	 * Decrypts the data using key.
	 */
	@Override
	public byte[] decrypt(final byte[] data, final byte[] key)
			throws DecryptFailException, InvalidParameterException {
		byte[] retval = null;
		if (this.delegate != null) {
			synchronized (this.delegate) {
				retval = this.delegate.decrypt(data, key);
			}
		}
		return retval;
	}

	/**
	 * Passes the buffer to the delegate to be overwritten.
	 */
	@Override
	public void wipe(final byte[] in) throws InvalidParameterException,
			EncryptFailException {
		if (this.delegate != null) {
			synchronized (this.delegate) {
				this.delegate.wipe(in);
			}
		}
	}

	/**
	 * Derives a key from the seed by hashing, three times over, the previous
	 * hash together with a part of the seed.
	 */
	public static byte[] deriveKey(final byte[] key)
			throws InvalidParameterException {
		byte[] derived = null;
		// keeps 3 * key.length within int range
		if (key.length > 715827882) {
			throw new InvalidParameterException();
		}
		// A zero-length seed yields null instead of a key.
		if (key != null && key.length > 0) {
			final CmacHasher ch = new CmacHasher();
			byte[] in = ch.cmac(key);
			// Worked for a 401-byte seed: the first hash covers the whole seed. The second covers
			// that hash plus bytes 0..199, the third the new hash plus bytes 200..400, and the
			// fourth the new hash plus bytes 100..299.
			byte[] tmp = new byte[in.length + (key.length >> 1)];
			System.arraycopy(in, 0, tmp, 0, in.length);
			System.arraycopy(key, 0, tmp, in.length, key.length >> 1);
			in = ch.cmac(tmp);
			tmp = new byte[in.length + key.length - (key.length >> 1)];
			System.arraycopy(in, 0, tmp, 0, in.length);
			System.arraycopy(key, key.length - (key.length >> 1) - 1, tmp,
					in.length, key.length - (key.length >> 1));
			in = ch.cmac(tmp);
			tmp = new byte[in.length + ((3 * key.length) >> 2) - (key.length >> 2)];
			System.arraycopy(in, 0, tmp, 0, in.length);
			System.arraycopy(key, (key.length >> 2), tmp, in.length,
					((3 * key.length) >> 2) - (key.length >> 2));
			derived = ch.cmac(tmp);
		}
		return derived;
	}

	@Override
	public Vector getDeviceIds() throws DeviceIDInaccessibleException {
		// Without a delegate this returns null rather than an empty Vector.
		Vector ids = null;
		if (this.delegate != null) {
			ids = this.delegate.getDeviceIds();
		}
		return ids;
	}

	@Override
	public Vector getDeviceNames() throws DeviceIDInaccessibleException {
		Vector ids = null;
		// Same as getDeviceIds: null when no delegate is registered.
		if (this.delegate != null) {
			ids = this.delegate.getDeviceNames();
		}
		return ids;
	}

} // END OF CLASS
