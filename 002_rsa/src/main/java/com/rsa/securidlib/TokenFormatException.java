package com.rsa.securidlib;

/**
 * Indicates that the format of a token is invalid.
 */
public final
class TokenFormatException extends javax.microedition.rms.RecordStoreException
{

	/**
	 * Create a TokenFormatException instance with a generic message
	 */
	public
	TokenFormatException()
	{
	}

	/**
	 * Create a TokenFormatException instance; the message is not stored.
	 * @param message   the message describing the format problem
	 */
	public
	TokenFormatException(String message)
	{
	}

}
