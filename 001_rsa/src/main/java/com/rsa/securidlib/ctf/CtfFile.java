package com.rsa.securidlib.ctf;

import com.rsa.securidlib.DeviceInfo;
import com.rsa.securidlib.android.aes.AesCipher;
import com.rsa.securidlib.android.crypto.BlockMode;
import com.rsa.securidlib.android.crypto.Padding;
import com.rsa.securidlib.android.device.DeviceIdType;
import com.rsa.securidlib.crypto2.ProtectedBytes;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * CtfFile decodes a Base64 CTF file and reads its fields.
 */

public final class CtfFile implements CtfConstants
{
  // Holds the text from a file in CTF format
  private String ctfText;
  
  // Holds the raw (decoded) bytes from a file in CTF format.
  // Fields are located with CtfOffsets.sumOffsetsBefore(Index)
  byte[] rawData;

  // Holds the decrypted payload of a file in CTF format.
  // Fields are located with CtfOffsets.sumTailOffset(Index)
  byte[] payload;
  
  // keySource - protected key material
  private ProtectedBytes keySource;
  
  // deviceInfo
  private DeviceInfo deviceInfo;

  // matchedDeviceId - String containing the device ID
  // that was matched to the CTF binding value
  String matchedDeviceId;

  /**
   * CtfFile constructor
   * 
   * @param text The CTF-formatted text read from the mobile code file
   * @throws InvalidParameterException
   * @throws CtfTypoChecksumException
   * @throws InvalidCtfFormatException
   * @throws UnsupportedEncodingException
   * @throws DecryptFailException
   */
  public CtfFile (String text, final ProtectedBytes keySource, final DeviceInfo deviceInfo)
    throws  InvalidCtfFormatException, InvalidParameterException, CtfTypoChecksumException,
    UnsupportedEncodingException, DecryptFailException
  {
    CtfConfig.getInstance ();
    if (text != null && keySource != null && deviceInfo != null)
    {
      // Reject text too short to hold a CTF file
      if (text.length () < 275) {
        CtfConfig.getInstance ();
        new StringBuilder ("length is too short - ").append (text.length ());
        throw new InvalidCtfFormatException ();
      }
   
      // Save input parameters
      this.ctfText = text;
      this.keySource = keySource;
      this.deviceInfo = deviceInfo;
      matchedDeviceId = "";
      
      // Decode the CTF's base64 encoding, including any URL-encoded characters
      this.ctfText = CtfCodec.urlDecode (this.ctfText);
      this.rawData = CtfCodec.base64Decode (this.ctfText);
      // payload is null at this point. The field getters below require it to be set first.
      payload = null;
      CtfConfig.getInstance ();
      CtfConfig.getInstance ();
    }
    else
    {
      throw new InvalidParameterException ();
    }
  }
  
