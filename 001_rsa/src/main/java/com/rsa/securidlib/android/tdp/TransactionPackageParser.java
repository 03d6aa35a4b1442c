/*
 * Reads a transaction payload of at most 4096 bytes as XML and, when MAC checking is switched on,
 * recomputes its MAC and compares it with the one carried in the payload. Callers construct it
 * with the raw bytes, give the key source to setSource and call reset to turn checking on, both
 * before initialize; the getters return parsed values only after initialize. During initialize the
 * SAX callbacks record the first value of each known field and build a canonical text in
 * packageBuffer. verifyMac then pads that text into 16-byte blocks and combines them with a
 * calculator built from the source's serial and a seed derived from the payload's key time.
 */
package com.rsa.securidlib.android.tdp;

import android.util.Xml;

import com.rsa.securidlib.crypto.ISOTime;
import com.rsa.securidlib.crypto.SerialEncryptor;
import com.rsa.securidlib.crypto.TokenCodeGenerator;
import com.rsa.securidlib.keygen.exceptions.InvalidInputException;
import com.rsa.securidlib.keygen.keysource.DateKeyProvider;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidTdpLengthException;
import com.rsa.securidlib.txsigning.TxSigner;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * SAX handler that reads a Transaction Data Payload and, when enabled,
 * verifies its MAC.
 */

public final class TransactionPackageParser implements TxSigner, ContentHandler, ErrorHandler {

	/**
	 * Version attribute of the first p:TransactionDataPayload tag, with quotes removed; empty when
	 * that tag or attribute is absent.
	 */
	private String version;
	private String encryptedData;
	public String serialNumber;
	private String payloadName;
	private String initializationVector;
	private String keyTimeText;
	private String mac;

	/**
	 * False by default; reset sets it to true, and only then does initialize check the MAC, which
	 * then needs a source from setSource.
	 */
	public boolean verified;
	private byte[] data;
	/**
	 * UTF-8 decoding of the payload, set by extractVersion so that initialize does not decode it a
	 * second time.
	 */
	private String xmlText;
	private StringBuilder textAccumulator;
	/**
	 * Text of the element being read; created in startDocument, appended by characters, and
	 * cleared at every element start and end so only a leaf's own text is kept.
	 */
	private StringBuilder currentText;
	private static char charBuffer[] = new char[1024];
	/**
	 * Canonical text the MAC is computed over, built by endElement; empty until parsing has run,
	 * so getSignatureBytes then gives an empty array.
	 */
	private StringBuffer packageBuffer;
	/**
	 * Ensures the closing p:TransactionPackage marker is added once, even if that end tag occurs
	 * again.
	 */
	boolean packageClosed;

	private boolean inKeyTime;
	private boolean inEncryptedData;
	private boolean inInitializationVector;
	private boolean inSerialNumber;
	private boolean inPayloadName;
	private boolean inMac;
	private boolean inPackage;
	/**
	 * Key source from setSource; verifyMac also needs it to be a TokenCodeGenerator, otherwise the
	 * check fails.
	 */
	private DateKeyProvider verifier;

	public TransactionPackageParser(byte value[]) throws InvalidParameterException {
		this.packageBuffer = new StringBuffer();
		this.packageClosed = false;
		// Null is rejected before the size check; a payload of exactly 4096 bytes is accepted,
		// anything longer is not.
		if (value == null) {
			throw new InvalidParameterException();
		}
		if (value.length > 4096) {
			throw new InvalidTdpLengthException();
		}
		this.data = value;
	}

