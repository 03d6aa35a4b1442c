/*
 * An X509TrustManager whose two check methods return without throwing, so every chain and auth
 * type is accepted. SslSocketFactory installs it only when it is built with trustAll true.
 */
package com.rsa.securidlib.android.transport;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllManager
  implements X509TrustManager
{
  final SslSocketFactory owner;

  TrustAllManager(SslSocketFactory owner)
  {
    this.owner = owner;
  }

  @Override
  public final void checkClientTrusted(X509Certificate[] chain, String authType)
  {
  }

  @Override
  public final void checkServerTrusted(X509Certificate[] chain, String authType)
  {
  }

  @Override
  public final X509Certificate[] getAcceptedIssuers()
  {
    return null;
  }
}