  /**
   * Derives the unlock key and decrypts the secret stored in the file.
   * 
   * @param clientAppSignature Key material for the derivation; wiped on return
   * @param defaultDeviceSettings Optional data placed first in the derivation input
   * @param deviceBindingSettings Data placed after it
   * @return The decrypted value, which must be wiped when it is no longer needed
   * @throws DecryptFailException
   * @throws InvalidParameterException
   * @throws CtfPasswordIncorrectException
   * @throws InvalidDeviceBindingException
   */
  public final byte[] unlockSecret (byte clientAppSignature[], byte defaultDeviceSettings[], byte deviceBindingSettings[])
    throws DecryptFailException, InvalidParameterException, CtfPasswordIncorrectException, InvalidDeviceBindingException
  {
    byte[] encryptedSecret = null;
    byte[] derivedKey = null;
    byte[] result = null;
    
    try{
      // The encrypted data is a block of 176 bytes starting at field 6
      int cryptoStart = CtfOffsets.sumOffsetsBefore(6);
      encryptedSecret = new byte[176];
      // rawData must hold at least 176 bytes from the start of field 6. Otherwise the copy throws
      // and only the cleanup runs.
      System.arraycopy (rawData, cryptoStart, encryptedSecret, 0, 176);

      // Derive the key which will decrypt the encrypted block
      CtfConfig.getInstance();
      CtfConfig.getInstance();
      // deviceBindingSettings is passed as the salt, so it must be non-null. The derivation input
      // is defaultDeviceSettings, deviceBindingSettings, keyMaterialB, clientAppSignature.
      derivedKey = CtfCodec.decryptBlock(keyMaterialB, clientAppSignature, defaultDeviceSettings, deviceBindingSettings);
      CtfConfig.getInstance();
      CtfConfig.getInstance();
      // AES-256-CBC with PKCS#5 padding, the IV being clientAppSignature
      AesCipher aes = new AesCipher();
      aes.init(derivedKey, BlockMode.CBC, Padding.PKCS5Padding, clientAppSignature);
      result = aes.decrypt(encryptedSecret);
      CtfConfig.getInstance();
      CtfConfig.getInstance();
    }
    catch (EncryptFailException e) {
      throw new DecryptFailException();
    }
    finally {
      try {
        if (encryptedSecret != null) {
          ProtectedBytes.zeroize(encryptedSecret);
        }
        // The caller's clientAppSignature array is wiped in every case, including on failure.
        ProtectedBytes.zeroize(clientAppSignature);
        if (derivedKey != null) {
          ProtectedBytes.zeroize(derivedKey);
        }
      }
      catch (Exception ex) {
        // Consume this exception
      }
    }
    return result;
  }
  /**
   * getVersionFlag reads the version field.
   * @return 1 if the version is 1, else 0.
   */
  public final int getVersionFlag()  {
    int offset = CtfOffsets.sumTailOffset(8);
    byte v = payload[offset];
    // Any version other than 1 collapses to 0.
    return (1 == v) ? 1 : 0;
  }
  /**
   * getTypeFlag reads the type field.
   * @return 4 if the type is 4, else 0.
   */
  public final int getTypeFlag()  {
    int offset = CtfOffsets.sumTailOffset(9);
    byte v = payload[offset];
    return (4 == v) ? v : 0;
  }
  /**
   * getExtraFlag reads the extra field.
   * @return 0 if the field is 0, else 9.
   */
  public final int getExtraFlag()  {
    int offset = CtfOffsets.sumTailOffset(10);
    byte v = payload[offset];
    // Any non-zero value is reported as 9, whatever it was.
    return (0 == v) ? 0 : 9;
  }
  /**
   * getModeFlag reads the mode field.
   * @return the mode if it is 6 or 8, else 0.
   */
  public final int getModeFlag()  {
    int offset = CtfOffsets.sumTailOffset(11);
    byte v = payload[offset];
    return (6 == v || 8 == v) ? v : 0;
  }
  /**
   * Get the number of digits.
   * @return digit count 32/31/33, default is 30.
   */
  public final int getDigitCount()  {
    int offset = CtfOffsets.sumTailOffset(12);
    byte b12 = payload[offset];
    // An unrecognized digit count falls back to 30.
    return (32==b12 || 31==b12 || 33==b12) ? b12 : 30;
  }
  /**
   * getIntervalSeconds.
   * @return time interval 30/60/90, else 0.
   */
  public final int getIntervalSeconds()  {
    int offset = CtfOffsets.sumTailOffset(13);
    byte i = payload[offset];
    return (30==i || 60==i || 90==i) ? i : 0;
  }
  /**
   * getStartTime reads the big-endian start time.
   * @return long representing start time.
   * @throws InvalidCtfFormatException 
   */
  public final long getStartTime() throws InvalidCtfFormatException  {
    int offset = CtfOffsets.sumTailOffset(14);
    byte b[] = new byte[8];
    System.arraycopy(payload, offset, b, 0, 8);
    // The & 0xff stops sign extension: without it, byte 0x80 would fill the upper bits with ones.
    // Example: bytes 00 00 00 00 00 00 01 00 give 256.
    long retval = ((long) (b[0] & 0xff) << 56) |
                  ((long) (b[1] & 0xff) << 48) |
                  ((long) (b[2] & 0xff) << 40) |
                  ((long) (b[3] & 0xff) << 32) |
                  ((long) (b[4] & 0xff) << 24) |
                  ((long) (b[5] & 0xff) << 16) |
                  ((long) (b[6] & 0xff) <<  8) |
                  ((long) (b[7] & 0xff) <<  0);
    return retval;
  }
  /**
   * getExpiration reads the big-endian expiration time.
   * @return long representing the expiration time.
   */
  public final long getExpiration() {
    int offset = CtfOffsets.sumTailOffset(15);
    byte b[] = new byte[8];
    System.arraycopy(payload, offset, b, 0, 8);
    long retval = ((long) (b[0] & 0xff) << 56) |
                  ((long) (b[1] & 0xff) << 48) |
                  ((long) (b[2] & 0xff) << 40) |
                  ((long) (b[3] & 0xff) << 32) |
                  ((long) (b[4] & 0xff) << 24) |
                  ((long) (b[5] & 0xff) << 16) |
                  ((long) (b[6] & 0xff) <<  8) |
                  ((long) (b[7] & 0xff) <<  0);
    return retval;
  }
  /**
   * getSeedValue
   * @return big-endian seed value.
   */
  public final long getSeedValue() {
    int offset = CtfOffsets.sumTailOffset(16);
    byte b[] = new byte[8];
    System.arraycopy(payload, offset, b, 0, 8);
    long retval = ((long) (b[0] & 0xff) << 56) |
                  ((long) (b[1] & 0xff) << 48) |
                  ((long) (b[2] & 0xff) << 40) |
                  ((long) (b[3] & 0xff) << 32) |
                  ((long) (b[4] & 0xff) << 24) |
                  ((long) (b[5] & 0xff) << 16) |
                  ((long) (b[6] & 0xff) <<  8) |
                  ((long) (b[7] & 0xff) <<  0);
    return retval;
  }
  /**
   * getExtraByte returns the second byte of the two-byte field.
   * @return extra byte.
   * @throws InvalidCtfFormatException 
   */
  public final int getExtraByte() throws InvalidCtfFormatException  {
    int offset = CtfOffsets.sumTailOffset(17);
    // The byte is signed, so 0xFF is returned as -1.
    return payload[offset + 1];
  }
  /**
   * getLabel gets the label, up to 96 characters ending at the first '\0'.
   * @return label.
   */
  public final String getLabel()  {
    String retval = "";
    int offset = CtfOffsets.sumTailOffset(18);
    for (int i = 0; i < 96; ++i) {
      byte b = payload[offset + i];
      if (0 == b)
        break;
      // A byte of 0x80 or above is negative and widens to a char in the range U+FF80 to U+FFFF. If
      // there is no '\0', all 96 bytes are returned.
      retval += (char) b;
    }
    return retval;
  }
  
