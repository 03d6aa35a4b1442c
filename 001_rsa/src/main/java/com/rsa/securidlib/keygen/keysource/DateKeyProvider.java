/*
 * Single-method contract that yields a byte array for a given Date.
 */
package com.rsa.securidlib.keygen.keysource;

import java.util.Date;

public interface DateKeyProvider {
   byte[] deriveBytes(Date date);
}
