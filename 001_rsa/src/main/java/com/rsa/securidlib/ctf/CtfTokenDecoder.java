package com.rsa.securidlib.ctf;

import com.rsa.securidlib.android.device.DeviceIdType;
import com.rsa.securidlib.crypto.AesCipher;
import com.rsa.securidlib.crypto.CmacHasher;
import com.rsa.securidlib.crypto2.BitVector;
import com.rsa.securidlib.crypto2.ProtectedBytes;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.DeviceInfo;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * CtfTokenDecoder decodes a provisioning code and returns
 * token attributes and a decrypted copy of the secret key.
 */
final public class CtfTokenDecoder implements CtfConstants {
  // token = provisioning code text
  private String token;

  // data = byte array containing the decoded token
  byte [] data;

  // bits - BitVector instance containing the decoded token
  BitVector bits;
  
  // keySource - protected bytes mixed into the key derivation
  private ProtectedBytes keySource;
  
  // deviceInfo
  private DeviceInfo deviceInfo;
  
  // matchedDeviceId - String containing the device ID
  // matched to the binding ID
  String matchedDeviceId;
  
  /**CtfTokenDecoder constructor.
   * @param token - Valid provisioning code.
   * @param keySource 
   * @param deviceInfo 
   * @throws InvalidParameterException 
   * @throws CtfTypoChecksumException 
   * @throws InvalidCtfFormatException */
  public CtfTokenDecoder (final String token, final ProtectedBytes keySource, final DeviceInfo deviceInfo)
  throws  InvalidCtfFormatException, InvalidParameterException, CtfTypoChecksumException  
  {
    // All three arguments are required. A null in any of them raises InvalidParameterException
    // before any parsing happens.
    if (token != null && keySource != null && deviceInfo != null)
    {
      // Allow any string that is long enough to become a provisioning code
      if (token.length() < 81) {
        // Normalization only removes characters, so raw text shorter than 81 can never yield the
        // 81 characters checked below. Longer text may still fail once separators are stripped.
        throw new InvalidCtfFormatException();
      }
      
      // Save input parameters
      this.token = token;
      this.keySource = keySource;
      this.deviceInfo = deviceInfo;
      matchedDeviceId = "";
   
      // Normalize the token
      data = toRawBytes(this.token);
  
      // Check basic format - length, checksum
      if (data.length != 81) {
        throw new InvalidCtfFormatException();
      }
      // The checksum runs before the body is decoded, so a mistyped code is reported as
      // CtfTypoChecksumException rather than as a format error.
      if (verifyChecksum(data) == false) {
        throw new CtfTypoChecksumException();
      }
      
      // Get BitVector from octal-encoded body of token
      byte [] oval = new byte[data.length - 18];
      // The body is 63 characters (81 - 18): it skips the first 13 characters and the trailing 5
      // checksum characters. The field readers below use bits up to index 188, which is 63 octal
      // digits at three bits each.
      System.arraycopy (data, 13, oval, 0, data.length - 18);
      bits = CtfUtils.octalToBits (oval);
    }
    else
    {
      throw new InvalidParameterException();
    }
  }
  
  /**
   * Convert a CTF string parameter into an array of bytes.  The CTF string may be in
   * mixed case and may contain characters other than letters and digits.  This
   * method returns an array that contains only alphanumeric characters.
   * 
   * @param s The provisioning code, in CTF format
   * @return A byte array containing the code with all special characters removed
   * @throws InvalidCtfFormatException 
   * @throws InvalidParameterException 
   */
  private static byte[] toRawBytes(String s) throws InvalidCtfFormatException, InvalidParameterException {
    if (s == null) {
      throw new InvalidParameterException();
    }
    
    // CTF is not case-sensitive
    s = s.trim ().toUpperCase();

    // Take out all the junk
    StringBuffer sb = new StringBuffer (s);
    // i advances only past kept characters. deleteCharAt shifts the next character into position
    // i, so no character is skipped.
    for (int i = 0; i < sb.length ();) {
      // upper-case letters allowed
      if (Character.isUpperCase (sb.charAt (i))) {
        i++;
        continue;
      }
      
      // digits are allowed
      if (Character.isDigit (sb.charAt (i))) {
        i++;
        continue;
      }

      // all others are discarded
      sb.deleteCharAt (i);
    }

    byte [] b = new byte [sb.length()];
    
    for (int i = 0; i < sb.length (); ++i) {
      // Each char is narrowed to its low 8 bits. ASCII letters and digits map to their own
      // character codes.
      b[i] = (byte) sb.charAt (i);
    }
    
    return b;
  }
  
