/*
 * Checked SecurIdException subclass whose only constructor takes a detail message.
 */
package com.rsa.securidlib.keygen.exceptions;

public final class TreeException extends SecurIdException {
   public TreeException(String detailMessage) {
      super(detailMessage);
   }
}
