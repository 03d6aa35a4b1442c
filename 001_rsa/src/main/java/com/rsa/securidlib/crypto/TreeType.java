package com.rsa.securidlib.crypto;

/**
 * The shape of a key derivation tree: TYPE_2 (SINGLE) derives the date key with one AES step,
 * TYPE_5 (CHAIN) with four, one for each of the year, month, day and hour.
 */
final class TreeType {
   public static final TreeType TYPE_2 = new TreeType("SINGLE");
   public static final TreeType TYPE_5 = new TreeType("CHAIN");
   public static final TreeType SINGLE = TYPE_2;
   public static final TreeType CHAIN = TYPE_5;
   /** The date key is chained through each level of the date, as TokenConfig's code keys are. */
   public static final TreeType DEFAULT = CHAIN;
   private final String name;

   private TreeType(String name) {
      this.name = name;
   }

   @Override
   public String toString() {
      return this.name;
   }
}
