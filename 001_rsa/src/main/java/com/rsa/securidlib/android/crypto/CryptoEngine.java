/*
 * Implements the library's crypto engine interface on Android. Construction removes stale provider
 * files, registers the JsafeJCE provider if absent, and sets up an AES cipher and a random source.
 * Encrypt and decrypt pass straight to AesCipher. getDeviceIds and getDeviceNames read maps from
 * the DeviceInfo and derive key bytes from each entry, choosing PBKDF2 or the double-CMAC scheme
 * from a stored preference. wipe overwrites a key buffer with random bytes.
 */
package com.rsa.securidlib.android.crypto;

import android.content.Context;

import com.rsa.cipher.core.CipherException;
import com.rsa.provider.JsafeProvider;
import com.rsa.securidlib.DeviceInfo;
import com.rsa.securidlib.android.database.SettingsStore;
import com.rsa.securidlib.android.device.DeviceIdProvider;
import com.rsa.securidlib.android.device.DeviceIdType;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Vector;

public final class CryptoEngine
    implements com.rsa.securidlib.crypto.provider.CryptoEngine {

  private AesCipher cipher;
  private SecureRandomSource random;
  /**
   * Source of the device ID and device info maps; a DeviceIdProvider instance also supplies the
   * Context for reading settings.
   */
  private DeviceInfo keyMaps;

  public CryptoEngine(final Context context, final DeviceInfo props,
      final BlockMode blockMode, final Padding padding)
          throws InvalidParameterException, SecurIDLibException {
    if (context == null) {
      throw new InvalidParameterException();
    }
    if (props == null) {
      throw new InvalidParameterException();
    }
    NativeLibCleaner.deleteStaleLibraries(context);
    final Provider jsafeProvider = JsafeProvider.create();
    final String JSAFE_JCE = "JsafeJCE";
    // Registers the provider only when none named JsafeJCE is installed, so repeat constructions
    // don't add it twice; AesCipher and the other classes look it up by that name.
    if (Security.getProvider(JSAFE_JCE) == null) {
      try {
        Security.addProvider(jsafeProvider);
      }
      catch (Exception e) {
        throw new SecurIDLibException(
            "Failed to install security proivider " + JSAFE_JCE);
      }
    }
    this.cipher = new AesCipher(blockMode, padding);
    this.random = SecureRandomSource.getInstance();
    this.keyMaps = props;
  }

  @Override
  public final byte[] encrypt(final byte[] data, final byte[] key)
      throws EncryptFailException, InvalidParameterException {
    return this.cipher.encrypt(data, key);
  }

  @Override
  public final byte[] decrypt(final byte[] data, final byte[] key)
      throws DecryptFailException, InvalidParameterException {
    return this.cipher.decrypt(data, key);
  }

  @Override
  public final Vector getDeviceIds()
      throws DeviceIDInaccessibleException {
    if (keyMaps == null) {
      throw new DeviceIDInaccessibleException();
    }
    final HashMap props = keyMaps.getDeviceIdMap();
    final Vector deviceIds = new Vector(props.keySet().size());

    // Walks every DeviceIdType except PHONE in getValues order, looking up map key type - 1, so
    // type 3 reads entry 2; a missing entry adds null so positions stay aligned with the types.
    for (final int type : DeviceIdType.getValues()) {
      if (type != DeviceIdType.PHONE) {
        final String devId = (String) props.get(new Integer(type - 1));
        if (devId == null) {
          deviceIds.add(null);
        }
        else {
          // A derivation is selected for each entry; Pbkdf2KeyDerivation returns null on provider
          // errors, and that null is added as is.
          deviceIds.add(selectKeyDerivation().derive(devId));
        }
      }
    }
    return deviceIds;
  }

  @Override
  public final Vector getDeviceNames()
      throws DeviceIDInaccessibleException {
    if (keyMaps == null) {
      throw new DeviceIDInaccessibleException();
    }
    final HashMap props = keyMaps.getDeviceInfoMap();
    final Vector deviceIds = new Vector(props.keySet().size());

    // Same walk as getDeviceIds, but over the device info map.
    for (final int type : DeviceIdType.getValues()) {
      if (type != DeviceIdType.PHONE) {
        final String devName = (String) props.get(new Integer(type - 1));
        if (devName == null) {
          deviceIds.add(null);
        }
        else {
          deviceIds.add(selectKeyDerivation().derive(devName));
        }
      }
    }
    return deviceIds;
  }

  @Override
  public void wipe(final byte[] key) throws EncryptFailException {
    // Null or empty keys are ignored; otherwise the buffer is overwritten in place with random
    // bytes, and a random source failure becomes EncryptFailException.
    if (null == key || 0 == key.length) {
      return;
    }
    try {
      random.fillRandom(key);
    }
    catch (CipherException e) {
      throw new EncryptFailException();
    }
  }

  private KeyDerivation selectKeyDerivation() {
    KeyDerivation keyDerivation;
    // PBKDF2 is chosen only when keyMaps is a DeviceIdProvider and the preference
    // AppSetting_BIOMETRICKEY_ALG equals PBKDF ignoring case; a missing preference or any other
    // value selects DoubleHashKeyDerivation.
    if (keyMaps instanceof DeviceIdProvider
        && "PBKDF"
            .equalsIgnoreCase(SettingsStore.getInstance(
                ((DeviceIdProvider) keyMaps).context)
                .getPreferences()
                .getString("AppSetting_BIOMETRICKEY_ALG", ""))) {
      keyDerivation = new Pbkdf2KeyDerivation();
    }
    else {
      keyDerivation = new DoubleHashKeyDerivation();
    }
    return keyDerivation;
  }
}
