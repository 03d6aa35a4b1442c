/*
 * Turns a string into key bytes; CryptoEngine picks the implementation.
 */
package com.rsa.securidlib.android.crypto;

public interface KeyDerivation {
  public byte[] derive(String s);
}
