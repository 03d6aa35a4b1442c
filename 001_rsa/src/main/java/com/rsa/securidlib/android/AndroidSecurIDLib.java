package com.rsa.securidlib.android;

import android.content.Context;

import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.CtkipCommunicationException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeLengthException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlLengthException;
import com.rsa.ctkip.exceptions.CtkipServerErrorException;
import com.rsa.ctkip.exceptions.CtkipUntrustedCertException;
import com.rsa.ctkip.protocol.SharedCryptoEngine;
import com.rsa.ctkip.protocol.TokenImporter;
import com.rsa.securidlib.Otp;
import com.rsa.securidlib.TokenSession;
import com.rsa.securidlib.TransactionSignature;
import com.rsa.securidlib.android.crypto.BlockMode;
import com.rsa.securidlib.android.crypto.CryptoEngine;
import com.rsa.securidlib.android.crypto.Padding;
import com.rsa.securidlib.android.aes.AesCipherFactory;
import com.rsa.securidlib.android.cipher.CipherAdapter;
import com.rsa.securidlib.android.database.SqliteTokenStore;
import com.rsa.securidlib.android.device.DeviceIdProvider;
import com.rsa.securidlib.android.session.SessionManager;
import com.rsa.securidlib.android.tdp.TransactionPackageParser;
import com.rsa.securidlib.android.transport.HttpConnection;
import com.rsa.securidlib.android.xml.XmlPayloadReader;
import com.rsa.securidlib.crypto2.ProtectedBytes;
import com.rsa.securidlib.crypto.provider.CryptoProvider;
import com.rsa.securidlib.ctf.CtfLegacyTokenImporter;
import com.rsa.securidlib.ctf.CtfTokenImporter;
import com.rsa.securidlib.ctf.CtfVersionDetector;
import com.rsa.securidlib.ctf.DefaultCtfTokenImporter;
import com.rsa.securidlib.ctf.exceptions.CtfExpiredDeathDateException;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DatabaseFullException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.DuplicateTokenException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.InvalidTdpLengthException;
import com.rsa.securidlib.exceptions.InvalidTokenOperationException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.StorageInitializationException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.exceptions.TransactionSigningException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.exceptions.WrongFormFactorException;
import com.rsa.securidlib.crypto.TokenCodeGenerator;
import com.rsa.securidlib.sdtid.SdtidTokenImporter;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * SecurID Library for Android: AndroidSecurIDLib.
 * <P>
 * This is the main interface to access the SecurID library.
 */
public final class AndroidSecurIDLib {

	// Library version information
    public static final int MAJOR_VERSION = 2;
    public static final int MINOR_VERSION = 3;     
    public static final int PATCH_VERSION = 2;
    //Version String in library info
    private static final String SECURID_LIB_VERSION_INFO = 
			MAJOR_VERSION + "." + MINOR_VERSION + "." + PATCH_VERSION;
	// Maximum token count
	public static final int SECURIDLIB_MAX_TOKEN_COUNT = 10;
	// Maximum filepath length
	public static final int SECURIDLIB_MAX_FILEPATH_LEN = 256;
	
	// Application context
	private Context context = null;
	
	// Cryptography engine
	private CryptoEngine cipher = null;
	
	// Device ID provider
	private DeviceIdProvider deviceIdProvider = null;
	
	// Key-value store
    private TokenDeviceBindingValidator keyValueStore = null;
	
    // Token store
	private TokenSession tokenStore = null;
	
	/**
	 * Constructor
	 * @param context application context
	 * 
	 * @throws InvalidParameterException invalid parameter provided by the user.
	 * @throws SecurIDLibException library-specific exception.
	 */
	public AndroidSecurIDLib(Context context) 
			throws InvalidParameterException, SecurIDLibException {
		
		// null check the application context
		if (null == context) {
			throw new InvalidParameterException();
		} else {
			this.context = context;
		}
		
		// initialize cryptography engine
		deviceIdProvider = new DeviceIdProvider(this.context);
		keyValueStore = new TokenDeviceBindingValidator(this.context);
		cipher = new CryptoEngine(this.context, deviceIdProvider, 
				BlockMode.CBC, Padding.PKCS5Padding);
		final CryptoProvider cryptoProvider = CryptoProvider.getInstance();
		if (!cryptoProvider.hasDelegate()) {
			cryptoProvider.setDelegate(cipher);
		}
		
		// Initialize the token store
		final SqliteTokenStore store = new SqliteTokenStore(context);
		tokenStore = TokenSession.getInstance();
		if (null == tokenStore) {
			// this should never happen!
			throw new SecurIDLibException();
		} 
		else if (store == tokenStore.store) {
			// the same store object must not be registered twice
			throw new StorageInitializationException();
		} 
		else if (null == tokenStore.store) {
			tokenStore.store = store;
		}
	}
	
