/*
 * Block modes for AesCipher; CBC and CTR use its fixed IV.
 */
package com.rsa.securidlib.android.crypto;

public enum BlockMode {
  CBC, CTR, ECB
}
