/*
 * Hands out AesCipher objects configured for three uses, all without padding: newEncryptor in CBC
 * mode, newDecryptor in CTR mode, and newKeyedCipher in ECB mode with no IV. The first two pass
 * argument checks and Cipher setup to AesCipher.init. newKeyedCipher cannot use init, because init
 * rejects a missing IV. It repeats the same setup inline and writes the AesCipher's two Cipher
 * fields directly.
 */
package com.rsa.securidlib.android.aes;

import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.sdtid.BlockCipher;
import com.rsa.securidlib.sdtid.CipherFactory;
import com.rsa.securidlib.android.crypto.BlockMode;
import com.rsa.securidlib.android.crypto.Padding;
import com.rsa.securidlib.crypto.provider.CryptoMarker;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipherFactory
  implements CipherFactory, CryptoMarker
{
  @Override
  public final BlockCipher newEncryptor(byte[] key, byte[] iv)
    throws InvalidParameterException, EncryptFailException
  {
    AesCipher cipher = new AesCipher();
    BlockMode mode = BlockMode.CBC;
    byte[] ivBytes = iv;
    byte[] keyBytes = key;
    // A null or empty key or IV makes init throw InvalidParameterException before any Cipher is
    // created.
    cipher.init(keyBytes, mode, Padding.NoPadding, ivBytes);
    return cipher;
  }

  @Override
  public final BlockCipher newDecryptor(byte[] key, byte[] iv)
    throws InvalidParameterException, EncryptFailException
  {
    AesCipher cipher = new AesCipher();
    BlockMode mode = BlockMode.CTR;
    byte[] ivBytes = iv;
    byte[] keyBytes = key;
    // The returned object runs counter mode in both directions under this IV, so its encrypt and
    // decrypt each apply the same keystream.
    cipher.init(keyBytes, mode, Padding.NoPadding, ivBytes);
    return cipher;
  }

  @Override
  public final BlockCipher newKeyedCipher(byte[] key)
    throws InvalidParameterException, EncryptFailException
  {
    AesCipher cipher = new AesCipher();
    BlockMode ecbMode = BlockMode.ECB;
    byte[] keyRef = key;
    byte[] keyAlias = keyRef;
    BlockMode modeAlias = ecbMode;
    Padding noPadding = Padding.NoPadding;
    AesCipher target = cipher;
    byte[] keyBytes = keyAlias;
    BlockMode mode = modeAlias;
    Padding padding = noPadding;
    // These are the checks from AesCipher.init without the IV. Mode and padding are constants
    // here, so in practice only a null or empty key can fail.
    if ((keyBytes == null) || (mode == null) || (padding == null) || (keyBytes.length == 0))
      throw new InvalidParameterException();
    // ECB takes no IV, so only a key spec is built.
    SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
    String transformation = "AES" + "/" + mode.toString() + "/" + padding.toString();
    try
    {
      target.encryptCipher = Cipher.getInstance(transformation, "JsafeJCE");
      // The two-argument Cipher.init declares no InvalidAlgorithmParameterException, which is why
      // that exception has no catch block below.
      target.encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);
      target.decryptCipher = Cipher.getInstance(transformation, "JsafeJCE");
      target.decryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
      // The returned object is the same instance as target, now holding both Ciphers.
      return cipher;
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new EncryptFailException();
    }
    catch (NoSuchPaddingException e)
    {
      throw new EncryptFailException();
    }
    catch (InvalidKeyException e)
    {
      throw new EncryptFailException();
    }
    catch (NoSuchProviderException e)
    {
      throw new EncryptFailException();
    }
  }
}
