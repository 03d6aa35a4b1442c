/*
 * Builds the ClientRequest XML messages of a CTKIP exchange and reads the server's replies,
 * handing protocol work to one CtkipClientSession. buildRequest wraps the session's client hello.
 * parseResponse stores the reply's ProvisioningData and AuthData, passes the inner Response to the
 * session and wraps any answer into the next request. processProvisioning then decodes the stored
 * provisioning document, copies its settings into the session and picks otpPeriod, so it needs a
 * prior parseResponse.
 */
package com.rsa.ctkip.protocol;

import com.rsa.ctkip.common.util.XmlBinaryCodec;
import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.io.UnsupportedEncodingException;

public final class CtkipClient
{
	CtkipClientSession session;
	/**
	 * These three start null and are read only by buildRequest; a null AuthData or
	 * ProvisioningData becomes an empty element.
	 */
	String authData = null;
	String provisioningData = null;
	String requestXml = null;
	/**
	 * Overwritten on every parseResponse call and echoed back in the next request; provisioningXml
	 * also feeds processProvisioning.
	 */
	private String provisioningXml = null;
	private String authXml = null;

	public CtkipClient(CryptoProvider cryptoProvider)
		throws InvalidCryptoException
	{
		session = new CtkipClientSession(cryptoProvider);
	}

	public final String buildRequest()
	{
		String xml = "<ClientRequest xmlns=\"http://ctkipservice.example\">";
		if (authData != null)
			xml = xml + CtkipClientSession.buildElement("AuthData", "", authData);
		else
			xml = xml + CtkipClientSession.buildElement("AuthData", "", "");
		if (provisioningData != null)
			xml = xml + CtkipClientSession.buildElementFromBytes("ProvisioningData", "", provisioningData.getBytes());
		else
			xml = xml + CtkipClientSession.buildElement("ProvisioningData", "", "");
		String req = session.buildClientHello(requestXml);
		xml = xml + CtkipClientSession.buildElementFromBytes("Request", "", req.getBytes());
		xml = xml + "</ClientRequest>";
		return xml;
	}

	public final String parseResponse(String xmlResponse)
		throws CTKIPException, InvalidParameterException, EncryptFailException
	{
		provisioningXml = session.findXmlField("ProvisioningData", xmlResponse);
		authXml = session.findXmlField("AuthData", xmlResponse);

		// A missing Response element fails the whole call, even though the two fields above have
		// already been stored.
		byte response[] = session.getXmlBytes("Response", xmlResponse);
		if (response == null)
			throw new CTKIPException();
		String xml = new String(response);
		String responseString = session.processServerMessage(xml);

		// A null answer from the session means no further request, and null is returned; here the
		// echoed ProvisioningData is inserted as text, not as bytes the way buildRequest does it.
		if (responseString != null)
		{
			xml = "<ClientRequest xmlns=\"http://ctkipservice.example\">";
			if (authXml != null)
				xml = xml + CtkipClientSession.buildElement("AuthData", "", authXml);
			else
				xml = xml + CtkipClientSession.buildElement("AuthData", "", "");
			if (provisioningXml != null)
				xml = xml + CtkipClientSession.buildElement("ProvisioningData", "", provisioningXml);
			else
				xml = xml + CtkipClientSession.buildElement("ProvisioningData", "", "");
			xml = xml + CtkipClientSession.buildElementFromBytes("Request", "", responseString.getBytes());
			xml = xml + "</ClientRequest>";
		}
		else
			xml = null;
		return xml;
	}

