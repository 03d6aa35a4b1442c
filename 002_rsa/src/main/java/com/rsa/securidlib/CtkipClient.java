package com.rsa.securidlib;

import com.rsa.ctkip.toolkit.common.Base64;
import com.rsa.ctkip.toolkit.common.CTKIPException;

import java.math.BigInteger;
import java.security.SecureRandom;

/** this class implements a client software handling a CT-KIP protocol exchange */
public final class CtkipClient {

	private int state;
	
	/** permanent seed identifier  */
	private byte[] keyId = null;
	
	/** shared MAC key for the protocol */
	public byte[] sharedKey = null;
	
	/** session identifier  */
	private String sessionId = null;
	
	/** token identifier returned by the server */
	private byte[] tokenId = null;
	
	/** server RSA modulus and exponent bytes */
	private byte[] modulus, exponent;
		
	/** server RSA modulus and exponent as big numbers */
	private BigInteger modulusKey, exponentKey;
	
	/** client nonce used to generate seed */
	private byte[] clientNonce = new byte[16];
	
	/** server nonce used to generate seed */
	private byte[] serverNonce = new byte[16];

	/** user identifier returned by the server */
	private String userId = null;
	
	/** default service identifier, returned by the server */
	private String serviceId = null;
	
	/** the mac that server sent us */
	private byte[] mac = null;
	
	/** date of expiration of the seed provided by the server */
	private String keyExpiryDate = null;
	
	/** output format */
	private String otpFormat = null;
	
	/** interval between two token codes */
	private String tokenInterval = null;
	
	/** length of one password */
	private int otpLength = 0;
	
	/** true if the server hello MAC is to be checked with the shared key */
	private boolean useMac = false;
	
	/** activation code and device identifier of the session, set by the SOAP client */
	public String authenticationInfo, deviceID;
	
	public CtkipClient() {
		state = -1;
	}
	
	/** wrap an array of bytes into an XML base 64 element */
	public final String wrapBase64(String element, String attr, byte[] data) {
		return xmlElement(element, attr, Base64.encodeBytes(data, 8));
	}
	
	/** wrap the provided string into an XML element */
	static public String xmlElement(String element, String attr, String data) {
		StringBuffer x = new StringBuffer();
		x.append("<").append(element);
		if (attr.length()!=0) x.append(" ").append(attr);
		x.append(">");
		x.append(data);
		x.append("</").append(element).append(">");
		return x.toString();		
	}
	
	/** basic primitive to extract the value
	 * of an xml element with the given tag; returns null if not found
	 */
	public final String extractValue(String tag, String x) {
		String y = null;
		try {
			y = extractNth(x, tag, 1);
		} catch (Exception e) {
			return null;
		}
		return y;
	}

	/** same as above, but the XML element is interpreted as containing
	 * a sequence of bytes encoded in Base 64
	 */
	public final byte[] extractBytes(String tag, String x) {
		String y;
		byte[] s2 = null;
		if ((y = extractValue(tag, x))!=null) {
			s2 = Base64.decode(y);
		}
		return s2;
	}
	
	/** extracts the quoted value of the first attribute with the given name */
	static private String extractAttribute(String attr, String x) {
		int p = x.indexOf(attr);
		if (p==-1) return null;
		p = x.indexOf("\"",p);
		return x.substring(p+1, x.indexOf("\"",p+1));
	}
	
	/** extracts the name of the XML tag */
	static private String extractElementName(String tag, String x) {
		int p = x.indexOf(tag);
		if (p==-1) return null;
		int start = x.lastIndexOf('<', p);
		return x.substring(start+1, p+tag.length());
	}
	
