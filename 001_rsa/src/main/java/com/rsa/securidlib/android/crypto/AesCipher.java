/*
 * Wraps AES encryption and decryption from the JsafeJCE provider in a chosen block mode and
 * padding. The constructor builds one encrypt and one decrypt Cipher for the transformation. Each
 * encrypt or decrypt call then makes a 128-bit key from the first 16 bytes of the given material,
 * reinitializes both ciphers and runs a single doFinal. Provider and crypto errors come back as
 * the library's own exceptions.
 */
package com.rsa.securidlib.android.crypto;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

  /**
   * Fixed 16-byte IV, one AES block, given to both ciphers in CBC and CTR modes so decryption uses
   * the same IV as encryption.
   */
  private static final byte[] IV = { 40, -9, -98, -88, 127, 90, 87, -79,
      -125, 49, -52, -45, -32, -87, 7, 52 };

  private Cipher encryptCipher;
  private Cipher decryptCipher;
  private String mode;
  private String padding;
  private AlgorithmParameterSpec ivSpec;
  private boolean usesIv;

  public AesCipher(final BlockMode mode,
      final Padding padding) throws InvalidParameterException {
    if (mode == null || padding == null) {
      throw new InvalidParameterException();
    }
    this.mode = mode.toString();
    this.padding = padding.toString();
    // Only CBC and CTR take an IV; for ECB usesIv stays false and initCiphers calls init without
    // parameters.
    if ((this.mode == BlockMode.CBC.toString() || this.mode == BlockMode.CTR
        .toString())) {
      this.ivSpec = new IvParameterSpec(IV);
      this.usesIv = true;
    }
    // Builds the transformation, e.g. CBC with PKCS5Padding gives "AES/CBC/PKCS5Padding".
    final String cipherSpec = "AES/" + this.mode + "/" + this.padding;
    try {
      this.encryptCipher =
          Cipher.getInstance(cipherSpec, "JsafeJCE");
      this.decryptCipher =
          Cipher.getInstance(cipherSpec, "JsafeJCE");
    }
    catch (NoSuchPaddingException e) {
      throw new InvalidParameterException();
    }
    catch (NoSuchAlgorithmException e) {
      throw new InvalidParameterException();
    }
    catch (NoSuchProviderException e) {
      throw new InvalidParameterException();
    }
  }

  /**
   * Both ciphers are reinitialized before every operation because encrypt and decrypt each receive
   * their key material per call.
   */
  private void initCiphers(final SecretKeySpec keySpec)
      throws NoSuchAlgorithmException,
      NoSuchPaddingException, InvalidKeyException,
      InvalidAlgorithmParameterException {
    if (this.usesIv) {
      this.encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec,
          this.ivSpec);
      this.decryptCipher.init(Cipher.DECRYPT_MODE, keySpec,
          this.ivSpec);
    }
    else {
      this.encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);
      this.decryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
    }
  }

  public byte[] encrypt(final byte[] rawData,
      final byte[] secretKeyMaterial) throws EncryptFailException,
          InvalidParameterException {
    if (rawData == null || secretKeyMaterial == null
        || secretKeyMaterial.length == 0) {
      throw new InvalidParameterException();
    }
    // Only the first 16 bytes become the AES-128 key and extra bytes are ignored; material shorter
    // than 16 bytes makes arraycopy throw IndexOutOfBoundsException.
    final byte[] keyMaterialSubset = new byte[16];
    System.arraycopy(secretKeyMaterial, 0, keyMaterialSubset, 0,
        keyMaterialSubset.length);
    final SecretKeySpec skeySpec =
        new SecretKeySpec(keyMaterialSubset, "AES");
    try {
      initCiphers(skeySpec);
      // With PKCS5Padding a 20-byte input yields 32 bytes; with NoPadding in CBC or ECB, a length
      // that is not a multiple of 16 fails and surfaces as EncryptFailException.
      return this.encryptCipher.doFinal(rawData);
    }
    catch (GeneralSecurityException gse) {
      throw new EncryptFailException();
    }
  }

  public byte[] decrypt(final byte[] encryptedData,
      final byte[] secretKeyMaterial) throws DecryptFailException,
          InvalidParameterException {
    // Unlike encrypt, this also rejects empty input data.
    if (encryptedData == null || secretKeyMaterial == null
        || encryptedData.length == 0 || secretKeyMaterial.length == 0) {
      throw new InvalidParameterException();
    }

    final byte[] keyMaterialSubset = new byte[16];
    System.arraycopy(secretKeyMaterial, 0, keyMaterialSubset, 0,
        keyMaterialSubset.length);
    final SecretKeySpec skeySpec =
        new SecretKeySpec(keyMaterialSubset, "AES");
    try {
      initCiphers(skeySpec);
      return this.decryptCipher.doFinal(encryptedData);
    }
    catch (GeneralSecurityException gse) {
      throw new DecryptFailException();
    }
  }
}
