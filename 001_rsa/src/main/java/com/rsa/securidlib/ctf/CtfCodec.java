package com.rsa.securidlib.ctf;

import com.rsa.crypto.Encryptor;
import com.rsa.jsafe.JSAFE_Recode;
import com.rsa.securidlib.crypto2.ProtectedBytes;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * CtfCodec consolidates encryption/decryption and encoding/decoding methods used by CTF files.
 *
 */
public final class CtfCodec {

  /**
    base64Decode decodes BASE64 string into byte array.
    @param base64
    @return buff - decoded result.
    @exception InvalidCtfFormatException throws
    if not able to decode string.
  */
  public static final byte [] base64Decode (final String base64) throws InvalidCtfFormatException  {
    byte[] buff = null;
    try {
      JSAFE_Recode recode = com.rsa.jsafe.JSAFE_Recode.getInstance("Base64-0", "Java");
      recode.decodeInit();
      // The buffer is sized by getOutputBufferSize and trimmed to the counts from decodeUpdate and
      // decodeFinal, so padding leaves no trailing zero bytes.
      buff = new byte[recode.getOutputBufferSize(base64.length())];
      // The count passed is the character count, which equals the UTF-8 byte count only for ASCII
      // text.
      int len = recode.decodeUpdate(base64.getBytes("UTF-8"), 0, base64.length(), buff, 0);
      buff = java.util.Arrays.copyOf(buff, len + recode.decodeFinal(buff, len));
    }
    catch(Exception exc) {
      // Every failure, including null input, is reported as a format error.
      throw new InvalidCtfFormatException();
    }
    return buff;
  }
  