	/**
	 * Import a sdtid token file from a byte array to the library.
	 * @param tokenData a byte array
	 * @param pin PIN to import token
	 * 
	 * @return token serialNumber a token serial number
	 * 
	 * @throws InvalidParameterException 
	 * 		an invalid parameter is provided. Either tokenData is empty or
	 * PIN is not correctly supplied. 
	 * @throws DecryptFailException the provided device info is incorrect.
	 * @throws DeviceIDInaccessibleException the device ID is inaccessible.
	 * @throws InvalidDeviceBindingException device UiD does not match.
	 * @throws WrongFormFactorException wrong device token type
	 * @throws UnsupportedTokenFormatException token is in unsupported format.
	 * @throws ExpiredTokenException token is expired
	 * @throws DatabaseException storage failure
	 * @throws DatabaseFullException token store full
	 * @throws TokenImportFailureException fail to import the token file
	 * @throws SecurIDLibException any other library related exception.
	 */
	public String importTokenFromData(final byte[] tokenData, 
			final byte[] pin) throws InvalidParameterException, 
			DecryptFailException, DeviceIDInaccessibleException, 
			InvalidDeviceBindingException, WrongFormFactorException, 
			UnsupportedTokenFormatException, ExpiredTokenException, 
			DatabaseException, DatabaseFullException, 
			TokenImportFailureException, SecurIDLibException {
		
		String serialNumber = null;
		
		// check sources
		if ((null == tokenData) || (null == pin) || (pin.length > 24) ||
				(0 == tokenData.length)) {
			throw new InvalidParameterException();
		} 
		
		// populate PIN
		final ProtectedBytes pinBuffer = new ProtectedBytes(pin);
		ProtectedBytes.zeroize(pin);

		if (null == tokenStore) {
			pinBuffer.wipe();
			throw new SecurIDLibException();
		}
		if (hasReachedTokenLimit()) {
			pinBuffer.wipe();
			throw new DatabaseFullException();
		}

		final AesCipherFactory factory = new AesCipherFactory();
		try {
			SdtidTokenImporter tokenImporter;
			TokenEntry tokenEntry;
			try {
				tokenImporter = new SdtidTokenImporter(
						new XmlPayloadReader("UTF-8"),
						factory,
            			cipher,
            			keyValueStore);
            	tokenEntry = tokenImporter.importToken(tokenData, pinBuffer);
			} catch (final DecryptFailException e) {
				// retry the import assuming the ISO-8859-1 encoding
				tokenImporter = new SdtidTokenImporter(
						new XmlPayloadReader("ISO-8859-1"),
						factory,
            			cipher,
            			keyValueStore);
            	tokenEntry = tokenImporter.importToken(tokenData, pinBuffer);
			}
            
            // check for duplicated token
            if (true == tokenStore.hasToken(tokenEntry.metadata.getSerialNumber())) {
            	throw new DuplicateTokenException();
            }

            // register token into the token store
            tokenStore.storeToken(tokenEntry);
			serialNumber = tokenEntry.metadata.getSerialNumber();
			
		} finally {
			pinBuffer.wipe();
			ProtectedBytes.zeroize(tokenData);
		}
		
		return serialNumber;
	}

	/**
	 * Import a sdtid token file from a file specified by pathName.
	 * @param pathName file path name
	 * @param pin PIN to import token
	 * 
	 * @return token serialNumber a token serial number
	 * 
	 * @throws InvalidParameterException 
	 * 		an invalid parameter is provided. Either pathName or PIN is
	 * 		not correctly supplied.
	 * @throws DecryptFailException the provided device info is incorrect.
	 * @throws DeviceIDInaccessibleException the device ID is inaccessible.
	 * @throws InvalidDeviceBindingException device UiD does not match.
	 * @throws WrongFormFactorException wrong device token type
	 * @throws UnsupportedTokenFormatException token is in unsupported format.
	 * @throws ExpiredTokenException token is expired
	 * @throws DatabaseException storage failure
	 * @throws DatabaseFullException token store full
	 * @throws TokenImportFailureException fail to import the token file
	 * @throws SecurIDLibException any other library related exception.
	 */
	public String importTokenFromFile(final String pathName, 
			final byte[] pin) throws InvalidParameterException, 
			DecryptFailException, DeviceIDInaccessibleException, 
			InvalidDeviceBindingException, WrongFormFactorException, 
			UnsupportedTokenFormatException, ExpiredTokenException, 
			DatabaseException, DatabaseFullException, 
			TokenImportFailureException, SecurIDLibException {
		String serialNumber = null;
		byte[] tokenData = null;
		
		// check sources
		if ((null == pathName) || (null == pin) 
				|| (pin.length > 24) 
				|| (0 >= pathName.length()) 
				|| (SECURIDLIB_MAX_FILEPATH_LEN < pathName.length())) {
			throw new InvalidParameterException();
		} 
		
		// populate PIN
		final ProtectedBytes pinBuffer = new ProtectedBytes(pin);
		ProtectedBytes.zeroize(pin);

		if (null == tokenStore) {
			throw new SecurIDLibException();
		}
		if (hasReachedTokenLimit()) {
			throw new DatabaseFullException();
		}

		// check pathName
		String fileName = pathName.trim();
		if (0 == fileName.length()) {
			throw new InvalidParameterException();
		} 
		// check file extension
		else if (fileName.toLowerCase().endsWith(".sdtid") 
				|| fileName.toLowerCase().endsWith(".rsats")) {
			/* do nothing if end with ".sdtid" or ".rsats" */ 
		} else {
			throw new TokenImportFailureException();
		}
		
		final AesCipherFactory factory = new AesCipherFactory();
		try {
			SdtidTokenImporter tokenImporter;
			TokenEntry tokenEntry;
			try {
				tokenData = readFileBytes(fileName, "UTF-8");
				tokenImporter = new SdtidTokenImporter(
						new XmlPayloadReader("UTF-8"),
						factory,
            			cipher,
            			keyValueStore);
            	tokenEntry = tokenImporter.importToken(tokenData, pinBuffer);
			} catch (final DecryptFailException e) {
				// retry the import assuming the ISO-8859-1 encoding
				tokenData = readFileBytes(fileName, "ISO-8859-1");
				tokenImporter = new SdtidTokenImporter(
						new XmlPayloadReader("ISO-8859-1"),
						factory,
            			cipher,
            			keyValueStore);
            	tokenEntry = tokenImporter.importToken(tokenData, pinBuffer);
			}
            
            // check for duplicated token
            if (true == tokenStore.hasToken(tokenEntry.metadata.getSerialNumber())) {
            	throw new DuplicateTokenException();
            }

            // register token into the token store
            tokenStore.storeToken(tokenEntry);
			serialNumber = tokenEntry.metadata.getSerialNumber();
			
		} finally {
			pinBuffer.wipe();
			if (tokenData != null) {
				ProtectedBytes.zeroize(tokenData);
			}
		}
		
		return serialNumber;
	}
	
