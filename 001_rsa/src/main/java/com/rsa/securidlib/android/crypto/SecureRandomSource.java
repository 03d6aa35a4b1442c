/*
 * Supplies random bytes through a lazily created singleton; CryptoEngine uses fillRandom to
 * overwrite key buffers.
 */
package com.rsa.securidlib.android.crypto;

import com.rsa.cipher.core.CipherException;
import com.rsa.cipher.random.CipherPolicy;

import java.security.SecureRandom;

public final class SecureRandomSource implements CipherPolicy {

  private static SecureRandomSource instance;

  private SecureRandomSource() {
  }

  /**
   * Synchronized so concurrent first calls create just one instance.
   */
  public static synchronized SecureRandomSource getInstance() {
    if (SecureRandomSource.instance == null) {
      SecureRandomSource.instance = new SecureRandomSource();
    }
    return SecureRandomSource.instance;
  }

  @Override
  public final void fillRandom(final byte[] randomData)
      throws CipherException {
    if (null == randomData || 0 == randomData.length) {
      return;
    }
    try {
      // A fresh SHA1PRNG is obtained on each call; any failure, including a missing algorithm,
      // becomes CipherException.
      final SecureRandom r =
          SecureRandom.getInstance("SHA1PRNG");
      r.nextBytes(randomData);
    }
    catch (Exception e) {
      throw new CipherException();
    }
  }
}