  /**Internal method verifyChecksum
  *verifies checksum on token
  *
  *@param data - The token.
  */
  private static boolean verifyChecksum (final byte[] data) throws InvalidCtfFormatException {
    boolean result = true;
    
    // Get tokenChecksum BitVector from the last 5 octal digits of the token 
    byte [] oval = new byte[5];
    // The last 5 characters are the checksum: 5 octal digits, which give the 15 bits compared
    // below.
    System.arraycopy (data, data.length - 5, oval, 0, 5);
    BitVector tokenChecksum = CtfUtils.octalToBits (oval); 

    // Get calculatedChecksum BitVector from CMAC of everything but those last 5 octal digits
    CmacHasher cmac = new CmacHasher();
    
    // The CMAC covers the first 76 normalized characters (81 - 5). The checksum characters are not
    // part of it.
    byte [] sixtyfour = new byte[data.length - 5];
    System.arraycopy (data, 0, sixtyfour, 0, data.length - 5);
    byte [] digest = cmac.cmac (sixtyfour);

    // Only 15 digest bits are used: all 8 bits of digest[0], then bits 7..1 of digest[1].
    // digest[2] is never read.
    BitVector calculatedChecksum = new BitVector (15);

    int bitMask = 128;
    int i = 0;
    // Java bytes are signed, so this maps them to 0..255. Otherwise the >= bitMask test fails for
    // bytes with the high bit set.
    int nextByte = digest [i];
    if (nextByte < 0)
      nextByte += 256;
    
    // Convert each 8-bit word from the digest into bit values;
    // don't convert any more bits than we have room to store 
    for (int bitLoc = 0; bitLoc < 15; bitLoc++) {
      // If the masked bit is set ...
      if (nextByte >= bitMask) {
        // Set the location in the calculatedChecksum BitVector
        calculatedChecksum.bits [bitLoc] = true;
        
        // Mask off the high bit 
        nextByte -= bitMask;
      }
      
      // Shift the bit mask 1 bit to the right
      bitMask /= 2;
      
      // If the mask goes all the way to the right ...
      if (bitMask == 0) {
        // Reset for the next byte
        bitMask = 128;
        ++i;
        nextByte = digest [i];
        if (nextByte < 0)
          nextByte += 256;
      }
    }
    
    // Compare with tokenChecksum BitVector
    BitVector local = calculatedChecksum;
    
    // A single differing bit fails the whole check.
    for (i = 0; i < 15; ++i) {
      if (local.bits [i] != tokenChecksum.bits [i]) {
        result = false;
        break;
      }
    }

    return result;
  }
  
  /**getKeyBlock - return token key value.
  return - byte array containing keyBlock.*/
  private byte[] getKeyBlock ()   {
    // The first 128 bits form one 16-byte AES block, which unlock decrypts.
    return bits.toBytes (0, 128);
  }
  
  /**usesSeed - get flags.
  return - true/false*/
  private boolean usesSeed () {
    // Bit 130 set means the key source bytes are mixed into the key derivation in unlock.
    return bits.bits [130];
  }

  /**usesDeviceId - get flags.
  return - true/false*/
  private boolean usesDeviceId () {
    // Bit 131 set means the code is bound to a device. It controls both matchesDevice and the
    // device ID part of unlock's derivation.
    return bits.bits [131];
  }
  
