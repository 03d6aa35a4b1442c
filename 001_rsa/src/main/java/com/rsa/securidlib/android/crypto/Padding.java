/*
 * Padding names AesCipher appends to its AES transformation string.
 */
package com.rsa.securidlib.android.crypto;

public enum Padding {
  NoPadding, PKCS5Padding
}
