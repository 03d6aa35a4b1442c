/*
 * Implements the protocol Transport over HttpURLConnection. setRequestMethod takes a URL, opens
 * the connection and must be called first, because every other method throws IOException while the
 * connection field is null. For https URLs it installs an SslSocketFactory built with the
 * constructor's trustAllCerts flag. Plain http URLs are used as opened, and any other connection
 * type is rejected.
 */
package com.rsa.securidlib.android.transport;

import com.rsa.ctkip.protocol.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;

public final class HttpConnection
  implements Transport
{
  private HttpURLConnection connection;
  /**
   * This flag is passed unchanged to each SslSocketFactory that setRequestMethod creates.
   */
  private boolean trustAllCerts;

  public HttpConnection(boolean trustAllCerts)
  {
    this.trustAllCerts = trustAllCerts;
  }

  @Override
  public final void connect()
    throws IOException
  {
    if (this.connection == null)
      throw new IOException();
    // Nothing is sent here. HttpURLConnection connects on first use of getOutputStream,
    // getInputStream or getResponseCode, and the method must be set before that.
    this.connection.setRequestMethod("POST");
  }

  @Override
  public final void disconnect()
    throws IOException
  {
    if (this.connection == null)
      throw new IOException();
    this.connection.disconnect();
  }

  @Override
  public final int getContentLength()
    throws IOException
  {
    if (this.connection == null)
      throw new IOException();
    return -1;
  }

  @Override
  public final int getResponseCode()
    throws IOException
  {
    if (this.connection == null)
      throw new IOException();
    // This call sends the request if it has not gone out yet.
    return this.connection.getResponseCode();
  }

  @Override
  public final InputStream openInputStream()
    throws IOException
  {
    if (this.connection == null)
      throw new IOException();
    return this.connection.getInputStream();
  }

  @Override
  public final OutputStream openOutputStream()
    throws IOException
  {
    if (this.connection == null)
      throw new IOException();
    return this.connection.getOutputStream();
  }

  @Override
  public final void setHeader(String name, String value)
    throws IOException
  {
    // Only the value is null-checked; a null name goes straight to setRequestProperty.
    if (value == null)
      throw new IOException();
    if (this.connection == null)
      throw new IOException();
    this.connection.setRequestProperty(name, value);
  }

  @Override
  public final void setRequestMethod(String url)
    throws IOException
  {
    if (url == null)
      throw new IOException();
    URLConnection urlConnection = new URL(url).openConnection();
    // HttpsURLConnection extends HttpURLConnection, so this test must come first. Otherwise https
    // URLs would match the plain branch and never get the custom socket factory.
    if ((urlConnection instanceof HttpsURLConnection))
    {
      this.connection = ((HttpsURLConnection)urlConnection);
      // Without setDoOutput(true), openOutputStream could not write a request body.
      this.connection.setDoOutput(true);
      boolean trustAll = this.trustAllCerts;
      HttpConnection self = this;
      try
      {
        // The constructor's KeyManagementException or NoSuchAlgorithmException surfaces as a bare
        // IOException, after the connection field has already been assigned.
        SslSocketFactory socketFactory = new SslSocketFactory(trustAll);
        ((HttpsURLConnection)self.connection).setSSLSocketFactory(socketFactory);
        return;
      }
      catch (GeneralSecurityException e)
      {
        throw new IOException();
      }
    }
    if ((urlConnection instanceof HttpURLConnection))
    {
      this.connection = ((HttpURLConnection)urlConnection);
      this.connection.setDoOutput(true);
      return;
    }
    // This is reached when the URL opens a connection that is not HTTP, such as a file: URL.
    throw new IOException();
  }
}
