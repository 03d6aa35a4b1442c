/*
 * Provisions a token end to end. importToken checks its inputs, wraps the connection in a
 * SoapTransport and runs two request and response rounds, after which the CtkipClientSession
 * should be in phase 0 with a verified session key. It then copies the session's token settings,
 * converts the key expiry date and wraps the session key in ProtectedBytes. From these it builds a
 * TokenEntry, which is passed to the TokenHandler and returned. Protocol failures surface as
 * CTKIPException or the more specific Ctkip exceptions, and an encryption failure becomes
 * TokenImportFailureException.
 */
package com.rsa.ctkip.protocol;

import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.CtkipCommunicationException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeLengthException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlLengthException;
import com.rsa.ctkip.exceptions.CtkipServerErrorException;
import com.rsa.ctkip.exceptions.CtkipUntrustedCertException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.securidlib.DeviceInfo;
import com.rsa.securidlib.crypto2.ProtectedBytes;
import com.rsa.securidlib.crypto.provider.CryptoEngine;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenHandler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class TokenImporter {
	private static final String className = TokenImporter.class.getName();
	private Transport transport;
	private TokenHandler tokenStore;
	private CryptoEngine cryptoKey;
	private DeviceInfo deviceInfo;
	private CryptoProvider cryptoEngine;
	private ProvisioningCallback xmlParser;
	
	/**
	 * The engine, key provider, device info and token store must be non-null; the XML parser and
	 * transport are stored without a check.
	 */
	public TokenImporter(CryptoProvider cryptoEngine, ProvisioningCallback xmlParser, Transport transport, CryptoEngine cryptoKey, DeviceInfo deviceInfo, TokenHandler tokenStore) throws InvalidParameterException {
		if (cryptoEngine == null || cryptoKey == null || deviceInfo == null || tokenStore == null) {
			throw new InvalidParameterException();
		}
		this.cryptoEngine = cryptoEngine;
		this.xmlParser = xmlParser;
		this.transport = transport;
		this.cryptoKey = cryptoKey;
		this.deviceInfo = deviceInfo;
		this.tokenStore = tokenStore;
	}
	
	/**
	 * Provisions a token from the server at serverURL using the activation code and stores it in the tokenStore.
	 * @param serverURL The url of the server.
	 * @param activationCode The activation code given to the user to get a token from the server.
	 * @return The token entry for the generated token.
	 * @throws InvalidParameterException If one or more parameters is invalid.
	 * @throws CtkipInvalidActivationCodeLengthException If the activation code is empty.
	 * @throws CtkipInvalidUrlLengthException If the url is empty.
	 * @throws CtkipInvalidActivationCodeException If the server reports an invalid authorization code.
	 * @throws CTKIPException If the protocol exchange fails.
	 * @throws TokenImportFailureException If an encryption step fails.
	 */
	public final TokenEntry importToken(String serverURL, String activationCode) throws InvalidParameterException, CtkipInvalidActivationCodeLengthException, CtkipInvalidUrlLengthException,
			CtkipServerErrorException, CtkipInvalidActivationCodeException,
			CtkipCommunicationException, CtkipUntrustedCertException,
			DeviceIDInaccessibleException, InvalidDeviceBindingException,
			ExpiredTokenException, UnsupportedTokenFormatException, CTKIPException, TokenImportFailureException {

		// The checks run in this order, so a null argument wins over an empty one, and an empty
		// code wins over an empty URL.
		if (serverURL == null || activationCode == null) {
			throw new InvalidParameterException();
		}
		if (activationCode.length() == 0) {
			throw new CtkipInvalidActivationCodeLengthException();
		}
		if (serverURL.length() == 0) {
			throw new CtkipInvalidUrlLengthException();
		}

		
		// Two different DeviceInfo types meet here: the library's device data feeds this package's
		// DeviceInfo, whose toString becomes the provisioning data.
		com.rsa.ctkip.protocol.DeviceInfo deviceInfoBuilder = new com.rsa.ctkip.protocol.DeviceInfo(this, this.deviceInfo);
		DeviceExtensions extensions = new DeviceExtensions(this, this.deviceInfo);
		SoapTransport soapTransport;
		try {
			// InvalidCryptoException from SoapTransport is reported as InvalidParameterException.
			soapTransport = new SoapTransport(transport, cryptoEngine, xmlParser);
		} catch (InvalidCryptoException e1) {
			throw new InvalidParameterException();
		}
		try {
			CtkipClientSession xx = null;
			String serverResponse = null;
			String requestMessage = null;

			// escape the activation code for XML.
			String activationCodeUrl = activationCode.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"").replaceAll("&apos;", "'").replaceAll("&amp;", "&");
			// Entities are decoded first and then re-encoded, so an already-escaped code is not
			// escaped twice. Because &amp; is decoded last, "a&amp;b" and "a&b" both end up as
			// "a&amp;b".
			activationCodeUrl = activationCodeUrl.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
			String deviceInfo = deviceInfoBuilder.toString();
			String extensionInfo = extensions.toString();

		
			if (serverURL != null && activationCodeUrl != null && deviceInfo != null && extensionInfo != null) {
				// Use the SoapTransport
				soapTransport.client.authData = activationCodeUrl;
				soapTransport.client.provisioningData = deviceInfo;
				soapTransport.client.requestXml = extensionInfo;
				serverResponse = soapTransport.sendRequest(serverURL, activationCodeUrl, "processClientMessage", soapTransport.client.buildRequest());
			} else
				throw new InvalidParameterException();
	
			try {
				// The first response is parsed into the next request and the transcript is closed;
				// the second reply is then parsed and applied through processProvisioning before
				// the transcript is closed again.
				requestMessage = soapTransport.client.parseResponse(serverResponse);
				soapTransport.closeTranscript();
				serverResponse = soapTransport.sendRequest(serverURL, activationCodeUrl, "processClientMessage", requestMessage);
				soapTransport.client.parseResponse(serverResponse);
				soapTransport.client.processProvisioning(soapTransport.callback);
				soapTransport.closeTranscript();
			} catch (com.rsa.ctkip.exceptions.CTKIPException e) {
				// serverResponse holds the latest reply, so an "Invalid authorization code" text
				// from either round becomes CtkipInvalidActivationCodeException; other failures
				// are rethrown unchanged.
				String msg = (serverResponse != null) ? serverResponse : new String("");
				if (msg.contains("Invalid authorization code")) {
					throw new CtkipInvalidActivationCodeException();
				} else	{
					throw e;
				}
			}
			
			xx = soapTransport.client.session; // get the CtkipClientSession ref
			
			String tempTokenName;

			// Each session field is read only while phase is 0, which is set after ServerFinished
			// is verified; any other phase ends the import with CTKIPException.
			if (xx.phase == 0)
				tempTokenName = xx.tokenName;
			else
				throw new CTKIPException();
			
			if(tempTokenName == null)
			{
				tempTokenName = "";
			}

			// get token information
			String tempKeyIdStr = null;

			if (xx.phase == 0)
				tempKeyIdStr = new String(xx.keyId);
			else
				throw new CTKIPException();

			// get otp length
			int tempOtpLen = 0;

			if (xx.phase == 0)
				tempOtpLen = xx.otpLength;
			else
				throw new CTKIPException();

			// get time interval
			int tempTimeInterval = 0;

			if (xx.phase == 0)
				tempTimeInterval = xx.timeInterval;
			else
				throw new CTKIPException();

			// Get TimeIntervalMissing flag
			int tempTimeIntervalMissingFlag = 0;

			if (xx.phase == 0)
				tempTimeIntervalMissingFlag = xx.timeIntervalMissing;
			else
				throw new CTKIPException();
			
			// get otp period
			int tempOtpPeriod = 0;

			if (xx.phase == 0)
			    tempOtpPeriod = xx.otpPeriod;
			else
				throw new CTKIPException();

                        // get PINType and PINEnabled flag
                        String tempPinTypeStr = null;
                        int tempPinEnabledFlag = 0;
                        boolean tempPinEnabledBool = false;
                       
                        if (xx.phase == 0)
                        {
                        	tempPinTypeStr = xx.pinType;
                      
                        	// Only the exact text "1" enables the PIN; anything else, including
                        	// null, gives flag 0.
                        	if ("1".equals(xx.pinEnabled))
                        		tempPinEnabledBool = true;
                      }
                       
                       else
                                throw new CTKIPException();

                       if (tempPinEnabledBool == true)
                       {
                         tempPinEnabledFlag = 1;
                       }

                       else
                            tempPinEnabledFlag = 0;

                      // A missing token name or PIN type is stored as an empty string, not null.
                      if (tempPinTypeStr == null)
                      {
                          tempPinTypeStr = "";
                       }
                            
			if (xx.phase == 0) {
				long unixts = 0;
				// Only the first 10 characters, the yyyy-MM-dd part, are parsed as a GMT date,
				// giving milliseconds since the epoch; a missing or shorter date leaves 0. A
				// malformed date throws ParseException, which is reported as CTKIPException.
				if (xx.keyExpiryDate != null && xx.keyExpiryDate.length() >= 10) {
					String tempStr = xx.keyExpiryDate.substring(0, 10);
					TimeZone tz = TimeZone.getTimeZone("GMT-0");
					DateFormat tf = new SimpleDateFormat("yyyy-MM-dd");
					tf.setTimeZone(tz);
					unixts = (tf.parse(tempStr).getTime());
				}
				byte[] sessionKey = soapTransport.client.session.sessionKey;
				com.rsa.securidlib.crypto.provider.CryptoProvider cp = com.rsa.securidlib.crypto.provider.CryptoProvider.getInstance();
				// The library-wide crypto provider gets cryptoKey as its delegate only if none is
				// set yet, so an earlier delegate is kept.
				if (false == cp.hasDelegate()) {
					try {
						cp.setDelegate(cryptoKey);
					} catch (CryptoInitializationException cie) {
						throw new InvalidParameterException();
					}
				}
				
				// The raw key goes to ProtectedBytes.zeroize right after wrapping; this local
				// refers to the same array as the session's sessionKey field, so the session sees
				// the same effect.
				ProtectedBytes pb = new ProtectedBytes(sessionKey);
				ProtectedBytes.zeroize(sessionKey);
				// Names longer than 32 characters are cut to their first 32; a 40-character name
				// keeps characters 0 to 31.
				if (tempTokenName.length() > 32) {
					tempTokenName = tempTokenName.substring(0, 32);
				}
				TokenEntry entry = new TokenEntry(pb, tempTokenName, tempKeyIdStr, unixts,
					tempOtpLen, tempTimeInterval, tempTimeIntervalMissingFlag, tempOtpPeriod, tempPinTypeStr, tempPinEnabledFlag);
				tokenStore.handleToken(entry);
				return entry;

			} else {
				throw new CTKIPException();
			}
		} catch (EncryptFailException ef) {
			throw new TokenImportFailureException();			
		} catch (ParseException pe) {
			throw new CTKIPException();
		}
	}
}
