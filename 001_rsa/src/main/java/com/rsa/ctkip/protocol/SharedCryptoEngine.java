/*
 * A single process-wide CryptoProvider that forwards every call to the provider stored in its
 * public engine field, which callers must assign before use. getInstance creates that one instance
 * lazily while holding the class lock.
 */
package com.rsa.ctkip.protocol;

import com.rsa.keys.material.KeySource;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public final class SharedCryptoEngine implements CryptoProvider {
	private static SharedCryptoEngine instance = null;
	public CryptoProvider engine = null;
	
	public static synchronized SharedCryptoEngine getInstance() {
			if(instance == null)
			{
				instance = new SharedCryptoEngine();
			}

			return instance;
	}

	private SharedCryptoEngine() {
	}
	
	/**
	 * Reports false while no engine is assigned, so CtkipClientSession's constructor refuses it
	 * until then.
	 */
	@Override
	public final boolean isInitialized() {
		boolean ret = false;
		if (this.engine != null) {
			if (true == this.engine.isInitialized()) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Parameter checks come first, so a null modulus or exponent gives InvalidParameterException
	 * even when no engine is set.
	 */
	@Override
	public final byte[] deriveKey(byte[] key, KeySource modulus,
			KeySource exponent) throws InvalidParameterException,
			CryptoInitializationException {
		if (modulus == null || exponent == null) {
			throw new InvalidParameterException();
		}
		if (this.engine == null) {
			throw new CryptoInitializationException();
		} else {
			return this.engine.deriveKey(key, modulus, exponent);
		}
	}

	/**
	 * Without an engine this throws CryptoInitializationException, which CtkipClientSession
	 * reports as EncryptFailException.
	 */
	@Override
	public final void setKeyMaterial(byte[] key) throws EncryptFailException, CryptoInitializationException {
		if (this.engine == null) {
			throw new CryptoInitializationException();
		} else {
			this.engine.setKeyMaterial(key);
		}
	}

}