	/**
	 * Import a SecurID token from the provided URL and activationCode
	 * 
	 * @param URL provisioning URL
	 * @param activationCode activation code
	 * @param trustAllSSL determines trusted SSL
	 * 
	 * @return serialNumber of the created token
	 * 
	 * @throws InvalidParameterException either URL or activationCode is not 
	 * 		supplied.
	 * @throws CtkipInvalidUrlException URL composed is invalid
	 * @throws CtkipInvalidUrlLengthException URL length exceed 1024 characters
	 * @throws CtkipInvalidActivationCodeLengthException 
	 * 		Activation code length is invalid.
	 * @throws ExpiredTokenException token is expired
	 * @throws CtkipServerErrorException provision server failure
	 * @throws CtkipInvalidActivationCodeException activation code is invalid
	 * @throws CtkipUntrustedCertException server certificate is untrusted
	 * @throws CtkipCommunicationException communication issue with the server
	 * @throws DeviceIDInaccessibleException the device ID is inaccessible.
	 * @throws InvalidDeviceBindingException device UID does not match
	 * @throws DatabaseException storage failure
	 * @throws DatabaseFullException token store full
	 * @throws UnsupportedTokenFormatException token is in unsupported format.
	 * @throws CTKIPException any other CTKIP exception.
	 * @throws TokenImportFailureException fail to import the token file
	 * @throws SecurIDLibException any other library related exception.
	 */
	public String importTokenFromCtkip(final String URL, 
			final String activationCode, final boolean trustAllSSL)
			throws InvalidParameterException, CtkipInvalidUrlException, 
			CtkipInvalidUrlLengthException, 
			CtkipInvalidActivationCodeLengthException, 
			ExpiredTokenException, CtkipServerErrorException, 
			CtkipInvalidActivationCodeException, CtkipUntrustedCertException, 
			CtkipCommunicationException, DeviceIDInaccessibleException, 
			InvalidDeviceBindingException, DatabaseException, 
			DatabaseFullException, UnsupportedTokenFormatException, 
			CTKIPException, TokenImportFailureException, SecurIDLibException {
		
		String serialNumber = null;
		
		// check sources
		if ((null == URL) || (null == activationCode)) {
			throw new InvalidParameterException();
		} 
		if (null == tokenStore) {
			throw new SecurIDLibException();
		}
		if (0 == URL.length() || URL.length() > 1024) {
			throw new CtkipInvalidUrlLengthException();
		} 
		if (0 == activationCode.length() || activationCode.length() > 40) {
			throw new CtkipInvalidActivationCodeLengthException();
		}
		
		// verifying the URL
		boolean isValidUrl = false;
		final String sanitizedURL = URL.toLowerCase();
		if (sanitizedURL.startsWith("http://")
				|| sanitizedURL.startsWith("https://")) {
			isValidUrl = true;
		} 
		if (false == isValidUrl) {
			throw new CtkipInvalidUrlException();
		}
		if (hasReachedTokenLimit()) {
			throw new DatabaseFullException();
		}
		
		final SharedCryptoEngine sharedCryptoEngine = SharedCryptoEngine.getInstance();
		final XmlPayloadReader payloadReader = new XmlPayloadReader();
		final HttpConnection connection = new HttpConnection(trustAllSSL);
		final CipherAdapter cryptoDelegate = new CipherAdapter();
		
		// install the crypto delegate once
		if (!sharedCryptoEngine.isInitialized()) {
			try {
				if (sharedCryptoEngine.isInitialized()) {
					throw new CryptoInitializationException();
				}
				if ((Object) sharedCryptoEngine != cryptoDelegate) {
					sharedCryptoEngine.engine = cryptoDelegate;
				}
			} catch (final CryptoInitializationException e) {
				throw new TokenImportFailureException();
			}
		}
		
		final TokenImporter tokenImporter = new TokenImporter(
			sharedCryptoEngine,
			payloadReader,
			connection,
			cipher,
			deviceIdProvider,
			keyValueStore);
		
		// import token from provisioning server
		final TokenEntry tokenEntry = tokenImporter
				.importToken(URL, activationCode);
		
        // check for duplicated token
        if (true == tokenStore.hasToken(tokenEntry.metadata.getSerialNumber())) {
        	throw new DuplicateTokenException();
        }

        // register token into the token store
        tokenStore.storeToken(tokenEntry);
		serialNumber = tokenEntry.metadata.getSerialNumber();
		
		return serialNumber;
	}

