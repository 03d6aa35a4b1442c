/*
 * Adapts two shared singletons, a random source and a cipher helper, to the CryptoProvider
 * interface. The class keeps no other state, so isInitialized reports true from construction on.
 * Key derivation is delegated whole to CipherHelper.
 */
package com.rsa.securidlib.android.cipher;

import com.rsa.ctkip.protocol.CryptoProvider;
import com.rsa.keys.material.KeySource;
import com.rsa.securidlib.android.crypto.SecureRandomSource;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.cipher.core.CipherException;
import com.rsa.cipher.CipherHelper;

public final class CipherAdapter
  implements CryptoProvider
{
  private CipherHelper engine;
  private SecureRandomSource keys;

  public CipherAdapter()
  {
    this.keys = SecureRandomSource.getInstance();
    this.engine = CipherHelper.getInstance();
  }

  @Override
  public final boolean isInitialized()
  {
    return true;
  }

  @Override
  public final void setKeyMaterial(byte[] keyMaterial)
    throws EncryptFailException
  {
    // Nothing to do for missing or empty input
    if ((keyMaterial == null) || (0 == keyMaterial.length))
      return;
    try
    {
      // The caller's own array is handed to the random source, so results land in place and
      // nothing is returned. A CipherException becomes EncryptFailException.
      this.keys.fillRandom(keyMaterial);
    }
    catch (CipherException e)
    {
      throw new EncryptFailException();
    }
  }

  @Override
  public final byte[] deriveKey(byte[] data, KeySource firstSource, KeySource secondSource)
    throws InvalidParameterException
  {
    if ((data == null) || (firstSource == null) || (secondSource == null))
      throw new InvalidParameterException();
    // Only null arguments are rejected here; an empty data array goes on to
    // CipherHelper.decryptFirstBlock unchecked.
    return CipherHelper.decryptFirstBlock(data, firstSource, secondSource, this.keys);
  }
}
