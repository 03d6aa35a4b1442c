/*
 * Turns a Date into packed BCD bytes. toBcd renders the date as a 14-digit timestamp in the given
 * zone, and packDigits stores two decimal digits per byte, so a full timestamp becomes 7 bytes.
 */
package com.rsa.securidlib.crypto;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

final class TimeEncoder {
   /**
    * Maps each digit string to its Byte value and is filled on the first packDigits call.
    */
   private static HashMap digitValues = new HashMap();
   private static String[] digitStrings = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

   public static byte[] toBcd(Date when, TimeZone tz) {
      SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
      df.setTimeZone(tz);
      String time = df.format(when);
      return packDigits(time);
   }

   private static byte[] packDigits(String digits) {
      // The result is discarded; this makes null, empty, non-numeric or over-long input throw
      // NumberFormatException before any packing.
      Long.parseLong(digits);
      if(0 == digitValues.size()) {
         for(int symbols = 0; symbols < digitStrings.length; ++symbols) {
            digitValues.put(digitStrings[symbols], new Byte((byte)symbols));
         }
      }

      Vector digitList = new Vector();
      if(digits != null && digits.length() > 0) {
         int length = digits.length();

         for(int index = 0; index < length; ++index) {
            String digit;
            if(index < length - 1) {
               digit = digits.substring(index, index + 1);
            } else {
               digit = digits.substring(index);
            }

            digitList.add((Byte)digitValues.get(digit));
         }
      }

      int count;
      // An odd count gets a leading zero digit so the last byte is full: "12345" becomes
      // 0,1,2,3,4,5 and packs to 0x01, 0x23, 0x45.
      if((count = digitList.size()) % 2 > 0) {
         digitList.insertElementAt(digitValues.get("0"), 0);
         count = digitList.size();
      }

      int byteCount = count / 2;
      byte[] packed = new byte[byteCount];

      for(int i = 0; i < byteCount; ++i) {
         packed[i] = (byte)(((Byte)digitList.elementAt(i * 2)).byteValue() * 16 + ((Byte)digitList.elementAt(i * 2 + 1)).byteValue());
      }

      return packed;
   }
}
