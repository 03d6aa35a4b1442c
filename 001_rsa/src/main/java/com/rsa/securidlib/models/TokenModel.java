/*
 * Pairs token metadata with a SecretSource; only the transaction count and time can be set.
 */
package com.rsa.securidlib.models;

import com.rsa.securidlib.crypto2.SecretSource;

public interface TokenModel {
   ITokenMetadata getMetadata();

   SecretSource getKeyProvider();

   void setLastTxTime(long lastTxTime);

   void setTxCount(int txCount);
}
