package com.rsa.securidlib;

/**
 * Indicates that the seed of a token is invalid.
 */
public final
class TokenSeedException extends javax.microedition.rms.RecordStoreException
{

	/**
	 * Create a TokenSeedException instance with a generic message.
	 */
	public
	TokenSeedException()
	{
	}

	/**
	 * Create a TokenSeedException instance; the message is not stored.
	 * @param message   the message describing the seed problem
	 */
	public
	TokenSeedException(String message)
	{
	}

}
