/*
 * Declares the cryptographic operations that CryptoProvider forwards to a single registered
 * delegate: encryption and decryption under a byte-array key, wiping of buffers, and listing of
 * device identifiers and names.
 */
package com.rsa.securidlib.crypto.provider;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Vector;

/**
 * Cryptographic services offered by a provider or its delegate.
 */
public interface CryptoEngine {

	public byte[] encrypt(byte[] data, byte[] key)
			throws EncryptFailException, InvalidParameterException;

	public byte[] decrypt(byte[] data, byte[] key)
			throws DecryptFailException, InvalidParameterException;

	/**
	 * ProtectedBytes calls this on newly allocated seed and key buffers before using them, as well
	 * as on buffers being discarded.
	 */
	public void wipe(byte[] data) throws InvalidParameterException,
			EncryptFailException;

	public Vector getDeviceIds() throws DeviceIDInaccessibleException;

	public Vector getDeviceNames() throws DeviceIDInaccessibleException;
}