  /**matchesDevice - determine if device has binding ID that matches the one in the file.
  *@param data data authenticated together with each device identifier
  *@return - true if matches.
  * @throws DeviceIDInaccessibleException */
  public final boolean matchesDevice (byte [] data)   throws DeviceIDInaccessibleException
  {
    // Unlike CtfTokenDecoder, there is no unbound shortcut here: a MAC match is always required.
    // The loop stops at the first match.
    boolean result = false;
    
    // Get device identifiers that may match
    final String no_sdid = deviceInfo.getDeviceId ();
    final String no_dmdl = deviceInfo.getDeviceModel();
    String no_tlid = (String)deviceInfo.getDeviceIdMap ().get (new Integer(DeviceIdType.TELEPHONY-1));
    final String [] deviceIdentifiers = { no_sdid, no_dmdl, no_tlid};

    // If device cannot provide device identifiers then throw exception.
    if ((no_sdid == null) && (no_dmdl == null) && (no_tlid == null))
    {
      throw new DeviceIDInaccessibleException ();
    }

    // Check the MAC using each device identifier until we find a match
    for (int i=0; i<deviceIdentifiers.length && !result; i++)
    {
      // If there is a value in this slot ...
      if (deviceIdentifiers [i] != null)
      {
        byte [] id = null;
        try {
          id = CtfCodec.toPaddedBytes(deviceIdentifiers [i]);
          // If the device identifier matches the MAC ...
          if (verifyMac(id, data))
          {
            result = true;
            matchedDeviceId = deviceIdentifiers [i];
            // get out of the for loop here, result is true.
          }
        } finally {
          try {
            if (id != null) {
              // The padded ID is wiped after each attempt, matched or not.
              ProtectedBytes.zeroize(id);
            }
          } catch (Exception ex) {
            // Swallow exception
          }
        }
      }
    }
    
    return result;
  }
  
  private boolean verifyMac(byte[] id, byte[] data) {
    boolean result = false;
    byte mac[] = null;
    byte check[] = null;
    try {
      mac = new byte[32];
      int offset = CtfOffsets.sumOffsetsBefore(3);
      System.arraycopy(rawData, offset, mac, 0, 32);
      // The MAC covers data followed by the 48-byte padded ID. Arrays.equals requires check to be
      // exactly 32 bytes to match.
      check = CtfCodec.encryptWithKey(data, id);
      result = Arrays.equals(mac, check);
    }
    catch (Exception ex) {
      // Return false because of any exception
    }
    finally {
      try{ 
        ProtectedBytes.zeroize(mac);
        if (check != null) {
          ProtectedBytes.zeroize(check);
        }
      } catch (Exception ex) {
        // Swallow exception
      }
    }
    // Any exception, such as null data, yields false rather than propagating.
    return result;
  }
  final byte[] getSecretKey() {
    int offset = CtfOffsets.sumTailOffset(7);
    byte b[] = new byte[16];
    // This returns a new array on each call. Wiping it does not alter payload.
    System.arraycopy(payload, offset, b, 0, 16);
    return b;
  }	
}
