/*
 * Non-final SecurIdException subclass that is the parent of ConfigException, with an optional
 * detail message.
 */
package com.rsa.securidlib.keygen.exceptions;

public class ValidationException extends SecurIdException {
   public ValidationException() {
   }

   public ValidationException(String detailMessage) {
      super(detailMessage);
   }
}
