package com.rsa.securidlib;

import java.math.BigInteger;

/**
 * Holds two key values, such as a modulus and an exponent.
 */
public final
class DualKeyParams extends KeyParameters
{
	public BigInteger primaryKey;
	public BigInteger secondaryKey;
	
	/**
	 * Construct an instance with two key values.
	 * @param forEncryption  passed on to KeyParameters
	 * @param primary   the primary key value
	 * @param secondary the secondary key value
	 */
	public
	DualKeyParams(boolean forEncryption, BigInteger primary, BigInteger secondary)
	{
		super(forEncryption);
		primaryKey = primary;
		secondaryKey = secondary;
	}
	
	
}
