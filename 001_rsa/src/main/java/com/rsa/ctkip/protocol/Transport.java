package com.rsa.ctkip.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The connection that TokenImporter hands to its SOAP transport.
 */
public interface Transport {
	/**
	 * @return  The InputStream associated with this connection.
	 * @throws IOException
	 */
	InputStream openInputStream() throws IOException;
	
	/**
	 * @return The OutputStream associated with this connection.
	 * @throws IOException
	 */
	OutputStream openOutputStream() throws IOException;
	
	/**
	 * Sets the request method.
	 * @param request The request method.
	 * @throws IOException
	 */
	void setRequestMethod(String request) throws IOException;
	
	/**
	 * @return The response code.
	 * @throws IOException
	 */
	int getResponseCode() throws IOException;
	
	/**
	 * Disconnects the connection.
	 * @throws IOException
	 */
	void disconnect() throws IOException;
	
	/**
	 * Sets a header for this request.
	 * @param header The type of header.
	 * @param value The value to set the header to.
	 * @throws IOException
	 */
	public void setHeader(String header, String value) throws IOException;
	
	/**
	 * Connects to the server.
	 * @throws IOException
	 */
	void connect() throws IOException;
	
	/**
	 * @return The length of the content of this connection.
	 * @throws IOException
	 */
	int getContentLength() throws IOException;
}
