/*
 * Checked Exception base for this library's error types, with an optional detail message.
 */
package com.rsa.securidlib.keygen.exceptions;

public class SecurIdException extends Exception {
   public SecurIdException(String detailMessage) {
      super(detailMessage);
   }

   public SecurIdException() {
   }
}
