/*
 * Wraps a RecordSource that has already parsed the token file bytes and reads named elements from
 * it. The constructor runs the parse, so every getter depends on it having succeeded. The birth
 * and death getters fall back from Birth or Death to DefBirth or DefDeath and turn the text into
 * epoch milliseconds in GMT.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Vector;

public final class SdtidFileReader {
   /**
    * Starts as "UTF-8", but the constructor replaces it with the reader's toXmlString output.
    */
   String encoding = "UTF-8";
   RecordSource reader = null;

   /**
    * Null bytes or a null reader give InvalidParameterException; any exception from parsing or
    * serializing becomes XmlParseException, and its cause is dropped.
    */
   public SdtidFileReader(byte[] sdtidFileBytes, RecordSource _reader) throws InvalidParameterException, XmlParseException {
      if(sdtidFileBytes != null && _reader != null) {
         try {
            this.reader = _reader;
            this.reader.parse(sdtidFileBytes);
            this.encoding = this.reader.toXmlString();
         } catch (Exception e) {
            throw new XmlParseException();
         }
      } else {
         throw new InvalidParameterException();
      }
   }

   public final long getDeathDate() throws XmlParseException {
      try {
         String date = this.reader.getElementText("Death");
         // Text shorter than ten characters, the length of yyyy/MM/dd, counts as missing; a null
         // fallback makes parse throw NullPointerException, which is reported as
         // XmlParseException.
         if(date == null || date.length() < 10) {
            date = this.reader.getElementText("DefDeath");
         }

         DateFormat format = new SimpleDateFormat("yyyy/MM/dd");
         format.setTimeZone(TimeZone.getTimeZone("GMT-0"));
         return format.parse(date).getTime();
      } catch (ParseException | NullPointerException e) {
         throw new XmlParseException();
      }
   }

   public final String getSerialNumber() {
      return this.reader.getElementText("SN");
   }

   public final String getTokenName() {
      return this.reader.getElementText("Name");
   }

   /**
    * A null name is rejected; an empty name is passed on to findEntries unchanged.
    */
   public final Vector selectNodes(String elementName, String[] requiredAttributes, boolean includeNonSelected) throws InvalidParameterException {
      if(elementName == null) {
         throw new InvalidParameterException();
      } else {
         return this.reader.findEntries(elementName, requiredAttributes, includeNonSelected);
      }
   }

   public final long getBirthDate() throws XmlParseException {
      try {
         String date = this.reader.getElementText("Birth");
         if(date == null || date.length() < 10) {
            date = this.reader.getElementText("DefBirth");
         }

         DateFormat format = new SimpleDateFormat("yyyy/MM/dd");
         format.setTimeZone(TimeZone.getTimeZone("GMT-0"));
         return format.parse(date).getTime();
      } catch (ParseException | NullPointerException e) {
         throw new XmlParseException();
      }
   }
}