	/** extracts the content of the nth occurrence of the element given by the tag 
	 * @throws Exception if the element is not found or malformed
	 */
	static private String extractNth(String x, String tag, int n) throws Exception {
			String y;
			int p0 = 0, p = 0;
			String tag1 = "<"+tag;
			String tag2 = "</"+tag+">";
			while (n>0) {
				if ((p=x.indexOf(tag1,p0))<0) {
					throw new Exception("ERR_FORMAT");
				}
				y = x.substring(p+tag1.length(), p+tag1.length()+1);
				if (y.compareTo(" ")==0 || y.compareTo(">")==0) n--;
				p0 = p+tag1.length();
			}
			p0 = x.indexOf(">", p);
			if (p0<0) {
				throw new Exception("ERR_FORMAT");
			}
			p = x.indexOf(tag2, p0);
			if (p<0) {
				throw new Exception("ERR_FORMAT");
			}
			y = x.substring(p0+1, p);		
			return y;
		}
	
	public final String buildClientHello() {
		useMac = false;
		String s = new String("<ClientHello xmlns=\"http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Version=\"1.0\"> ");		
		if (tokenId!=null && useMac) {
			s = s + wrapBase64("TokenID", "xmlns=\"\"", tokenId);
		}
		s = s + new String(
				"<SupportedKeyTypes xmlns=\"\"> "+
				"<Algorithm xsi:type=\"xsd:anyURI\">http://www.rsasecurity.com/rsalabs/otps/schemas/2005/09/otps-wst#SecurID-AES</Algorithm> </SupportedKeyTypes> "+
				"<SupportedEncryptionAlgorithms xmlns=\"\"> "+
				"<Algorithm xsi:type=\"xsd:anyURI\">http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p</Algorithm> </SupportedEncryptionAlgorithms> "+
				"<SupportedMACAlgorithms xmlns=\"\"> <Algorithm xsi:type=\"xsd:anyURI\">"+
				"http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#ct-kip-prf-aes");
			s = s + 
				"</Algorithm> </SupportedMACAlgorithms> </ClientHello> ";
		state = 1;
		return s;
	}
	
	public final String start(byte[] token_id, byte[] mac_key) throws CTKIPException {
		keyId = token_id;
		sharedKey = mac_key;
		String s = buildClientHello();		
		// set after the hello, which clears it, so that the server hello MAC is checked
		useMac = true;
		return s;	
	}
	
