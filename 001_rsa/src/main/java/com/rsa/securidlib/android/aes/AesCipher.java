/*
 * Wraps a pair of JCE AES Ciphers behind the BlockCipher interface. init builds an encrypt Cipher
 * and a decrypt Cipher from the same key, IV, mode and padding, and encrypt and decrypt each run
 * one doFinal on their own Cipher. Both methods read fields that init (or
 * AesCipherFactory.newKeyedCipher) sets, so one of those must run first. Every JCE setup failure,
 * in either direction, is reported as EncryptFailException.
 */
package com.rsa.securidlib.android.aes;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.sdtid.BlockCipher;
import com.rsa.securidlib.android.crypto.BlockMode;
import com.rsa.securidlib.android.crypto.Padding;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher
  implements BlockCipher
{
  /**
   * Stays null until init or AesCipherFactory.newKeyedCipher assigns it; the field is
   * package-private so that the factory can set it directly.
   */
  Cipher decryptCipher;
  Cipher encryptCipher;

  public final void init(byte[] key, BlockMode mode, Padding padding, byte[] iv)
    throws InvalidParameterException, EncryptFailException
  {
    // Only empty or null inputs are caught here; a key of the wrong AES length, such as 20 bytes,
    // passes this check and then fails in Cipher.init as InvalidKeyException.
    if ((key == null) || (mode == null) || (padding == null) || (iv == null) || (key.length == 0) || (iv.length == 0))
      throw new InvalidParameterException();
    IvParameterSpec ivSpec = new IvParameterSpec(iv);
    SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
    // The mode and padding toString values are joined in the JCE algorithm/mode/padding form.
    String transformation = "AES" + "/" + mode.toString() + "/" + padding.toString();
    try
    {
      // Both Ciphers come from the named provider rather than the platform default, so an
      // unregistered provider ends as EncryptFailException through NoSuchProviderException.
      this.encryptCipher = Cipher.getInstance(transformation, "JsafeJCE");
      this.encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
      this.decryptCipher = Cipher.getInstance(transformation, "JsafeJCE");
      this.decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
      return;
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
    catch (InvalidAlgorithmParameterException e)
    {
      throw new EncryptFailException();
    }
    catch (NoSuchProviderException e)
    {
      throw new EncryptFailException();
    }
  }

  @Override
  public final byte[] encrypt(byte[] data)
    throws EncryptFailException, InvalidParameterException
  {
    try
    {
      if ((data == null) || (data.length == 0))
        throw new InvalidParameterException();
      if ((data == null) || (data.length == 0))
        throw new InvalidParameterException();
      this.encryptCipher.getOutputSize(data.length);
      // doFinal returns the Cipher to its post-init state, so each call starts again from the
      // original IV. With NoPadding, a block mode such as CBC needs a multiple of 16 bytes, e.g.
      // 32 bytes passes and 30 bytes throws IllegalBlockSizeException.
      return this.encryptCipher.doFinal(data);
    }
    catch (IllegalBlockSizeException e)
    {
      throw new EncryptFailException();
    }
    catch (BadPaddingException e)
    {
      throw new EncryptFailException();
    }
  }

  @Override
  public final byte[] decrypt(byte[] data)
    throws DecryptFailException, InvalidParameterException
  {
    try
    {
      if ((data == null) || (data.length == 0))
        throw new InvalidParameterException();
      this.decryptCipher.getOutputSize(data.length);
      // Block-size and padding errors become DecryptFailException here, unlike init, which reports
      // only EncryptFailException.
      return this.decryptCipher.doFinal(data);
    }
    catch (IllegalBlockSizeException e)
    {
      throw new DecryptFailException();
    }
    catch (BadPaddingException e)
    {
      throw new DecryptFailException();
    }
  }
}