	/**
	 * Import a token from a CTF string.
	 * @param ctfString a ctf string
	 * @param pin PIN to import token
	 * 
	 * @return token serialNumber a token serial number
	 * 
	 * @throws InvalidParameterException either ctfString or PIN is 
	 * 		not supplied.
	 * @throws InvalidCtfFormatException ctfString is invalid.
	 * @throws CtfTypoChecksumException ctf special checksum error.
	 * @throws CtfPasswordIncorrectException ctf password error.
	 * @throws UnsupportedTokenFormatException token is in unsupported format.
	 * @throws DeviceIDInaccessibleException the device ID is inaccessible.
	 * @throws InvalidDeviceBindingException device UID does not match.
	 * @throws ExpiredTokenException token is expired
	 * @throws DatabaseFullException token store full
	 * @throws DatabaseException storage failure.
	 * @throws TokenImportFailureException fail to import the token file
	 * @throws SecurIDLibException any other library related exception.
	 */
	public String importTokenFromCtf(final String ctfString, 
			final byte[] pin) 
			throws InvalidParameterException, InvalidCtfFormatException, 
			CtfTypoChecksumException, CtfPasswordIncorrectException, 
			UnsupportedTokenFormatException, DeviceIDInaccessibleException, 
			InvalidDeviceBindingException, ExpiredTokenException, 
			DatabaseFullException, DatabaseException,
			TokenImportFailureException, SecurIDLibException,
			CtfExpiredDeathDateException {
		
		String serialNumber = null;
		
		// check sources
		if ((null == ctfString) || (null == pin)) {
			throw new InvalidParameterException();
		} 
		if (null == tokenStore) {
			throw new SecurIDLibException();
		}
		if (hasReachedTokenLimit()) {
			throw new DatabaseFullException();
		}
		
		// populate PIN
		final ProtectedBytes pinBuffer = new ProtectedBytes(pin);
		ProtectedBytes.zeroize(pin);
	
		// import from CTF
		CtfTokenImporter tokenImporter = null;
		
		// choose the importer for the CTF version
		final int ctfVersion = CtfVersionDetector.detectVersion(ctfString);
		
	    switch (ctfVersion) {
	        case 1: // Legacy fallthrough
	        case 2: tokenImporter = new CtfLegacyTokenImporter(deviceIdProvider, cipher, keyValueStore);
	        		break;
	        case 3: tokenImporter = new DefaultCtfTokenImporter(deviceIdProvider, cipher, keyValueStore);
	        		break;
	        default:
	        		break;
	    }
	
		try {
			final TokenEntry tokenEntry = tokenImporter.importToken(ctfString, pinBuffer);

			// check for duplicated token
			if (true == tokenStore.hasToken(tokenEntry.metadata.getSerialNumber())) {
				throw new DuplicateTokenException();
			}

			// register token into the token store
			tokenStore.storeToken(tokenEntry);
			serialNumber = tokenEntry.metadata.getSerialNumber();
		} finally {
			pinBuffer.wipe();
		}
		
		return serialNumber;
	}
	
	/**
	 * Validate CTF format
	 * @param ctfString a ctf string
	 * 
	 * @return boolean validation result
	 */
	public boolean isValidCtfFormat(String ctfString) {
		
		if (ctfString == null) {
			ctfString = "";
		}
		
        URI ctfUri;
        try {
            ctfUri = new URI(ctfString);
        } catch (URISyntaxException e) {
            return false;
        }

        if (!TokenImportDataValidator.isCtfUri(ctfUri)) {
        	return false;
        } else if (!TokenImportDataValidator.isValidCtfQuery(ctfUri.getQuery())) {
        	return false;
        }
		
		return true;
	}
	
	/**
	 * Validate CTKIP format
	 * @param ctkipString a ctkip ctkipString
	 * 
	 * @return boolean validation result
	 */
	public boolean isValidCtkipFormat(String ctkipString) {
		
		if (ctkipString == null) {
			ctkipString = "";
		}
		
        URI ctkipUri;
        try {
            ctkipUri = new URI (ctkipString);
        } catch (URISyntaxException e) {
            return false;
        }

        if (!TokenImportDataValidator.isCtkipUri(ctkipUri)) {
        	return false;
        } else if (!TokenImportDataValidator.isValidCtkipQuery(ctkipUri.getQuery())) {
        	return false;
        }
		
		return true;
	}

	/**
	 * Delete a token.
	 * 
	 * @param serialNumber serial number of the targeting token
	 * 
	 * @throws DatabaseException store failure
	 * @throws TokenNotFoundException fail to find a token
	 * @throws InvalidParameterException either serialNumber is invalid.
	 * @throws SecurIDLibException any other library related exception.
	 */
	public void deleteToken(final String serialNumber) 
			throws DatabaseException, TokenNotFoundException, 
				InvalidParameterException, SecurIDLibException {
		
		if ((null == serialNumber) || (0 >= serialNumber.length()) 
				|| (12 < serialNumber.length())) {
			throw new InvalidParameterException();
		}
		if (null == tokenStore) {
			throw new SecurIDLibException();
		}
		tokenStore.lock();
		TokenSession.checkSerialNumber(serialNumber);
		tokenStore.store.deleteToken(serialNumber);
		return;
	}
	
