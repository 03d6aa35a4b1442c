/*
 * Read-only view of an imported token: its identity, code length, interval, mode, lifetime dates,
 * algorithm, transaction counters and device binding.
 */
package com.rsa.securidlib.models;

public interface ITokenMetadata {
   String getNickname();

   String getSerialNumber();

   int getLength();

   int getInterval();

   int getMode();

   long getExpirationDate();

   long getBirthDate();

   int getType();

   String getDeviceBindingData();

   boolean isTokenAlive(long time);

   boolean isTokenExpired(long time);

   int getAlgorithm();

   int getMaxTxCount();

   int getTxCount();

   long getLastTxTime();
}
