/*
 * Checked SecurIdException subclass, with or without a message; TokenKeyDeriver rethrows cipher
 * errors as this type.
 */
package com.rsa.securidlib.keygen.exceptions;

public final class KeyDerivationException extends SecurIdException {
   public KeyDerivationException(String detailMessage) {
      super(detailMessage);
   }

   public KeyDerivationException() {
   }
}
