/*
 * An SSLSocketFactory that builds its own SSLContext in the constructor and delegates socket
 * creation to that context's factory. Each socket returned is limited to TLSv1.2. The context's
 * SecureRandom comes from the provider held by ProviderHolder and is seeded with the current
 * nanoTime and an identity hash. The trust source is either TrustAllManager or, when trustAll is
 * false, the platform defaults. Cipher-suite lists come straight from the delegate.
 */
package com.rsa.securidlib.android.transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import com.rsa.provider.ProviderHolder;

public final class SslSocketFactory extends SSLSocketFactory
{
  /**
   * setEnabledProtocols throws IllegalArgumentException if the socket does not support every
   * protocol listed here.
   */
  private static final String[] enabledProtocols = {"TLSv1.2"};
  private SSLSocketFactory delegate;
  private SecureRandom random;
  private static final Provider provider = ProviderHolder.getProvider();
  private static final String[] weakCipherMarkers = { "DES", "MD5", "RC4", "EXPORT", "TLS_ECDH_" };

  /**
   * Null or non-SSL sockets pass through unchanged; only an SSLSocket has its protocol list
   * replaced.
   */
  private static Socket configureSocket(Socket socket)
  {
    if ((socket != null) && ((socket instanceof SSLSocket)))
    {
      ((SSLSocket)socket).setEnabledProtocols(enabledProtocols);
      String description = Arrays.toString(((SSLSocket)socket).getEnabledProtocols());
      new StringBuilder("CustomTSLSocketFactory - enabled protocols ").append(description);
      description = Arrays.toString(((SSLSocket)socket).getEnabledCipherSuites());
      new StringBuilder("CustomTSLSocketFactory - enabled ciphers ").append(description);
    }
    return socket;
  }

  public SslSocketFactory(boolean trustAll)
    throws KeyManagementException, NoSuchAlgorithmException
  {
    // If the provider does not offer this algorithm, NoSuchAlgorithmException propagates out of
    // the constructor.
    this.random = SecureRandom.getInstance("CTRDRBG128", provider);
    SecureRandom seededRandom = this.random;
    // There is room for 64 bytes, but only two longs, 16 bytes, are written, so the overflow catch
    // does not fire with this content.
    ByteBuffer seedBuffer = ByteBuffer.allocate(64);
    try
    {
      seedBuffer.putLong(System.nanoTime());
      seedBuffer.putLong(System.identityHashCode(seedBuffer));
    }
    catch (BufferOverflowException e)
    {
      // whatever was written so far is used as the seed
    }
    // The seed length is the write position, here 16. flip then sets limit 16 and position 0, so
    // get copies exactly the bytes written.
    byte[] seed = new byte[seedBuffer.position()];
    seedBuffer.flip();
    seedBuffer.get(seed);
    seededRandom.setSeed(seed);
    SSLContext context = SSLContext.getInstance("TLS");
    // Null key managers mean no client certificate is offered. A null trust manager array makes
    // SSLContext fall back to the platform default trust managers.
    context.init(null, trustAll ? new TrustManager[] { new TrustAllManager(this) } : null, this.random);
    this.delegate = context.getSocketFactory();
  }

  @Override
  public final Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
    throws IOException, UnknownHostException
  {
    // Each createSocket overload, including the layered one that wraps an existing socket,
    // forwards to the delegate and passes the result through configureSocket.
    return configureSocket(this.delegate.createSocket(host, port, localAddress, localPort));
  }

  @Override
  public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
    throws IOException
  {
    return configureSocket(this.delegate.createSocket(address, port, localAddress, localPort));
  }

  @Override
  public final Socket createSocket(Socket socket, String host, int port, boolean autoClose)
    throws IOException
  {
    return configureSocket(this.delegate.createSocket(socket, host, port, autoClose));
  }

  @Override
  public final Socket createSocket(String host, int port)
    throws IOException, UnknownHostException
  {
    return configureSocket(this.delegate.createSocket(host, port));
  }

  @Override
  public final Socket createSocket(InetAddress address, int port)
    throws IOException
  {
    return configureSocket(this.delegate.createSocket(address, port));
  }

  @Override
  public final String[] getDefaultCipherSuites()
  {
    // configureSocket changes only protocols, so the suites reported here match what new sockets
    // enable by default.
    return this.delegate.getDefaultCipherSuites();
  }

  @Override
  public final String[] getSupportedCipherSuites()
  {
    return this.delegate.getSupportedCipherSuites();
  }
}
