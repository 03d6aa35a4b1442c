/*
 * Deletes a fixed set of native library, jar, dex and signature files from the app's private files
 * directory. CryptoEngine runs it before registering its provider.
 */
package com.rsa.securidlib.android.crypto;

import android.content.Context;

import java.io.File;

public final class NativeLibCleaner {
  private static final String CLASS_NAME = NativeLibCleaner.class.getName();

  private static final String[] NATIVE_LIBS;

  private static final String[] FIPS_LIBS;

  static {
    NATIVE_LIBS =
        new String[] { "libccme_asym.so", "libccme_aux_entropy.so", "libccme_base.so",
            "libccme_base_non_fips.so", "libccme_ecc.so", "libccme_ecc_accel_fips.so",
            "libccme_ecc_accel_non_fips.so", "libccme_ecc_non_fips.so", "libccme_ecdrbg.so",
            "libccme_error_info.so", "libcryptocme.so", "libncm.so", "libncm_fips140.so" };
    FIPS_LIBS =
        new String[] { "libccme_asym.so", "libccme_base.so", "libcryptocme.so",
            "libncm_fips140.so", "jcmandroidfips.jar", "jcmandroidfips.dex" };
  }

  private NativeLibCleaner() {}

  public static void deleteStaleLibraries(final Context context) {
    // Only the FIPS_LIBS entries plus libcryptocme.sig are removed; a file that isn't present is
    // skipped.
    for (final String lib : FIPS_LIBS) {
      deleteFile(context, lib);
    }
    deleteFile(context, "libcryptocme.sig");
  }

  /**
   * Returns whether the file existed, not whether File.delete succeeded, and the caller here
   * ignores the result.
   */
  private static boolean deleteFile(final Context context, final String path) {
    final File file =
        new File(context.getFilesDir().getAbsolutePath(), path);
    if (file.exists()) {
      file.delete();
      return true;
    }
    return false;
  }
}