	/**
	 * Get current OTP.
	 *
	 * @param serialNumber serial number of the targeting token
	 * @param pin PIN to authenticate to the targeting token
	 * 
	 * @return current OTP
	 * 
	 * @throws SecurIDLibException a general error message 
	 * 		-- this should not occur!
	 * @throws InvalidParameterException either serialNumber or PIN 
	 * 		is invalid.
	 * @throws ExpiredTokenException the targeting token is expired.
	 * @throws InvalidPinException provided PIN is invalid.
	 * @throws InvalidPinLengthException provided PIN length is invalid.
	 * @throws TokenNotFoundException cannot find the targeting token.
	 */
	public Otp getOtp(final String serialNumber, 
			final byte[] pin) throws SecurIDLibException, 
				InvalidParameterException, ExpiredTokenException, 
				InvalidPinException, InvalidPinLengthException, 
				TokenNotFoundException {

		return computeOtp(serialNumber, pin, false);

	}
	
	/**
	 * Get next OTP.
	 *
	 * @param serialNumber serial number of the targeting token
	 * @param pin PIN to authenticate to the targeting token
	 * 
	 * @return next OTP
	 * 
	 * @throws SecurIDLibException a general error message 
	 * 		-- this should not occur!
	 * @throws InvalidParameterException either serialNumber or PIN 
	 * 		is invalid.
	 * @throws ExpiredTokenException the targeting token is expired.
	 * @throws InvalidPinException provided PIN is invalid.
	 * @throws InvalidPinLengthException provided PIN length is invalid.
	 * @throws TokenNotFoundException cannot find the targeting token.
	 */
	public Otp getNextOtp(final String serialNumber, 
		final byte[] pin) throws SecurIDLibException, 
			InvalidParameterException, ExpiredTokenException, 
			InvalidPinException, InvalidPinLengthException, 
			TokenNotFoundException {

		return computeOtp(serialNumber, pin, true);
	}
	
	/**
	 * Private helper function to compute OTP codes of a given Token.
	 * 
	 * @param serialNumber Token serial ID
	 * @param pin protected byte array
	 * @param useNextCode true is next code, false if not
	 * @return the OTP of the selected token
	 * @throws SecurIDLibException a general error message 
	 * 		-- this should not occur!
	 * @throws InvalidParameterException either serialNumber or PIN 
	 * 		is invalid.
	 * @throws ExpiredTokenException the targeting token is expired.
	 * @throws InvalidPinException provided PIN is invalid.
	 * @throws InvalidPinLengthException provided PIN length is invalid.
	 * @throws TokenNotFoundException cannot find the targeting token.
	 */
	private Otp computeOtp(final String serialNumber,
			final byte[] pin, final boolean useNextCode)
			throws SecurIDLibException, InvalidParameterException,
				ExpiredTokenException, InvalidPinException,
				InvalidPinLengthException, TokenNotFoundException {
    	            
		// check source
		if ((null == serialNumber) || (null == pin) || (0 >= serialNumber.length())
				|| (12 < serialNumber.length())){
			throw new InvalidParameterException();
		} else if (null == tokenStore) {
			throw new SecurIDLibException();
		}
		
		// open session
		SessionManager.getInstance();
		SessionManager.getInstance();
		
		// bind ProtectedBytes wrapper
		final ProtectedBytes pinBuffer = new ProtectedBytes(pin);
		ProtectedBytes.zeroize(pin);
		
		// retrieve metadata of the targeting token and verify its time validity
		final TokenMetadata metaData = tokenStore.findMetadata(serialNumber);
				
		if (metaData != null) {
			final long timeInMs = System.currentTimeMillis()
					+ ((true == useNextCode) ? (1000L * metaData.getInterval()) : 0);
			
			if (true == metaData.isTokenExpired(timeInMs)) {
				throw new ExpiredTokenException();
			}
		}
		// compute OTP code
		final Otp otpCode = tokenStore.generateOtp(serialNumber, pinBuffer,
				System.currentTimeMillis(), useNextCode);
		
		pinBuffer.wipe();
		
		return otpCode;
	}
	    
	/**
	 * Get a SecurID library information.
	 *
	 * @return a library information message
	 */
	public String getLibraryInfo() {
		return SECURID_LIB_VERSION_INFO;
	}

	/**
	 * Get the current list of tokens.
	 * 
	 * @return a Enumeration of token data
	 * @throws DatabaseException fail to retrieve a token from the store
	 * @throws InvalidParameterException invalid parameter.
	 * @throws SecurIDLibException any other library related exception.
	 */
	public Enumeration getTokenList() 
			throws DatabaseException, InvalidParameterException, 
				SecurIDLibException {
		
		if (null == tokenStore) {
			throw new SecurIDLibException();
		}
		
		// get token metadata list from the token store
		tokenStore.lock();
		final Enumeration storedTokenList = tokenStore.store.listTokens();
		final Vector<TokenMetadata> tokens = new Vector<TokenMetadata>();

		// extract metadata list from the enumeration
		TokenMetadata metadataObject = null;
		tokens.clear();
		while (true == storedTokenList.hasMoreElements()) {
			
			final Object tempObject = storedTokenList.nextElement();
			
			if (tempObject instanceof TokenMetadata) {
				metadataObject = (TokenMetadata) tempObject;
				tokens.add(metadataObject);
			}
			else {
				// token store may be corrupted!
				throw new DatabaseException();
			}
		}
        
		return (tokens.elements());
	}
	
