/*
 * Sends one CTKIP ClientRequest per sendRequest call inside a SOAP envelope over a Transport,
 * reads the whole reply as a string and turns connection failures into CTKIP exception types. It
 * also owns the CtkipClient built from the crypto provider, and the provisioning callback, which
 * is given the transcript bytes when a transcript is present.
 */
package com.rsa.ctkip.protocol;

import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.CtkipCommunicationException;
import com.rsa.ctkip.exceptions.CtkipOpenConnectionException;
import com.rsa.ctkip.exceptions.CtkipServerErrorException;
import com.rsa.ctkip.exceptions.CtkipUntrustedCertException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

public final class SoapTransport
{
    CtkipClient client;
	private Transport connection;
    ProvisioningCallback callback;
	private ByteArrayOutputStream transcript;

	public SoapTransport(Transport connection, CryptoProvider cryptoProvider, ProvisioningCallback callback)
		throws InvalidCryptoException, InvalidParameterException
	{
        // All three arguments are required, so a null fails before the client is built.
        if ((connection == null) || (cryptoProvider == null) || (callback == null))
            throw new InvalidParameterException();

        client = new CtkipClient(cryptoProvider);
        this.callback = callback;
		this.connection = connection;
	}

	final void closeTranscript()
	{
		// Setting the field to null makes a second call do nothing.
		if (transcript != null)
		{
			try
			{
				transcript.close();
			}
			catch (IOException e)
			{
			}
			transcript = null;
		}
	}

	/**
	 * Calls run in a fixed order: set the method, connect, set headers, write the envelope, then
	 * read the response code, so headers and body go out only after connect.
	 */
	final String sendRequest(String reqMethod, String authData, String soapAction, String clientRequest)
		throws CTKIPException
	{
		InputStream in = null;
		OutputStream out = null;
		String content = "";

		String soapRequest = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Version=\"1.0\"> <soapenv:Body> " + 
			clientRequest + 
			"</soapenv:Body></soapenv:Envelope>";
		int state = 0;
		try
		{
			connection.setRequestMethod(reqMethod);
			// state separates failures: an IOException before this point becomes
			// CtkipOpenConnectionException, and one from connect or later becomes
			// CtkipCommunicationException.
			state = 1;
			connection.connect();

			connection.setHeader("SOAPAction", soapAction);

			connection.setHeader("Content-Type", "application/vnd.otps.ct-kip");
			connection.setHeader("Accept", "application/soap+xml, application/dime, multipart/related, text/xml");
			connection.setHeader("Authorization", authData);
			connection.setHeader("Connection", "close");

			out = connection.openOutputStream();
			out.write(soapRequest.getBytes());

			int resp = connection.getResponseCode();

			// Any code other than 200 throws before the body is read: 500 as a server error,
			// anything else as a communication failure.
			if (resp != 200)
				if (resp == 500)
					throw new CtkipServerErrorException();
		 		else
					throw new CtkipCommunicationException();
			in = connection.openInputStream();
			content = readStream(in);

			if (resp != 200)
				throw new CtkipCommunicationException();
		}
		catch (SSLException ssl)
		{
			// Only certificate failures are reported; other TLS errors leave the content empty
			if ((ssl.getCause() != null) && (((Exception)ssl.getCause()) instanceof CertificateException))
				throw new CtkipUntrustedCertException();
		}
		catch (UnknownHostException uhe)
		{
			throw new CtkipOpenConnectionException();
		}
		catch (IOException e)
		{
			if (1 == state)
				throw new CtkipCommunicationException();
			throw new CtkipOpenConnectionException();
		}
		finally
		{
			// Closes in, then out, then disconnects; a failure on one skips the rest and replaces
			// any exception already leaving the try with CTKIPException.
			try
			{
				if (in != null)
					in.close();
				if (out != null)
					out.close();
				if (connection != null)
					connection.disconnect();
			}
			catch (IOException e) {
				throw new CTKIPException();
			}
		}
		if ((callback != null) && (transcript != null) && (transcript.size() > 0))
			try
			{
				callback.parse(transcript.toByteArray());
			}
			catch (Exception e)
			{
			}

		return content;
	}

	/**
	 * Each byte becomes one char with the same value from 0 to 255, so multi-byte UTF-8 sequences
	 * are not combined; reading stops at end of stream.
	 */
	private String readStream(InputStream in)
		throws IOException
	{
		int bytesRead = 0;
		connection.getContentLength();
		String result = "";
		while ((bytesRead = in.read()) != -1)
			result = result + (char)bytesRead;
		return result;
	}
}
