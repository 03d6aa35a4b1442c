/*
 * Declares what a CTKIP client session needs from its crypto implementation: deriving a key from
 * data and two key sources, setting key material, and reporting whether it is initialized.
 */
package com.rsa.ctkip.protocol;

import com.rsa.keys.material.KeySource;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public abstract interface CryptoProvider
{
	public abstract byte[] deriveKey(byte data[], KeySource tic, KeySource token_secret) throws InvalidParameterException, CryptoInitializationException;

	public abstract void setKeyMaterial(byte data[]) throws CryptoInitializationException, EncryptFailException;

	public abstract boolean isInitialized();
}
