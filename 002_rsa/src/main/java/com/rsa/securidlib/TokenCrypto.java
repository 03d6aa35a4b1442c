package com.rsa.securidlib;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Encrypts token seeds.
 */
public final
class TokenCrypto
{

	/**
	 * Encrypt the first 16 bytes of the seed with OAEP encoding over the
	 * cipher keyed with the given modulus and exponent.
	 * @param plainSeed     the seed to encrypt
	 * @param modulus       the modulus of the encryption key
	 * @param exponent      the exponent of the encryption key
	 * @return  the encrypted seed, or null if encryption fails
	 */
	public static
	byte[] encryptSeed(byte[] plainSeed, BigInteger modulus, BigInteger exponent)
	{
		RsaCipher rsa = new RsaCipher();
		DualKeyParams keys = new DualKeyParams(false, modulus, exponent);
		rsa.init(true, keys);
		OaepEncoding oaep = new OaepEncoding(rsa);
		SecureRandom rng = new SecureRandom();
		oaep.init(true, new CipherWithParams(keys, rng));
		try 
		{
			return oaep.encodeBlock(plainSeed, 0, 16);
		}
		catch(Exception ex) 
		{    
			ex.printStackTrace();
			return null;
		}
	}

}