  /**getSerialNumber - decode the 14-bit day offset field
  *into a date.
  *@return - the date for that day offset*/
  public final long getSerialNumber()  {
    // This reads bits 144..157 as a 14-bit number, most significant bit first. a starts at 2^13.
    // Example: only bits 144 and 157 set gives 8192 + 1 = 8193. The maximum is 16383.
    int offset = 0;
    int a      = 0x2000;
    int bitLoc = 144;
    for (int i = 13; i >= 0; --i) {
      if (bits.bits [bitLoc]) {
        offset += a;
      }
      ++bitLoc;
      a /= 2;
    }
    
    return CtfUtils.dateFromDayOffset (offset);
  }

  /**getCheckBlock - return the AES key check field.*/
  private byte[] getCheckBlock ()   {
    // These 15 bits must equal the checksum of the decrypted key in unlock. A mismatch means a
    // wrong key source or device ID.
    return bits.toBytes (159, 15);
  }
  
  /**matchesDevice - determine if token is bound to
  *one of the device identifiers of this device.
  @throws DeviceIDInaccessibleException */
  public final boolean matchesDevice ()   throws DeviceIDInaccessibleException
  {
    // An unbound code always matches and leaves matchedDeviceId as "".
    boolean result = false;
    
    // If we're not device-bound ...
    if (usesDeviceId () == false) {
      // Always give it a pass
      result = true;
    }
    // Else this token *is* device-bound; see if we have the device ID
    else
    {
      // Get device identifiers that may match
      final String no_sdid = deviceInfo.getDeviceId ();
      final String no_dmdl = deviceInfo.getDeviceModel();
      // The telephony ID is looked up under the key TELEPHONY-1. It may be absent.
      String no_tlid = (String)deviceInfo.getDeviceIdMap ().get (new Integer(DeviceIdType.TELEPHONY-1));
      final String [] deviceIdentifiers = { no_sdid, no_dmdl, no_tlid};
      
      // If device cannot provide device identifiers then throw exception.
      if ((no_sdid == null) && (no_dmdl == null) && (no_tlid == null))
      {
        // This throws only when all three identifiers are null. Any single available identifier is
        // enough to attempt a match.
        throw new DeviceIDInaccessibleException ();
      }
      // Check CMAC using each device identifier until we find a match
      for (int i=0; i<deviceIdentifiers.length; i++)
      {
        // If there is a value in this slot ...
        if (deviceIdentifiers [i] != null)
        {
          // If the device identifier matches the CMAC ...
          if (matchesDeviceId (deviceIdentifiers [i]) == true)
          {
            // The first match wins, trying device ID, then model, then telephony ID. Only that
            // identifier is recorded.
            result = true;
            matchedDeviceId = deviceIdentifiers [i];
            break;
          }
        }
      }
    }
    
    return result;
  }
  
  /**matchesDeviceId - determine if token matches CMAC.
  *@return - true if matches. */
  private boolean matchesDeviceId (String deviceId)       
  {
    boolean result = false;
    
    // Get CMAC from the token
    byte [] tcmac = bits.toBytes (174, 15);
    
    // Create a CMAC input buffer; each expected entry is one byte long
    byte[] in = new byte [40];
        
    // The normalized ID must fit in 40 bytes. A longer one makes the copy loop throw
    // ArrayIndexOutOfBoundsException. Shorter IDs are zero-padded to 40 bytes.
    if (deviceId != null) {
      // Remove non-alphanumeric and convert to upper case 
      deviceId = normalize (deviceId);

      // Put '0' bytes in the CMAC input buffer
      for (int j = 0; j < 40; ++j) {
          in [j] = 0;
      }

      // Store the upper-case letters and digits in the CMAC input buffer
      for (int j = 0; j < deviceId.length (); ++j) {
        in [j] = (byte) deviceId.charAt (j);
      }
    
      // Check whether CMAC from device-supplied ID matches CMAC from the token
      if (CtfUtils.sameChecksum (in, tcmac)) {
        result = true;
      }
    }
    
    return result;
  }
    
