/*
 * Drives the client side of a CT-KIP provisioning exchange as XML strings. buildClientHello
 * produces the opening message. processServerMessage is then fed the server's ServerHello, which
 * it answers with a ClientNonce, and later its ServerFinished, which yields the token settings and
 * a verified session key. Tags and attributes are read either through the optional
 * ProvisioningCallback or by plain text search of the message, and replies are built with
 * buildElement. Progress is kept in phase and state; the setters at the end work only once phase
 * is 0, and TokenImporter reads the package-private results such as keyId, sessionKey and the OTP
 * and PIN settings directly.
 */
package com.rsa.ctkip.protocol;

import com.rsa.ctkip.common.util.ProtocolConstants;
import com.rsa.ctkip.common.util.XmlBinaryCodec;
import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.keys.material.KeySource;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public final class CtkipClientSession {
	private CryptoProvider cryptoEngine = null;
	/**
	 * Status code: -2 until a message is built, 0 after each successful step, -4 when a message is
	 * neither ServerHello nor ServerFinished, and -5 when ServerFinished lacks its inputs or its
	 * MAC does not match.
	 */
	private int state;

	int phase; // -1 == new, 1 == client hello built, 2 == client nonce built,
	// 0 == server finished verified, -2 == failed

	byte[] keyId = null;
	/**
	 * Set only by ServerFinished handling, which derives the key; reset to null if the server's
	 * MAC then fails.
	 */
	byte[] sessionKey = null;
	private String hint = null;;
	private byte[] tokenId = null;
	private byte[] modulus;
	private byte[] exponent;
	private KeySource rsaModulusKey;
	private KeySource rsaExponentKey;
	/**
	 * The client nonce is the CMAC key for the session key, is part of both MAC inputs, and is
	 * handed to the crypto engine before deriveKey.
	 */
	private byte[] clientNonce = new byte[16];
	/**
	 * Replaced by the decoded Nonce from ServerHello, so its length follows the server's value
	 * rather than 16.
	 */
	private byte[] serverNonce = new byte[16];
	private String userId = null;
	private String serviceId = null;
	private byte[] mac = null;
	String keyExpiryDate = null;
	private String otpFormat = null;
	int  timeIntervalMissing = 0;
	int  timeInterval = 0;
    int otpLength = 0;
    /**
     * Defaults to 30 and is not changed by processServerMessage; TokenImporter stores it as the
     * OTP period.
     */
    int otpPeriod = 30;
	/**
	 * Cleared by buildClientHello; the TokenID element of ClientHello and the ServerHello MAC
	 * check both run only when it is true.
	 */
	private boolean macEnabled = false;
	private boolean strictVerify = true;
	private boolean lenientParse = true;
	String tokenName = null;
	String pinType = null;
	/**
	 * PIN flag kept as text; TokenImporter treats only "1" as enabled.
	 */
	String pinEnabled = "0";
	/**
	 * When non-null, tag and attribute lookups go to this parser, and the message text passed in
	 * is ignored.
	 */
	private ProvisioningCallback xmlParser;
	
	/**
	 * Starts in phase -1 and state -2; an engine that reports itself uninitialized is refused with
	 * InvalidCryptoException.
	 */
	public CtkipClientSession(CryptoProvider engine)
			throws InvalidCryptoException {
		this.state = -2;
		this.phase = -1;
		this.cryptoEngine = engine;
		if (false == this.cryptoEngine.isInitialized())
			throw new InvalidCryptoException();
	}

	protected static String buildElementFromBytes(String tag, String value, byte[] contents) {
		return buildElement(tag, value, XmlBinaryCodec.encode(contents));
	}
	
	/**
	 * Produces <tag value>contents</tag>, and an empty value drops the space: tag TokenID, value
	 * xmlns="" and contents AB give <TokenID xmlns="">AB</TokenID>. value must be non-null, and
	 * contents go in as given, so they can carry nested XML such as the echoed Extensions block.
	 */
	protected static String buildElement(String tag, String value,
			String contents) {
		StringBuffer retBuf = new StringBuffer("<");
		retBuf.append(tag);
		if (value.length() != 0) {
			retBuf.append(" ").append(value);
		}
		retBuf.append(">");
		retBuf.append(contents);
		retBuf.append("</").append(tag).append(">");
		return retBuf.toString();

	}

	/**
	 * Returns the text of the first element with the tag, or null when the tag is absent or any
	 * lookup error occurs, because every exception from getNthXmlField is caught here.
	 */
	protected final String findXmlField(String tag, String msg) {
		String ret;
		try {
			ret = getNthXmlField(msg, tag, 1);
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

	protected final byte[] getXmlBytes(String tag, String msg) {
		byte[] ret = null;
		String temp = findXmlField(tag, msg);
		if (temp != null) {
			ret = XmlBinaryCodec.decode(temp);
		}

		return ret;
	}

	/**
	 * Without a parser, this finds the first occurrence of attrName anywhere in the text, not only
	 * inside a tag, and returns what lies between the next two double quotes; for
	 * Status="Continue" it returns Continue. Returns null when the name does not occur.
	 */
	private String getAttributeValue(String attrName, String message) {
		String ret = null;
		if (this.xmlParser != null) {
			ret = this.xmlParser.getAttribute(attrName);
		} else {
			int index = message.indexOf(attrName);
			if (-1 != index) {
				int beginIndex = message.indexOf("\"", index);
				int endIndex = message.indexOf("\"", beginIndex + 1);
				ret = message.substring(beginIndex + 1, endIndex);
			}
		}
		return ret;
	}

	/**
	 * Recovers the full, possibly prefixed tag name around a local name: in <ns:OTPFormat>,
	 * searching for OTPFormat walks back to the '<' and returns ns:OTPFormat, so findXmlField
	 * matches whatever prefix the server used. Returns null when the name does not occur.
	 */
	private static String findTagName(String value, String message) {
		int index = message.indexOf(value);
		if (index == -1) {
			return null;
		} else {
			int beginIndex = message.lastIndexOf('<', index) + 1;
			int length = value.length();
			int endIndex = length + index;
			return message.substring(beginIndex, endIndex);
		}
	}

	/**
	 * Returns the text between the start tag of the qtyToGo-th element called name and the first
	 * closing tag after it; any missing piece throws Exception("ERR_FORMAT"). Tracing
	 * "<a><Nonce>AB</Nonce></a>" with Nonce and 1: the start tag is at 3, its '>' is at 9 and the
	 * closing tag is at 12, so the result is AB.
	 */
	public final String getNthXmlField(String msg, String name, int qtyToGo)
			throws Exception {
		String tempMsg;
		if (this.xmlParser != null) {
			if (this.xmlParser == null) {
				throw new Exception("CTKIPClient.getXmlField> Invalid Xml Parser");
			}
			tempMsg = this.xmlParser.getNodeValue(name);
		} else {
			int lastEnd = 0;
			int beginIndex = 0;
			String nameBegin = "<" + name;
			String nameEnd = "</" + name + ">";

			// Each pass resumes just past the previous "<name" match, so a tag is never counted
			// twice; a match followed by any other character is skipped but still advances the
			// search.
			while (qtyToGo > 0) {
				beginIndex = msg.indexOf(nameBegin, lastEnd);
				if (beginIndex < 0) {
					throw new Exception("ERR_FORMAT");
				} else {
					String aString = msg.substring(beginIndex
							+ nameBegin.length(), beginIndex
							+ nameBegin.length() + 1);
					// Only count tags whose name ends here, e.g. <Nonce> but not <NonceList>.
					if (aString.compareTo(" ") == 0
							|| aString.compareTo(">") == 0) {
						qtyToGo--;
					}
				}

				lastEnd = beginIndex + nameBegin.length();
			} // found starting position
			// Jumps past the start tag's attributes to its '>'; the content runs to the first
			// closing tag, so an element nested inside one of the same name ends the result early.
			int endIndex = msg.indexOf(">", beginIndex);
			if (endIndex < 0) {
				throw new Exception("ERR_FORMAT");
			}

			beginIndex = endIndex;
			endIndex = msg.indexOf(nameEnd, beginIndex);
			if (endIndex < 0) {
				throw new Exception("ERR_FORMAT");
			}
			tempMsg = msg.substring(beginIndex + 1, endIndex);
		}
		return tempMsg;
	}

	/**
	 * Lists the supported key type, encryption algorithm and MAC algorithm, appends xmlMessages
	 * verbatim just before the closing tag (null counts as empty), and moves to phase 1.
	 */
	public final String buildClientHello(String xmlMessages) {
		macEnabled = false;
		String sOut = "<ClientHello xmlns=\"http://www.otp-schemas.example/labs/"
				+ "otps/schemas/2005/11/ct-kip#\" "
				+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "Version=\"1.0\"> ";
		if (this.tokenId != null && this.macEnabled) { // tokenID
			String tempMsg = CtkipClientSession.buildElementFromBytes("TokenID",
					"xmlns=\"\"", this.tokenId);
			sOut += tempMsg;
		}

		String xmlSupportedVals = (xmlMessages == null) ? "" : xmlMessages;
		sOut += "<SupportedKeyTypes xmlns=\"\"> " + "<Algorithm "
				+ "xsi:type=\"xsd:anyURI\">http://www.otp-schemas.example/labs/"
				+ "otps/schemas/2005/09/otps-wst#SecurID-AES"
				+ "</Algorithm> "
				+ "</SupportedKeyTypes> "
				+ "<SupportedEncryptionAlgorithms xmlns=\"\"> "
				+ "<Algorithm "
				+ "xsi:type=\"xsd:anyURI\">http://www.w3.org/2001/04/xmlenc#"
				+ "rsa-oaep-mgf1p</Algorithm> </SupportedEncryptionAlgorithms> "
				+ "<SupportedMACAlgorithms xmlns=\"\"> "
				+ "<Algorithm xsi:type=\"xsd:anyURI\">"
				+ "http://www.otp-schemas.example/labs/"
				+ "otps/schemas/2005/11/ct-kip#ct-kip-prf-aes"
				+ "</Algorithm> "
				+ "</SupportedMACAlgorithms> "
				+ xmlSupportedVals + "</ClientHello> ";

		this.state = 0;
		this.phase = 1;
		return sOut;
	}

	/**
	 * Chooses the branch by substring, so text containing ServerHello is handled as one even if it
	 * also contains ServerFinished. A ServerHello returns the ClientNonce XML to send next. A
	 * verified ServerFinished returns null, since nothing more is sent. Anything else sets phase
	 * -2 and state -4 and throws CTKIPException.
	 */
	protected final String processServerMessage(String receivedMsg)
			throws CTKIPException, InvalidParameterException,
			EncryptFailException {
		String status;
		String prfAlgorithm = ProtocolConstants.PRF_ALGORITHM;
		if (receivedMsg.indexOf("ServerHello") >= 0) {
			status = getAttributeValue("Status", receivedMsg);
			if (status.equals("Continue")
					|| status.equals("Success")) {
				String value = getAttributeValue("Version", receivedMsg);
				String sessionId = getAttributeValue("SessionID", receivedMsg);
				// The server's modulus, exponent and nonce are all required; a missing one throws
				// CTKIPException.
				this.exponent = getXmlBytes("ds:Exponent", receivedMsg);
				this.modulus = getXmlBytes("ds:Modulus", receivedMsg);
				this.serverNonce = getXmlBytes("Nonce", receivedMsg);
				if (this.exponent == null || this.modulus == null
						|| this.serverNonce == null) {
					throw new CTKIPException();
				}
				this.rsaModulusKey = new KeySource(1, this.modulus);
				this.rsaExponentKey = new KeySource(1, this.exponent);
				String msg = new String("");

				try {
					// The Extensions content must be present; it is echoed back unchanged inside
					// the ClientNonce.
					msg = getNthXmlField(receivedMsg, "Extensions", 1);
				} catch (Exception e) {
					throw new CTKIPException();
				}

				if (this.macEnabled) {
					String macText;
					try {
						macText = getNthXmlField(receivedMsg, "Mac", 1);
					} catch (Exception e) {
						throw new CTKIPException();
					}

					byte[] tempMac = XmlBinaryCodec.decode(macText);
					if (!prfAlgorithm.equals(ProtocolConstants.PRF_ALGORITHM)) {
						throw new RuntimeException("unhandled PRF");
					}
					// MAC input: label || client nonce || server nonce
					String macLabel = "MAC 1 Computation";
					byte[] macInput;
					if (this.clientNonce != null) {
						// With 16-byte nonces this input is 17 + 16 + 16 = 49 bytes; the label is
						// ASCII, so its length() equals its byte count.
						macInput = new byte[this.clientNonce.length + macLabel.length() + this.serverNonce.length];
						System.arraycopy(macLabel.getBytes(), 0, macInput, 0, macLabel.length());
						int offset = 0 + macLabel.length();
						System.arraycopy(this.clientNonce, 0, macInput, offset, this.clientNonce.length);
						System.arraycopy(this.serverNonce, 0, macInput, offset + this.clientNonce.length, this.serverNonce.length);
					} else {
						macInput = new byte[macLabel.length() + this.serverNonce.length];
						System.arraycopy(macLabel, 0, macInput, 0, macLabel.length());
						System.arraycopy(this.serverNonce, 0, macInput, 0 + macLabel.length(), this.serverNonce.length);
					}
					// The expected value is a CMAC under sessionKey; only the first 16 bytes are
					// compared, and an absent or shorter MAC counts as a mismatch.
					byte[] expectedMac = AesCmac.computeCmac(this.sessionKey, macInput);
					int matches = 1;
					if (tempMac == null || tempMac.length < 16
							|| expectedMac == null || expectedMac.length < 16) {
						matches = 0;
					} else {
						for (int i = 0; i < 16; i++) {
							if (expectedMac[i] != tempMac[i]) {
								matches = 0;
							}
						}
					}
					if (matches == 0) {
						throw new CTKIPException();
					}
				}
				byte[] nonceValue = null;

				try {
					// The client nonce is handed to the engine before deriveKey turns it, together
					// with the server's modulus and exponent, into the bytes sent as
					// EncryptedNonce; CryptoInitializationException is reported as
					// EncryptFailException.
					this.cryptoEngine.setKeyMaterial(this.clientNonce);
					nonceValue = this.cryptoEngine.deriveKey(this.clientNonce,
							this.rsaModulusKey, this.rsaExponentKey);
				} catch (CryptoInitializationException cie) {
					throw new EncryptFailException();
				}

				String encNonce = CtkipClientSession.buildElementFromBytes("EncryptedNonce",
						"xmlns=\"\"", nonceValue);
				encNonce += CtkipClientSession.buildElement("Extensions",
						"xmlns=\"\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" "
								+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ",
						msg);

				// Version and SessionID are echoed from the ServerHello attributes.
				String sBuf = "<ClientNonce xmlns=\"http://www.otp-schemas.example/labs/otps/"
						+ "schemas/2005/11/ct-kip#\" "
						+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
						+ "Version=\"" + value + "\" SessionID=\"" + sessionId + "\">"
						+ encNonce + "</ClientNonce>";

				this.state = 0;
				this.phase = 2;
				return (sBuf);
			} else {
				throw new CTKIPException();
			}
		} else if (receivedMsg.indexOf("ServerFinished") >= 0) {
			status = getAttributeValue("Status", receivedMsg);
			if ((status.equals("Continue"))
					|| (status.equals("Success"))) {
				this.mac = getXmlBytes("Mac", receivedMsg);
				this.tokenId = getXmlBytes("TokenID", receivedMsg);
				this.keyId = getXmlBytes("KeyID", receivedMsg);
				this.keyExpiryDate = findXmlField("KeyExpiryDate", receivedMsg);
				this.serviceId = findXmlField("ServiceID", receivedMsg);
				this.userId = findXmlField("UserID", receivedMsg);
				// OTP fields are looked up by their full tag name, so a namespace prefix on them
				// still matches.
				String tagName = CtkipClientSession.findTagName("OTPFormat", receivedMsg);

				this.otpFormat = findXmlField(tagName, receivedMsg);
				tagName = CtkipClientSession.findTagName("OTPLength", receivedMsg);
				String value = findXmlField(tagName, receivedMsg);
				// OTPLength is optional, but when present it must be a decimal integer, or
				// Integer.parseInt throws NumberFormatException.
				if (value != null)
					this.otpLength = Integer.parseInt(value);
				tagName = CtkipClientSession.findTagName("OTPMode", receivedMsg);
				value = findXmlField(tagName, receivedMsg);
				// OTPMode must be present, because its content is searched directly. The number
				// after TimeInterval=" is read up to the next quote, so <Time TimeInterval="60"/>
				// gives 60; without it, timeIntervalMissing becomes 1 and timeInterval stays 0.
				int indexStart = value.indexOf("TimeInterval");
				if (indexStart == -1) {
					this.timeIntervalMissing = 1;
				} else {
					indexStart += "TimeInterval".length() + 2;
					int indexEnd = value.indexOf("\"",indexStart);
					String temp = value.substring(indexStart, indexEnd);
					this.timeInterval = Integer.parseInt(temp);
				}
				this.mac = getXmlBytes("Mac", receivedMsg);
				// The key derivation needs the modulus and server nonce from ServerHello; without
				// them the session fails with phase -2 and state -5.
				if (this.modulus == null || this.serverNonce == null
						|| this.clientNonce == null) {
					this.phase = -2;
					this.state = -5;
					throw new CTKIPException();
				}
				// Only ct-kip-prf-aes is computed; if ProtocolConstants.PRF_ALGORITHM names
				// anything else, a RuntimeException is thrown before phase 0 is reached.
				if (prfAlgorithm.indexOf("ct-kip-prf-aes") != -1) {
					// session key = PRF(client nonce, modulus || label || server nonce)
					String keyLabel = "Key generation";
					// With a 128-byte modulus and a 16-byte server nonce the input is 128 + 14 +
					// 16 = 158 bytes, 14 being the length of the ASCII label.
					byte[] keyInput = new byte[this.modulus.length + keyLabel.length() + this.serverNonce.length];
					System.arraycopy(this.modulus, 0, keyInput, 0, this.modulus.length);
					byte[] labelBytes = keyLabel.getBytes();
					System.arraycopy(labelBytes, 0, keyInput, this.modulus.length, labelBytes.length);
					System.arraycopy(this.serverNonce, 0, keyInput, this.modulus.length + keyLabel.length(), this.serverNonce.length);
					this.sessionKey = AesCmac.computeCmac(this.clientNonce, keyInput);
					if (prfAlgorithm.equals(ProtocolConstants.PRF_ALGORITHM)) {
						// the server's MAC = PRF(session key, label || client nonce)
						String macLabel = "MAC 2 Computation";
						// For a 16-byte client nonce this input is 17 + 16 = 33 bytes.
						byte[] macInput = new byte[macLabel.length() + this.clientNonce.length];
						System.arraycopy(macLabel.getBytes(), 0, macInput, 0, macLabel.length());
						System.arraycopy(this.clientNonce, 0, macInput, 0 + macLabel.length(), this.clientNonce.length);
						byte[] expectedMac = AesCmac.computeCmac(this.sessionKey, macInput);
						int matches = 1;
						// The first mismatching byte ends the comparison; an absent or short MAC
						// fails outright.
						if (this.mac == null || this.mac.length < 16
								|| expectedMac == null || expectedMac.length < 16) {
							matches = 0;
						} else {
							for (int i = 0; i < 16; i++) {
								if (expectedMac[i] != this.mac[i]) {
									matches = 0;
									break;
								}
							}
						}
						if (matches == 0) {
							// failure
							this.phase = -2;
							this.state = -5;
							// The unconfirmed key is dropped, so it is not left for TokenImporter
							// to read.
							this.sessionKey = null;
							throw new CTKIPException();
						}
						// Phase 0 is what TokenImporter and the setters below require.
						this.state = 0;
						this.phase = 0;
						return null;
					}
					throw new RuntimeException("unhandled PRF");
				}
				throw new RuntimeException("unhandled PRF");
			} else {
				throw new CTKIPException();
			}
		} else {
			this.phase = -2;
			this.state = -4;
			throw new CTKIPException();
		}
	}

	/**
	 * Like the setters after it, this is accepted only once phase is 0, after ServerFinished
	 * passed its MAC check; otherwise it throws CTKIPException.
	 */
	public final void setStrictVerify(boolean flag) throws CTKIPException {
		if (phase != 0) {
			throw new CTKIPException();
		}
		this.strictVerify = flag;
	}

	public final void setLenientParse(boolean flag) throws CTKIPException {
		if (phase != 0) {
			throw new CTKIPException();
		}
		this.lenientParse = flag;;
	}

	public final void setTokenName(String name) throws CTKIPException
 {
		if (phase != 0) {
			throw new CTKIPException();
		}
		this.tokenName = name;;
	}

        public final void setPinType(String name) throws CTKIPException
        {
                if (phase != 0) {
                        throw new CTKIPException();
                }
                this.pinType = name;
        }
        public final void setPinEnabled(String pinEnabled) throws CTKIPException
        {
                if (phase != 0) {
                        throw new CTKIPException();
                }
                this.pinEnabled = pinEnabled;
        }

	}