	@Override
	public final void initialize() throws InvalidParameterException {
		InvalidParameterException anException;
		anException = null;
		try {
			// extractVersion also fills xmlText, so the null check below normally skips a second
			// decoding.
			version = extractVersion(data);
			if (null == xmlText) {
				xmlText = new String(data, "UTF-8");
			}
			// Drives the SAX callbacks below, which fill the field values and packageBuffer that
			// verifyMac relies on.
			Xml.parse(xmlText, this);
			// A failed MAC comparison is reported the same way as a parse failure, as an
			// InvalidParameterException.
			if (true == verified) {
				if (false == verifyMac(verifier)) {
					anException = new InvalidParameterException();
				}
			}
		} catch (InvalidInputException t) {
			anException = new InvalidParameterException();
		} catch (IOException e) {
			anException = new InvalidParameterException();
		} catch (SAXException e) {
			anException = new InvalidParameterException();
		}
		if (null != anException) {
			throw anException;
		}
	}

	@Override
	public final void reset() {
		this.verified = true;
	}
	
	@Override
	public final void setSource(final DateKeyProvider verifier) {
		this.verifier = verifier;
	}

	private String extractVersion(byte data[]) throws InvalidInputException {
		String encoding;
		String tdpVersion;
		String tagString[];
		tdpVersion = "";
		try {
			encoding = "UTF-8";
			xmlText = new String(data, encoding);
			// Splitting on angle brackets leaves each tag's inner text as its own element, e.g.
			// <p:TransactionDataPayload version="1.0"> yields p:TransactionDataPayload
			// version="1.0".
			tagString = xmlText.split("[<>]");
			for (int i = 0; i < tagString.length; i++) {
				// only the first payload tag is examined
				if (tagString[i].startsWith("p:TransactionDataPayload")) {
					// The whitespace split isolates the attributes; the first token starting with
					// version= is taken.
					String[] version = tagString[i].split("\\s");
					for (int j = 0; j < version.length; j++) {
						if (version[j].startsWith("version=")) {
							tdpVersion = version[j];
							break;
						}
					}
					break;
				}
			}
			// Example: version="1.0" becomes 1.0; with no match the empty string passes through
			// unchanged.
			tdpVersion = tdpVersion.replace("version=", "");
			tdpVersion = tdpVersion.replace("\"", "");
		} catch (UnsupportedEncodingException t) {
			throw new InvalidInputException("cannot convert TDP to UTF-8");
		}
		return tdpVersion;
	}

	@Override
	public final String getVersion() {
		return version;
	}

	@Override
	public final String getKeyTime() {
		return keyTimeText;
	}

	@Override
	public final Date getTimestamp() throws ParseException {
		Date keyTime;
		keyTime = null;
		// The key time is read as UTC in exactly this pattern; text not beginning in this form
		// throws ParseException, and a missing key time gives null.
		SimpleDateFormat converter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		converter.setTimeZone(ISOTime.UTC);
		if (null != keyTimeText) {
			keyTime = converter.parse(keyTimeText);
		}
		return keyTime;
	}

	@Override
	public final String getSerialNumber() {
		return serialNumber;
	}

	@Override
	public final String getTransactionId() {
		return payloadName;
	}

	@Override
	public final String getTransactionData() {
		return encryptedData;
	}

	@Override
	public final String getInitializationVector() {
		return initializationVector;
	}

