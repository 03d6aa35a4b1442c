package com.rsa.securidlib.crypto2;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * An interface denoting a class that stores and provides sensitive data.
 */
public interface SecretSource {
	/**
	 * Retrieves the protected data.
	 * 
	 * @return byte[] the data in plain form
	 */
	public byte[] getBytes() throws InvalidParameterException,
			DecryptFailException;
}
