/*
 * Checked SecurIdException subclass whose only constructor takes a detail message.
 */
package com.rsa.securidlib.keygen.exceptions;

public final class InvalidInputException extends SecurIdException {
   public InvalidInputException(String detailMessage) {
      super(detailMessage);
   }
}
