/*
 * Checked SecurIdException subclass, built with or without a detail message.
 */
package com.rsa.securidlib.keygen.exceptions;

public final class DataException extends SecurIdException {
   public DataException() {
   }

   public DataException(String detailMessage) {
      super(detailMessage);
   }
}