  /**
   * urlDecode decodes a provisioning code from its URL-encoded and Base64-encoded form.
   * 
   * @param urlBase64 Provisioning code stored in a hybrid URL- and Base64-based format
   * @return The Base64 text
   * @throws InvalidCtfFormatException 
   */
  public static String urlDecode (String urlBase64) throws InvalidCtfFormatException {
    try {
      // URLDecoder turns '+' into a space, and the replace below puts it back. For example, "ab+c"
      // decodes to "ab c" and is restored to "ab+c", while "%2B" decodes straight to '+'.
      urlBase64 = URLDecoder.decode (urlBase64, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new InvalidCtfFormatException ();
    }
    
    // Substitute legit base64 chars for encoded blanks in case there are not any %20's for encoded +'s
    urlBase64 = urlBase64.replace(" ", "+");
    
    CtfConfig.getInstance();
    CtfConfig.getInstance();

    return urlBase64;
  }
  
  /*
  * decryptWithKey decrypts data with key
  * @param aeskey - first 16 bytes are placed in front of the data.
  * @param nonce - optional bytes placed after the data.
  * @param data - data to be decrypted.
  * @return - array of clear bytes. 
  */
  static final byte[] decryptWithKey(final byte[] aeskey, byte nonce[], byte data[])
    throws InvalidParameterException, CtfPasswordIncorrectException {
    if (data == null) {
      throw new InvalidParameterException();
    }
    // aeskey must hold at least 16 bytes, and only those are used. The layout is key, data, nonce.
    // Example: 32 data bytes plus an 8-byte nonce gives 56 bytes.
    int  length = 16 + data.length + ((nonce == null) ? 0 : nonce.length);
    byte buffer[] = new byte[length];
    byte retval[] = null;

    // Put data in correct order
    System.arraycopy(aeskey, 0, buffer, 0, 16);
    System.arraycopy(data, 0, buffer, 16, data.length);
    if (nonce != null) {
      System.arraycopy(nonce, 0, buffer, 16 + data.length, nonce.length);
    }

    Encryptor encryptor = new Encryptor();
    try
    {
      retval = encryptor.process(buffer);
    }
    catch(Exception e)
    {
      // Any failure is reported as an incorrect password
      throw new CtfPasswordIncorrectException();
    }
    finally {
      try {
        // The buffer holds the key, so it is wiped whether processing succeeds or fails.
        ProtectedBytes.zeroize(buffer);
      }
      catch(Exception e) {
        // Swallow exception
      }
    }
    return retval;
  }

  /**
  *encryptWithKey encrypts the two byte arrays joined together
  *@param header - bytes placed first.
  *@param text - bytes placed after the header.
  *@return - array of encrypted bytes.
  */
  static final byte[] encryptWithKey(byte header[], byte text[]) throws InvalidParameterException, EncryptFailException {

    if ((text == null) || (header == null)) {
      throw new InvalidParameterException();
    }
    // The header comes first, then the text. Exceptions from process propagate to the caller after
    // the buffer is wiped.
    byte tempBuffer[] = new byte[text.length + header.length];
    System.arraycopy(header, 0, tempBuffer, 0, header.length);
    System.arraycopy(text, 0, tempBuffer, header.length, text.length);
    
    byte retval[] = null;
    
    Encryptor encryptor = new Encryptor();

    try
    {
      retval = encryptor.process(tempBuffer);
    }
    finally {
      try {
        ProtectedBytes.zeroize(tempBuffer);
      }
      catch(Exception e) {
        // Swallow exception
      }
    }
    return retval;
  }
  
  /**
   * Decrypt a value in a CTF file
   * 
   * @param blob The key material placed after the extra data and salt
   * @param decoderKey The decoder key, placed last
   * @param extra Optional data placed first
   * @param salt The salt bytes
   * @return The decrypted value, which must be wiped when it is no longer needed
   * @throws DecryptFailException 
   */
  static final byte[] decryptBlock (byte[] blob, byte[] decoderKey, byte[] extra, byte[] salt)  throws DecryptFailException {
    byte[] temp = null;
    byte[] result = null;
    
    try {
      CtfConfig.getInstance();
      CtfConfig.getInstance();

      // Assemble extra data, salt bytes, blob, and the decoderKey
      int length = extra != null ? extra.length + salt.length + blob.length + decoderKey.length : salt.length + blob.length + decoderKey.length;
      temp = new byte[length];
      int next = 0;
    
      // Add up front any extra data
      if (extra != null) {
        System.arraycopy(extra, 0, temp, next, extra.length);
        next += extra.length;
      }
    
      // Add up front the salt bytes
      if (salt != null) {
        System.arraycopy(salt, 0, temp, next, salt.length);
        next += salt.length;
      }
    
      // Add the blob and the decoderKey
      CtfConfig.getInstance();
      CtfConfig.getInstance();
      System.arraycopy(blob, 0, temp, next, blob.length);
      System.arraycopy(decoderKey, 0, temp, next + blob.length, decoderKey.length);
      CtfConfig.getInstance();
      CtfConfig.getInstance();
      
      // decoderKey serves both as the derivation key and as the last part of its input, which is
      // ordered extra, salt, blob, decoderKey.
      result = new Pbkdf2KeyDeriver().deriveKey(decoderKey, temp);
    } catch (Exception ex) {
      throw new DecryptFailException();
    } finally {
      try {
        if (temp != null) {
          ProtectedBytes.zeroize(temp);
        }
      } catch (Exception ex) {
        // Swallow exception
      }
    }
    
    return result;
  }
  public static byte[] toPaddedBytes(String inputString) {
    // The output is always 48 bytes. Null or empty input gives 48 zero bytes. Alphanumerics beyond
    // 48 are dropped. Example: "ab-12" gives 'A','B','1','2' followed by 44 zeros.
    byte[] target = new byte [48];
    
    // Clear target buffer with '0' value bytes
    for (int j = 0; j < target.length; ++j) {
      target[j] = 0;
    }    
    // Store the upper-case letters and digits in the target byte array
    if (inputString != null && inputString.length() != 0) {
      inputString = inputString.toUpperCase();
      for (int i = 0, j = 0; (i < inputString.length()) && (j < target.length); ++i) {
        final char ch = inputString.charAt(i);
        // Test each char individually, copy only alphanumeric. inputString is not necessarily normalized
        if (((ch >= '0') && (ch <= '9')) || ((ch >= 'A') && (ch <= 'Z'))) {
          target[j] = (byte)inputString.charAt(i);
          ++j;
        }
      }
    }
    return target;
  }
}