	/**
	 * Get the device ID.
	 * 
	 * @return the device ID
	 * @throws DeviceIDInaccessibleException device ID is inaccessible.
	 */
	public String getDeviceId() throws DeviceIDInaccessibleException {
		return deviceIdProvider.getDeviceId();
	}

	/**
	 * Set a token nickname.
	 * 
	 * @param serialNumber token serial number
	 * @param nickname specified token nickname
	 * 
	 * @throws DatabaseException fail to retrieve a token from the store
	 * @throws TokenNotFoundException fail to find the targeting token
	 * @throws InvalidParameterException nickname is invalid or not specified
	 * @throws ExpiredTokenException the targeting token is expired
	 * @throws SecurIDLibException any other library related exception.
	 */
	public void setTokenNickname(final String serialNumber, 
			final String nickname) throws DatabaseException, 
				TokenNotFoundException, InvalidParameterException, 
				ExpiredTokenException, SecurIDLibException {

		// check sources
		if ((serialNumber == null) 
				|| (serialNumber.length() == 0) 
				|| (serialNumber.length() > 12)
				|| (nickname == null)) {
			throw new InvalidParameterException();
		}
		
		final String trimmedNickname = nickname.trim();
		if ((0 == trimmedNickname.length()) || (trimmedNickname.length() > 32) ) {
			throw new InvalidParameterException();
		}
		if (null == tokenStore) {
			throw new SecurIDLibException();
		}

		// check token status
		final TokenMetadata metaData = tokenStore.findMetadata(serialNumber);
		
		if (metaData != null) {
			if (true == metaData.isTokenExpired(System.currentTimeMillis())) {
				throw new ExpiredTokenException();
			}
		}
			
		// set token nickname
		TokenSession.checkSerialNumber(serialNumber);
		if (null == trimmedNickname) {
			throw new InvalidParameterException();
		}
		tokenStore.lock();
		final TokenEntry tokenEntry = tokenStore.findToken(serialNumber);
		if (tokenEntry != null) {
			tokenEntry.metadata.setNickname(trimmedNickname);
			tokenStore.store.replaceToken(serialNumber, tokenEntry);
			return;
		}
		throw new TokenNotFoundException();
	}

	/**
	 * Disable a token.
	 * 
	 * @param serialNumber token serial number
	 * 
	 * @throws DatabaseException fail to retrieve a token from the store
	 * @throws TokenNotFoundException fail to find the targeting token
	 * @throws InvalidParameterException serialNumber is invalid
	 * @throws SecurIDLibException any other library related exception.
	 */
	public void disableToken(final String serialNumber) 
			throws DatabaseException, 
				TokenNotFoundException, 
				InvalidParameterException, 
				SecurIDLibException {
		
		if ((null == serialNumber) || (0 >= serialNumber.length()) 
				|| (12 < serialNumber.length())) {
			throw new InvalidParameterException();
		} else if (null == tokenStore) {
			throw new SecurIDLibException();
		}
		
		TokenSession.checkSerialNumber(serialNumber);
		tokenStore.lock();
		final TokenEntry tokenEntry = tokenStore.findToken(serialNumber);
		if (tokenEntry != null) {
			tokenEntry.metadata.setDisabled(1);
			tokenStore.store.replaceToken(serialNumber, tokenEntry);
			return;
		}
		throw new TokenNotFoundException();
	}
	
	/**
     * Determine if maximum token limit has been reached.
     *
     * @return true if limit reached, otherwise false
     * @throws SecurIDLibException a general error message 
     *         -- this should not occur!
     */
    private boolean hasReachedTokenLimit() throws SecurIDLibException {
    	
        boolean tokensFull = true;
        if (Collections.list(getTokenList()).size() < SECURIDLIB_MAX_TOKEN_COUNT) {
            tokensFull = false;
        }  
        return tokensFull;
    }     
	
    /**
     * Read a file into a byte array.
     * @param fileName a token file path
     * @param encoding character encoding of the file, empty for the default
     * 
     * @return file data in byte array.
     * @throws TokenImportFailureException fail to import token file
     */
	private static byte[] readFileBytes(String fileName, String encoding) throws TokenImportFailureException {
		// open file
		
		final StringBuilder fileStringBuilder = new StringBuilder();
		String result;

		try {

			final InputStream fileInputStream = new FileInputStream(fileName);

			try {
				final BufferedReader reader = new BufferedReader(encoding.equals("") ?
						new InputStreamReader(fileInputStream) :
						new InputStreamReader(fileInputStream, encoding));
				
				for (String line; (line = reader.readLine()) != null;) {
		            fileStringBuilder.append(line).append("\n");
				}
			} finally {
				fileInputStream.close();
			}

			result = fileStringBuilder.toString();
		} catch (final IOException e) {
			throw new TokenImportFailureException();
		}

		try {
			return result.getBytes(encoding);
		} catch (final UnsupportedEncodingException e) {
			return result.getBytes();
		}
	}
	
