package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;

import java.util.Enumeration;

/**
 * TokenStorage interface.
 * 
 */

public interface TokenStore 
{
	/**
	 * Returns a token from the database
	 * @param serialNumber The token serial to search for.
	 */
	TokenEntry getToken(Object serialNumber) 
	throws 
		InvalidParameterException,
		TokenNotFoundException,
		DatabaseException,
		EncryptFailException,
		DecryptFailException,
		CryptoInitializationException,
		DeviceIDInaccessibleException
		;
	
	/**
	 * Store token entry in the token store.
	 * throw error exception if one has occurred
	 */
	public void storeToken(TokenEntry tokenEntry) 
	throws 
		InvalidParameterException,
		DatabaseException,
		DecryptFailException,
		EncryptFailException,
		CryptoInitializationException, DeviceIDInaccessibleException;
	
	/**
	 * lists all tokens from the database
	 * @return contents of the database
	 */
	public Enumeration listTokens() 
	throws 
		InvalidParameterException,
		DatabaseException,
		EncryptFailException,
		DecryptFailException, 
		CryptoInitializationException, DeviceIDInaccessibleException;
	
	/**
	 * Delete a token from the database
	 * @param serialNumber The token serial of the token to delete
	 */
	public void deleteToken(Object serialNumber) 
	throws 
		InvalidParameterException,
		TokenNotFoundException,	
		DatabaseException
		;
	
	/**
	 * Updates a token in the Database
	 * @param serialNumber 
	 * @param tokenEntry
	 */
	public void replaceToken(Object serialNumber, TokenEntry tokenEntry) 
	throws 
		InvalidParameterException,
		TokenNotFoundException,
		DatabaseException,
		EncryptFailException,
		DecryptFailException, 
		CryptoInitializationException, DeviceIDInaccessibleException;
	
	
}
