/*
 * Shared integer limits and style codes for token metadata. TokenMetadata implements this
 * interface, which brings these names into its scope without qualification.
 */
package com.rsa.securidlib.tokenstorage;

public interface ITokenMetadataConstants
{
	final int PINSTYLE_UNDEFINED							= 30;
	final int PINSTYLE_FOB 									= 31;
	final int PINSTYLE_PINLESS 								= 32;
	final int PINSTYLE_PINPAD								= 33;
	final int MAX_TOKEN_SERIAL_NUMBER_LEN					= 12;  
	final int MAX_TOKEN_NICKNAME_LEN						= 32;  
	final int MAX_TOKEN_FILE_PASSWORD_LEN					= 24;  
	final int MAX_OTP_LEN									= 16;
	
	final int MAX_PIN_LEN									= 8;
	final int MIN_PIN_LEN									= 4;  		
		
	final int MAX_URL_LEN									= 1024;
	final int MAX_ACTIVATION_CODE_LEN						= 40;

	// Transaction Signing constants
	final int MAX_TXS_PIN_LENGTH 							= 64;
	/**
	 * The transaction-signing byte limits scale from the 64-character PIN limit: 64*4 = 256 bytes
	 * here, 64*64 = 4096 for TDP data and 64*32 = 2048 for raw data.
	 */
	final int MAX_TXS_PIN_LENGTH_BYTES 						= MAX_TXS_PIN_LENGTH * 4;
	final int MAX_TXS_TDP_LENGTH_BYTES 						= MAX_TXS_PIN_LENGTH * 64;
	final int MAX_TXS_RAWDATA_LENGTH_BYTES 					= MAX_TXS_PIN_LENGTH * 32;

}