	/** handle the response from server: extract information from the
	 * response and return the next message to send to the server,
	 * or null once the exchange is finished
	 */
	public final String handleResponse(String packet) throws CTKIPException {
		String label = CtkipConstants.PRF_LABEL;
		String s;
		String y;
			
		if (packet.indexOf("ServerHello")>=0) {			
			String status = extractAttribute("Status", packet);
			if (!status.equals("Continue") && !status.equals("Success"))
				throw new CTKIPException("ERROR: "+status);
			
			String version = extractAttribute("Version", packet);
			String session = extractAttribute("SessionID", packet);
			sessionId = session;
			
			exponent = extractBytes("ds:Exponent", packet);
			modulus = extractBytes("ds:Modulus", packet);
			
			modulusKey = new BigInteger(1, modulus);
			exponentKey = new BigInteger(1, exponent);
			
			serverNonce = extractBytes("Nonce", packet);

			String extensions = new String();
			
			try {
				extensions = extractNth(packet, "Extensions", 1);
			} catch (Exception e) {
				e.printStackTrace();
				extensions = "";
			}
			
			if (useMac) {
				try {
					s = extractNth(packet, "Mac",1);
				} catch (Exception e) {
					throw new CTKIPException("No MAC in serverHello packet");
				}
				byte[] macServer = Base64.decode(s);
				byte[] hmac1 = CtkipKdf.serverHelloMac(clientNonce, serverNonce, sharedKey, 16, label);
				
				int mac_ok = 1;
				for (int i=0; i<16; i++) {
					if (hmac1[i]!=macServer[i]) mac_ok = 0;
				}
				if (mac_ok==0) {
					throw new CTKIPException("wrong server");					
				}
			}

			SecureRandom random = new SecureRandom();
			for (int i=0; i<clientNonce.length; i++) {
				clientNonce[i] = (byte) random.nextInt();
			}

			s = wrapBase64("EncryptedNonce","xmlns=\"\"", TokenCrypto.encryptSeed(clientNonce, modulusKey, exponentKey));
			s = s + xmlElement("Extensions", "xmlns=\"\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ", extensions);			
			s = "<ClientNonce xmlns=\"http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "Version=\"" + version + "\" SessionID=\"" + session + "\">" + s + "</ClientNonce>";
			state = 2;
			y = s;
			
		} else if (packet.indexOf("ServerFinished")>=0) {
			
			String status = extractAttribute("Status", packet);
			if (!status.equals("Continue") && !status.equals("Success"))
				throw new CTKIPException("ERROR: "+status);

			mac = extractBytes("Mac", packet);		
			tokenId = extractBytes("TokenID", packet);
			keyId = extractBytes("KeyID", packet);
			keyExpiryDate = extractValue("KeyExpiryDate", packet);			
			serviceId = extractValue("ServiceID", packet);
			userId = extractValue("UserID", packet);
			
			String n_ = extractElementName("OTPFormat", packet);
			otpFormat = extractValue(n_, packet);

			String n2_ = extractElementName("OTPLength", packet);
			s = extractValue(n2_, packet);
			if (s!=null) {
				otpLength = Integer.parseInt(s);
			}
			
			// the OTP mode is read, but the token interval is always 60
			n_ = extractElementName("OTPMode", packet);
			s = extractValue(n_, packet);
			s.indexOf('>');
			s.indexOf('<', 2);
			tokenInterval = "60";
			
			mac = extractBytes("Mac", packet);
			
			sharedKey = CtkipKdf.deriveKey(clientNonce, serverNonce, modulus, 16, label);
			y = null;
			
			int mac_ok = 1;
			byte[] hmac_ = CtkipKdf.serverFinishedMac(clientNonce, sharedKey, 16, label);
			for (int i=0; i<16; i++) {
				if (hmac_[i]!=mac[i]) mac_ok = 0;				
			}
			if (mac_ok == 0) {
				state = -2;
				sharedKey = null;
				throw new CTKIPException("ERR: Server finished MAC failed");
			} else {
				state = 0;
			}
		} else {
			y = null;
			state = -2;
			throw new CTKIPException("ERR: Unrecognized Packet"); 
		}
		return y;
	}
	
	public final String get_session_id() throws CTKIPException {
		if (state!=0) throw new CTKIPException("ERR: CTKIP Protocol not completed.");
		return sessionId;
	}

	public final String get_key_expiry_date() throws CTKIPException {
		if (state!=0) throw new CTKIPException("ERR: CTKIP Protocol not completed.");
		return keyExpiryDate;
	}

	public final String get_key_id() throws CTKIPException {
		if (state!=0) throw new CTKIPException("ERR: CTKIP Protocol not completed.");
		return new String(keyId);
	}

	public final String getOtpFormat() throws CTKIPException {
		if (state!=0) throw new CTKIPException("ERR: CTKIP Protocol not completed.");
		return otpFormat;
	}
	
	public final int getOtpLength() throws CTKIPException {
		if (state!=0) throw new CTKIPException("ERR: CTKIP Protocol not completed.");
		return otpLength;
	}
	
	public final String getTokenInterval() throws CTKIPException {
		if (state!=0) throw new CTKIPException("ERR: CTKIP Protocol not completed.");
		return tokenInterval;
	}
	
	public final String getServiceId() throws CTKIPException {
		if (state!=0) throw new CTKIPException("ERR: CTKIP Protocol not completed.");
		return serviceId;
	}
	
	public final String getTokenId() throws CTKIPException {
		if (state!=0) throw new CTKIPException("ERR: CTKIP Protocol not completed.");
		return new String(tokenId);
	}
	
	public final String getUserId() throws CTKIPException {
		if (state!=0) throw new CTKIPException("ERR: CTKIP Protocol not completed.");
		return userId;
	}
}