	// ------------------TRANSACTION SIGNING---------------------------------------//
	/**
	 * Check if a token support transaction signing.
	 * 
	 * @param serialNumber targeting token serial number
	 * 
	 * @return true if a token support transaction signing.
	 * 
	 * @throws InvalidParameterException serialNumber is invalid
	 * @throws SecurIDLibException any other library related exception.
	 */
	public boolean supportsTransactionSigning(final String serialNumber)	
			throws SecurIDLibException, InvalidParameterException {
		
		boolean isSupport = false;
		String tokenSerialId = null;
		
		if (null == serialNumber) {
			throw new InvalidParameterException();
		}
		
		final Enumeration list = getTokenList();
		while (true == list.hasMoreElements()) {
			
			final TokenMetadata tokenMetadata =
					(TokenMetadata) list.nextElement();
			tokenSerialId = tokenMetadata.getSerialNumber();
			if (tokenSerialId.equals(serialNumber)) {
				
				if(tokenMetadata.getAlgorithm() == 4) {
					isSupport = true;
				}
				
				break;
			}
		}
		
		return isSupport;
	}
	
	/**
	 * Get the maximum transaction signature generation count 
	 * supported by the token.
	 * 
	 * @param serialNumber targeting token serial number
	 * 
	 * @return the number of maximum transaction signature generation count.
	 * 
	 * @throws InvalidTokenOperationException token does
	 * 		not support transaction signing
	 * @throws InvalidParameterException targeting token
	 * 		serial number is invalid
	 * @throws TokenNotFoundException targeting token not found
	 * @throws SecurIDLibException any other library related exception.
	 */
	public int getTokenMaxTxCount(final String serialNumber) 
			throws InvalidTokenOperationException, 
			SecurIDLibException, InvalidParameterException, 
			TokenNotFoundException {
		
		if (null == serialNumber) {
			throw new InvalidParameterException();
		}
		
		try {
			if (null == tokenStore) {
				throw new SecurIDLibException();
			}
			
			final TokenEntry tEntry = tokenStore.findToken(serialNumber);
			TokenSession.validateToken(tEntry);
			
			final TokenCodeGenerator tokenCodeGenerator = 
					new TokenCodeGenerator(tEntry);
			
			return tokenCodeGenerator.tokenModel
					.getMetadata().getMaxTxCount();
			
		} catch (final TransactionSigningException e) {
			throw new InvalidTokenOperationException();
		} catch (final TokenNotFoundException e) {
			throw new TokenNotFoundException();
	    } catch (final Exception e) {
	    	throw new SecurIDLibException();
	    }
	}
	
	/**
	 * Get the current signature generation count of a token.
	 * 
	 * @param serialNumber targeting token serial number
	 * 
	 * @return the number of signature generation count.
	 * 
	 * @throws SecurIDLibException a general error message
	 * 		-- this should not occur!	 
	 * @throws InvalidTokenOperationException token does
	 * 		not support transaction signing
	 * @throws TokenNotFoundException targeting token not found
	 * @throws InvalidParameterException targeting token
	 * 		serial number is invalid
	 */
	public int getTokenSignatureCount(final String serialNumber) 
			throws InvalidTokenOperationException, 
			SecurIDLibException, TokenNotFoundException,
			InvalidParameterException {
		
		if (null == serialNumber) {
			throw new InvalidParameterException();
		}
		
		try {
			if (null == tokenStore) {
				throw new SecurIDLibException();
			}
			
			final TokenEntry tokenEntry = tokenStore.findToken(serialNumber);
			TokenSession.validateToken(tokenEntry);
			
			final TokenCodeGenerator tokenCodeGenerator = 
					new TokenCodeGenerator(tokenEntry);
			return tokenCodeGenerator.getTxCount();
			
		} catch (final TransactionSigningException e) {
			throw new InvalidTokenOperationException();
		} catch (final TokenNotFoundException e) {
			throw new TokenNotFoundException();
	    } catch (final Exception e) {
	    	throw new SecurIDLibException();
	    }
	}

	/**
	 * Get the date of the last transaction signature 
	 * of a token.
	 * 
	 * @param serialNumber targeting token serial number
	 * 
	 * @return date of the last transaction signature.
	 * 
	 * @throws SecurIDLibException a general error message
	 * 		-- this should not occur!	 
	 * @throws InvalidTokenOperationException token does not 
	 * 		support transaction signing
	 * @throws TokenNotFoundException targeting token not found
	 * @throws InvalidParameterException targeting token
	 * 		serial number is invalid
	 */
	public long getTokenLastSignatureDate(final String serialNumber) 
			throws InvalidTokenOperationException, 
			SecurIDLibException, TokenNotFoundException,
			InvalidParameterException {
		
		if (null == serialNumber) {
			throw new InvalidParameterException();
		}
		
		try {

			if (null == tokenStore) {
				throw new SecurIDLibException();
			}
			
			final TokenEntry tokenEntry = tokenStore.findToken(serialNumber);
			TokenSession.validateToken(tokenEntry);
			
			return tokenEntry.metadata.getLastTxTime();
		} catch (final TransactionSigningException e) {
			throw new InvalidTokenOperationException();
		} catch (final TokenNotFoundException e) {
			throw new TokenNotFoundException();
	    } catch (final Exception e) {
	    	throw new SecurIDLibException();
	    }
	}
	