	/**
	 * Returns true only when the recomputed MAC equals the decoded p:MAC value byte for byte; any
	 * exception, such as an empty canonical text, a source of the wrong type or a missing p:MAC,
	 * yields false.
	 */
	private boolean verifyMac(DateKeyProvider verifier) {
		final byte[] macBytes;
		final Date keyTime;
		final TokenCodeGenerator generator;
		final SerialEncryptor calculator;
		final Vector blocks;
		boolean verified = false;
		try {
			generator = (TokenCodeGenerator)verifier;
			macBytes = getSignatureBytes();
			if (null == macBytes || macBytes.length <= 0) {
				throw new InvalidInputException("padNChunk invalid dataInput");
			}
			int i = 0;
			blocks = new Vector();
			int fullLength = macBytes.length;
			int length = fullLength;
			// Cuts the canonical bytes into 16-byte blocks. For 20 bytes: one full block, then 4
			// bytes followed by twelve bytes of value 12. For 32 bytes: two full blocks plus an
			// all-zero block, so a length that is a whole multiple of 16 always gains an extra
			// final block.
			while(length > 0) {
				byte[] blockBlob = new byte[16];
				Arrays.fill(blockBlob, (byte)0);
				int copyLen = (length > 16 ) ? 16 : length;
				if (length >= 16) {
					System.arraycopy(macBytes, i, blockBlob, 0, copyLen);
				} else {
					// pad the last block with its missing byte count
					Arrays.fill(blockBlob, (byte) (16 - length));
					System.arraycopy(macBytes, i, blockBlob, 0, length);    
				}
				blocks.add(blockBlob);
				// Exactly 16 bytes left means this was the last data block, so the data still ends
				// with an added block, as in the padded case.
				if (length == 16) {
					blockBlob = new byte[16];
					Arrays.fill(blockBlob, (byte) 0);
					blocks.add(blockBlob);
				}
				length = length  - 16;
				i = i + 16;
			}
			// The calculator is built from the source's formatted serial with a null second
			// argument; combine then computes the signature from the blocks and the seed derived
			// from the key time.
			calculator = new SerialEncryptor(generator.getFormattedSerial(), (byte[]) null);
			keyTime = getTimestamp();
			final byte[] derivedSeed = verifier.deriveBytes(keyTime);
			final byte[] signature = calculator.combine(blocks, derivedSeed);
			// p:MAC holds Base64 text; the MIME decoder ignores line breaks and other characters
			// outside the Base64 alphabet.
			final byte[] encMac = java.util.Base64.getMimeDecoder().decode(mac);
			verified = Arrays.equals(signature, encMac);
			TokenCodeGenerator.clearBuffers(blocks);
		} catch (final ClassCastException e1) {
			verified = false;
		}
		 catch (final Exception e3) {
            verified = false;
		}
		return verified;
	}

	@Override
	public final byte[] getSignatureBytes() throws UnsupportedEncodingException {
		String aString;
		byte bytes[];
		bytes = null;
		aString = packageBuffer.toString();
		bytes = aString.getBytes("UTF-8");
		return bytes;
	}

	@Override
	public final void characters(char[] ch, int start, int length) throws SAXException {
		// A parser may deliver one element's text in several calls, so the pieces are appended,
		// not assigned.
		currentText.append(ch, start, length);
	}

	/**
	 * Adds tag, value and tag through appendToBuffer, which skips null or empty parts and writes
	 * nothing while textAccumulator is null.
	 */
	private void appendPair(String tag, String value) {
		appendToBuffer(tag);
		appendToBuffer(value);
		appendToBuffer(tag);
	}