  /**
   * unlock - derive the key from the key source and device ID,
   * decrypt the key block and return the decrypted key.
   * @return returns decrypted key
   * @throws CtfPasswordIncorrectException */
  public final byte[] unlock()
    throws DeviceIDInaccessibleException, CtfPasswordIncorrectException, InvalidParameterException, EncryptFailException, DecryptFailException
  {
    byte[] result = null;
    
    // Get the device identifiers to try; the telephony ID is optional
    final String no_tlid = (String)deviceInfo.getDeviceIdMap ().get (new Integer(DeviceIdType.TELEPHONY-1));
    final String [] deviceIdentifiers = { deviceInfo.getDeviceId (), deviceInfo.getDeviceModel (), no_tlid };
    
    // The device ID and model are always tried. The telephony slot is tried only when present, so
    // there are 2 or 3 attempts.
    final int triesBeforeFailure = (no_tlid != null) ? 3 : 2;
    
    for (int i = 0; i < triesBeforeFailure; ++i) {
      try {
        // The bytes are fetched again on every attempt because they are zeroized once copied into
        // the input.
        byte[] source = keySource.getBytes ();
        // normalize turns a null identifier into "", so a missing ID adds nothing to the input.
        String deviceId = normalize (deviceIdentifiers [i]);

        // CMAC input: optional key source bytes, optional device ID, then the derivation suffix
        int length = 0;
        if (usesSeed ()) {
          length += source.length;
        }
        if (usesDeviceId ()) {
          length += deviceId.length ();
        }
        // Example: a 16-byte key source with device ID "AB12CD" and both flags set gives 16 + 6 +
        // 6 = 28 bytes. The size assumes the suffix holds the six bytes written below.
        byte[] input = new byte [length + magicBytes.length];
        int next = 0;
        if (usesSeed ()) {
          next = source.length;
          System.arraycopy (source, 0, input, 0, next);
        }
        ProtectedBytes.zeroize (source);
        if (usesDeviceId ()) {
          // After normalize the ID holds only ASCII letters and digits, so its byte count equals
          // its length.
          System.arraycopy (deviceId.getBytes (), 0, input, next, deviceId.length ());
          next += deviceId.length ();
        }
        input [next++] = magicBytes [0];
        input [next++] = magicBytes [1];
        input [next++] = magicBytes [2];
        input [next++] = magicBytes [3];
        input [next++] = magicBytes [4];
        input [next] = magicBytes [5];
        byte[] digest = new CmacHasher ().cmac (input);

        // Decrypt the key block with the derived AES key
        AesCipher aes = new AesCipher ();
        aes.init (digest, 0, false);
        byte[] key = new byte [16];
        byte[] keyBlock = getKeyBlock ();
        aes.processInverse (keyBlock, 0, key, 0);

        // The decrypted key must match the check field
        if (!CtfUtils.sameChecksum (key, getCheckBlock ())) {
          throw new CtfPasswordIncorrectException ();
        }
        result = key;
        break;
      } catch (CtfPasswordIncorrectException ex) {
        // If final attempt ...
        if (i == triesBeforeFailure - 1) {
          // Propagate the exception
          throw ex;
        }
      }
    }
    
    // This is non-null on return: each attempt either breaks with a key or, on the last try,
    // rethrows.
    return result;
  }
  
  /**normalize - take out all special characters.
  *@param str - String, possibly with special characters.
  *@return - same string without any special character.*/
  private static String normalize (final String str) {
    // A null input gives "". Only ASCII A-Z and 0-9 survive, so "ab-12 c" becomes "AB12C".
    String result = "";
    
    // Return an empty string if input is null
    if (str != null) {
      // Convert to upper case
      String uc = str.toUpperCase();
      
      // Add all the acceptable characters back in
      for (int i = 0; i < uc.length ();++i) {
        final char ch = uc.charAt (i);
        // Test each char individually
        if (((ch >= '0') && (ch <= '9')) || ((ch >= 'A') && (ch <= 'Z'))) {
          result += ch;
        }
      }
    }
    
    return result;
  }
}