	/**
	 * Generate a signature for transaction signature.
	 * 
	 * @param serialNumber targeting token serial number
	 * @param pin PIN to generate a signature
	 * @param challengeData transaction challenge
	 * 
	 * @return TransactionSignature data object
	 * 
	 * @throws InvalidTokenOperationException token does 
	 * 		not support transaction signing
	 * @throws InvalidParameterException one of the input contains
	 * 		invalid value
	 * @throws SecurIDLibException 
	 * 		a general error message -- this should not occur!
	 * @throws InvalidPinException PIN is invalid
	 * @throws InvalidPinLengthException PIN length is either 
	 * 		less or greater than the allowable value
	 * @throws TokenNotFoundException cannot find a targeting token
	 */
	public TransactionSignature generateSignature(final String serialNumber, 
			final byte[] pin, final byte[] challengeData) 
			throws InvalidTokenOperationException, 
				InvalidParameterException, 
				SecurIDLibException, InvalidPinLengthException, 
				InvalidPinException, TokenNotFoundException {	
		
		ProtectedBytes pinBuffer = null;
		
		try {
			if (null == tokenStore) {
				throw new SecurIDLibException();
			}
			
			// bind ProtectedBytes wrapper
			pinBuffer = new ProtectedBytes(pin);
			ProtectedBytes.zeroize(pin);

			return tokenStore.signTransaction(serialNumber, pinBuffer, challengeData);
			
		} catch (TransactionSigningException e) {
			throw new InvalidTokenOperationException();
		} catch (TokenNotFoundException e) {
			throw new TokenNotFoundException();
	    } finally {
			if (pinBuffer != null) {
				pinBuffer.wipe();
			}
	    }	
	}
	
	/**
	 * Generate a signature for TDP (Transaction Data Protection)
	 * signature.
	 * @param pin PIN to generate a signature
	 * @param tdpData transaction challenge
	 * 
	 * @return TransactionSignature data object
	 * 
	 * @throws InvalidTokenOperationException token does 
	 * 		not support transaction signing
	 * @throws InvalidParameterException one of the input contains
	 * 		invalid value
	 * @throws SecurIDLibException 
	 * 		a general error message -- this should not occur!
	 * @throws InvalidPinException PIN is invalid
	 * @throws InvalidPinLengthException PIN length is either 
	 * 		less or greater than the allowable value
	 * @throws TokenNotFoundException cannot find a targeting token
	 * @throws InvalidTdpLengthException TDP length is invalid
	 */
	public TransactionSignature generateSignatureForTdp(	
			final byte[] pin, final byte[] tdpData) 
			throws InvalidTokenOperationException, 
				InvalidParameterException, InvalidPinException, 
				InvalidPinLengthException, TokenNotFoundException, 
				InvalidTdpLengthException, SecurIDLibException {
	
		// bind ProtectedBytes wrapper
		final ProtectedBytes pinBuffer = new ProtectedBytes(pin);
		ProtectedBytes.zeroize(pin);
		
		try {
			if (null == tokenStore) {
				throw new SecurIDLibException();
			}
			
			// Decode TDP into individual elements
			final TransactionPackageParser parser = new TransactionPackageParser(tdpData);
			parser.verified = false;
			parser.initialize();

			// serial number of the signing token
			final String serialNumber = parser.serialNumber;

			// sign the TDP
			return tokenStore.signTdpTransaction(serialNumber, pinBuffer, 
					tdpData, parser);
			
		} catch (final TransactionSigningException e) {
			throw new InvalidTokenOperationException();
		} catch (final InvalidPinException e) {
			throw new InvalidPinException();
		} catch (final InvalidPinLengthException e) {
			throw new InvalidPinLengthException();
		} catch (final InvalidParameterException e) {
			throw new InvalidParameterException();
		} catch (final TokenNotFoundException e) {
			throw new TokenNotFoundException();
	    } catch (final Exception e) {
	    	throw new SecurIDLibException();
	    } finally {
			pinBuffer.wipe();
	    }
	}

	/**
	 * Read and return the transaction data and user-dependent data from an
	 * existing signed Transaction Data Package (TDP).
	 * 
	 * @param tdpData transaction challenge
	 * 
	 * @return HashMap containing transaction data
	 * 
	 * @throws InvalidTokenOperationException token does 
	 * 		not support transaction signing
	 * @throws InvalidParameterException one of the input contains
	 * 		invalid value
	 * @throws SecurIDLibException 
	 * 		a general error message -- this should not occur!
	 * @throws TokenNotFoundException cannot find a targeting token
	 */
	public HashMap getDataFromTdp( 
			final byte[] tdpData) 
			throws InvalidTokenOperationException, 
			SecurIDLibException, 
			TokenNotFoundException, 
			InvalidParameterException {

		final HashMap responseMap;
		
		if(null == tdpData) {
			throw new InvalidParameterException();
		}
		
		try {
			if (null == tokenStore) {
				throw new SecurIDLibException();
			}
			
			// Decode TDP into individual elements
			final TransactionPackageParser parser = new TransactionPackageParser(tdpData);
			parser.verified = false;
			parser.initialize();

			// serial number of the signing token
			final String serialNumber = parser.serialNumber;

			// read the data of the TDP
			responseMap = tokenStore.readTdpData(serialNumber, tdpData, parser);
			return responseMap;			
		} catch (TransactionSigningException e) {
			throw new InvalidTokenOperationException();
		} catch (TokenNotFoundException e) {
			throw new TokenNotFoundException();
	    } catch (Exception e) {
	    	throw new SecurIDLibException();
	    }
	}

// ---------------------TRANSACTION SIGNING---------------------------------------//
}
