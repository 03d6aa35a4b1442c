/*
 * Four fixed instances, ZERO to THREE, are the only ones because the constructor is private; value
 * holds the index.
 */
package com.rsa.securidlib.crypto;

final class KeyVariant {
   public static final KeyVariant ZERO = new KeyVariant(0);
   public static final KeyVariant ONE = new KeyVariant(1);
   public static final KeyVariant TWO = new KeyVariant(2);
   public static final KeyVariant THREE = new KeyVariant(3);
   int value;

   private KeyVariant(int v) {
      this.value = v;
   }
}