	/**
	 * Builds the canonical text: the package marker, then each field as name + value + name, then
	 * the package marker once more at the package end. Only the first occurrence of a field is
	 * added and kept, so the stored value is the one the MAC covers. p:MAC is stored and never
	 * added. An empty p:PayloadName is left out. For example, KeyTime "X" adds
	 * "p:KeyTimeXp:KeyTime".
	 */
	@Override
	public final void endElement(String uri, String localName, String tag) throws SAXException {
		String value;
		value = currentText.toString();
		// The first end event of any element opens the canonical text, so the marker precedes the
		// first recorded field.
		if (0 == packageBuffer.length()) {
			packageBuffer.append("p:TransactionPackage");
		}
		if (true == inKeyTime) {
			if (null == keyTimeText) {
				packageBuffer.append(wrapTag("p:KeyTime", value));
				keyTimeText = value;
			}
			appendPair(tag, keyTimeText);
		} else {
			if (true == inInitializationVector) {
				if (null == initializationVector) {
					packageBuffer.append(wrapTag("p:InitializationVector", value));
					initializationVector = value;
				}
				appendPair(tag, initializationVector);
			} else {
				// The MAC is stored but never added, so it stays out of the text it protects; a
				// later p:MAC overwrites an earlier one.
				if (true == inMac) {
					mac = value;
				} else {
					if (true == inPayloadName) {
						if (null == payloadName) {
							if (null != value) {
								if (value.length() > 0) {
									packageBuffer.append(wrapTag("p:PayloadName", value));
								}
							}
							// Recorded even when empty, so an empty first name also keeps any
							// later non-empty name from being added.
							payloadName = value;
						}
						if (null != payloadName) {
							if (payloadName.length() > 0) {
								appendPair(tag, payloadName);
							}
						}
					} else {
						if (true == inSerialNumber) {
							if (null == serialNumber) {
								packageBuffer.append(wrapTag("p:SerialNumber", value));
								serialNumber = value;
							}
							appendPair(tag, serialNumber);
						} else {
							if (true == inEncryptedData) {
								if (null == encryptedData) {
									packageBuffer.append(wrapTag("p:EncryptedTransactionData", value));
									encryptedData = value;
								}
								appendPair(tag, encryptedData);
							} else {
								// Any other element adds nothing, except the first closing
								// p:TransactionPackage, which adds the closing marker.
								if (true == tag.equals("p:TransactionPackage")) {
									if (!packageClosed) {
										packageBuffer.append("p:TransactionPackage");
										packageClosed = true;
									}
								}
							}
						}
					}
				}
			}
		}
		// Every flag and the text are cleared at each end tag, so an enclosing element's end event
		// never picks up a field value.
		inKeyTime = false;
		inEncryptedData = false;
		inInitializationVector = false;
		inSerialNumber = false;
		inPayloadName = false;
		inMac = false;
		inPackage = false;
		currentText.setLength(0);
	}

	@Override
	public final void endDocument() throws SAXException {

	}

	@Override
	public final void endPrefixMapping(String prefix) throws SAXException {
	}

	@Override
	public final void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	@Override
	public final void processingInstruction(String target, String data) throws SAXException {
	}

	@Override
	public final void setDocumentLocator(Locator locator) {
	}

	@Override
	public final void skippedEntity(String name) throws SAXException {
	}

	@Override
	public final void startDocument() throws SAXException {
		// Created once and kept across parses; startElement and endElement clear it as needed.
		if (null == currentText) {
			currentText = new StringBuilder();
		}
	}

	@Override
	public final void startElement(String uri, String localName, String tag, Attributes attributes) throws SAXException {
		// Each start recomputes every flag from the tag name, so at most one flag is true at a
		// time.
		inKeyTime = tag.equals("p:KeyTime");
		inEncryptedData = tag.equals("p:EncryptedTransactionData");
		inInitializationVector = tag.equals("p:InitializationVector");
		inSerialNumber = tag.equals("p:SerialNumber");
		inPayloadName = tag.equals("p:PayloadName");
		inMac = tag.equals("p:MAC");
		inPackage = tag.equals("p:TransactionPackage");
		// Drops whitespace or other text seen between elements.
		currentText.setLength(0);
		if (true == inPackage) {
			appendToBuffer(tag);
		}
	}

	private void appendToBuffer(String tag) {
		if (null != textAccumulator) {
			if (null != tag) {
				if (tag.length() > 0) {
					textAccumulator.append(tag);
				}
			}
		}
	}

	@Override
	public final void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

	@Override
	public final void error(SAXParseException exception) throws SAXException {
	}

	@Override
	public final void fatalError(SAXParseException exception) throws SAXException {
	}

	@Override
	public final void warning(SAXParseException exception) throws SAXException {
	}

	/**
	 * Same name + value + name shape as appendPair, but returned as a string for packageBuffer.
	 */
	private static String wrapTag(String tagName, String value) {
		StringBuilder stringBuilder;
		stringBuilder = new StringBuilder();
		stringBuilder.append(tagName);
		stringBuilder.append(value);
		stringBuilder.append(tagName);
		return stringBuilder.toString();
	}
}
