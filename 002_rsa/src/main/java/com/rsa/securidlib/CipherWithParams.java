package com.rsa.securidlib;

import java.security.SecureRandom;

/**
 * Encapsulates a Cipher and its parameters.
 */
public final
class CipherWithParams implements Marker
{
	
	private SecureRandom			params;
	public Marker					cipher;

	/**
	 * Construct the CipherWithParams instance with a set of parameters.
	 * @param cipher    the cipher
	 * @param params    the parameters to associate with the cipher
	 */
	public
	CipherWithParams(Marker cipher, SecureRandom params)
	{
		this.params = params;
		this.cipher = cipher;
	}

	/**
	 * Get the parameters associated with the cipher, creating them
	 * if they have not already been created.
	 * @return the parameters
	 */
	public
	SecureRandom getParams()
	{
		if (this.params == null)
	       this.params = new SecureRandom();
		return this.params;
	}
}