	/**
	 * Must run after parseResponse has set provisioningXml. A failure reading any single field is
	 * ignored and leaves that field's default. Returns the chosen otpPeriod, which is -2 when the
	 * document is absent or empty.
	 */
	public final int processProvisioning(ProvisioningCallback callback)
		throws CTKIPException
	{
		int pinType = -1;
		int addPIN = -1;
    // -1 marks a setting that was not found; -2 is what remains when there is no provisioning
    // document.
    int otpPeriod = -2;

		if (provisioningXml != null && provisioningXml.length() != 0)
		{
			byte decoded[] = XmlBinaryCodec.decode(provisioningXml);
			// doc is decoded from the original bytes, so the field lookups below ignore the
			// declaration rewrite, which only the callback sees.
			String doc = new String(decoded);
			// Without an encoding, the leading declaration is replaced by one naming UTF-8
			if (doc.indexOf("encoding") < 0)
			{
				byte bom[];
				try
				{
					bom = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes("UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					bom = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes();
				}

				// Drops everything up to and including the first '>' (byte 62) when the document
				// starts with a declaration. For example, "<?xml version="1.0"?><a/>" keeps only
				// "<a/>", and "<a/>" is kept whole.
				int start = 0;
				if (doc.startsWith("<?xml"))
					for (int i = 0; i < decoded.length; i++)
						if (decoded[i] == 62)
						{
							start = i + 1;
							break;
						}
				byte c[] = new byte[bom.length + decoded.length - start];
				System.arraycopy(bom, 0, c, 0, bom.length);
				System.arraycopy(decoded, start, c, bom.length, decoded.length - start);
				decoded = c;
			}

			if (callback != null)
				try
				{
					// Callback failures are swallowed, and the lookups below still run against
					// doc.
					callback.parse(decoded);
				}
				catch (Exception e)
				{
				}
			try
			{
				// Only the first character counts: "10" gives 1 and turns strict verify on, while
				// "2" leaves pinType at -1 and the setting unchanged.
				String value = session.getNthXmlField(doc, "PinType", 1);
				if (value.length() != 0)
				{
					if (value.charAt(0) == '1')
					{
						pinType = 1;
						session.setStrictVerify(true);
					}
					if (value.charAt(0) == '0')
					{
						pinType = 0;
						session.setStrictVerify(false);
					}
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				// AddPIN follows the same first-character rule and drives setLenientParse.
				String value = session.getNthXmlField(doc, "AddPIN", 1);
				if (value.length() != 0)
				{
					if (value.charAt(0) == '1')
					{
						addPIN = 1;
						session.setLenientParse(true);
					}
					if (value.charAt(0) == '0')
					{
						addPIN = 0;
						session.setLenientParse(false);
					}
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				// With a callback, Nickname comes untrimmed from its node lookup; without one it
				// comes from doc, trimmed, and a blank value gives an empty name.
				if (callback != null)
				{
					String elem = callback.getNodeValue("Nickname");
					session.setTokenName(elem);
				}
				else
				{
					String value = session.getNthXmlField(doc, "Nickname", 1);
					if ((value == null) || "".equals(value.trim()))
						session.setTokenName("");
					else
						session.setTokenName(value.trim());
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				// The trimmed DeviceSerialNumber value is passed to setPinType, and a blank value
				// gives an empty string.
				String value = session.getNthXmlField(doc, "DeviceSerialNumber", 1);
				if ((value == null) || "".equals(value.trim()))
					session.setPinType("");
				else
					session.setPinType(value.trim());
			}
			catch (Exception e)
			{
			}
			try
			{
				String value = session.getNthXmlField(doc, "DeviceCompliance", 1);
				if ((value == null) || "".equals(value.trim()))
					session.setPinEnabled("0");
				else
					session.setPinEnabled(value.trim());
			}
			catch (Exception e)
			{
			}
			// For example, PinType 0 with AddPIN absent gives 33; with PinType absent, AddPIN
			// absent, 0 or 1 gives 32, 31 or 33; PinType 1 always gives 32.
			if (pinType == -1)
				switch (addPIN)
				{
					default:
						break;
					case -1:
						otpPeriod = 32;
						break;
					case 0:
						otpPeriod = 31;
						break;
					case 1:
						otpPeriod = 33;
						break;
				}
			else if (pinType == 0)
				switch (addPIN)
				{
					default:
						break;
					case -1:
					case 1:
						otpPeriod = 33;
						break;
					case 0:
						otpPeriod = 31;
						break;
				}
			else if (pinType == 1)
			{
				otpPeriod = 32;
			}
		}
		try
		{
		  // The session takes otpPeriod only while its phase is 0, and even -2 is stored; a
		  // non-zero phase and any other failure both surface as a bare CTKIPException.
		  CtkipClientSession sess = session; int t = otpPeriod; CtkipClientSession temp = sess;
			if (session.phase != 0)
				throw new CTKIPException();

			temp.otpPeriod = t;
		}
		catch (Exception e)
		{
			throw new CTKIPException();
		}
		return otpPeriod;
	}
}
