package com.rsa.securidlib;

/**
 * Indicates that a problem occurred when processing a Token.
 */
public final
class TokenException extends SecurIdException
{

	/**
	 * Create a TokenException instance with a generic message.
	 */
	public
	TokenException()
	{
	}

	/**
	 * Create a TokenException instance with a specific message.
	 * @param message   the message describing the problem
	 */
	public
	TokenException(String message)
	{
		super(message);
	}

}
