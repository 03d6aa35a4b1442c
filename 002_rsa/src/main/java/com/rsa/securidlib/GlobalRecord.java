/*
 * Holds app-wide settings: license status, active token index, GMT offset, flags for jad reading,
 * daylight saving and demo display, plus a lock, timestamp, counter and status code. It
 * round-trips through data streams in one fixed field order, 40 bytes in all. Each setter takes
 * the lock, writes its field, releases the lock and returns 0, or returns 6 and leaves the field
 * alone when the lock is already held. Getters reset status to 0.
 */
package com.rsa.securidlib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GlobalRecord {

  public GlobalRecord ()
  {
    // header, timestamp and counter are not set here, so they keep Java's zero defaults: four zero
    // chars and 0.
    header = new char[4];
    licenseStatus = 0;
    activeToken = 0;
    gmtOffset = 0;
    locked   = false;
    status   = 0;
    jadRead = false;
    daylightSaving = true;
    showDemo = false;
  }


  /**
   * Reads fields in exactly the order serialize writes them and then closes the stream. Any
   * IOException, such as a stream shorter than 40 bytes, becomes an unchecked RuntimeException.
   */
  public GlobalRecord (DataInputStream in)
  {
    header = new char[4];
    try {
      for (int i = 0; i < 4; i++) {
        header[i] = in.readChar();
      }
      licenseStatus = in.readInt();
      activeToken = in.readInt();
      gmtOffset = in.readInt();
      // The lock state is restored from storage too, so a record saved while locked makes every
      // setter return 6 until release is called.
      locked   = in.readBoolean();
      timestamp = in.readLong();
      counter   = in.readInt();
      status    = in.readInt();
      jadRead = in.readBoolean();
      daylightSaving = in.readBoolean();
      showDemo = in.readBoolean();
      in.close();
    }
    catch (IOException e) {
      throw new RuntimeException("GlobalRecord()");
    }
  }

  /**
   * Takes the lock if it is free; returns 0 on success, 6 if it is already held.
   */
  private int acquire()
  {
     int retval;
    if (locked == false) {
      locked = true;
      status = 0;
      retval = 0;
    } else {
      status = 6;
      retval = 6;
    }
    return retval;
  }

  /**
   * Clears the lock unconditionally; each setter calls it itself after writing.
   */
  public final void release()
  {
     locked = false;
  }

  public final int setLicenseStatus (int val)
  {
    if (acquire() == 0) {
      licenseStatus = val;
      status = 0;
      release();
      return 0;
    } else {
      status = 6;
      return 6;
    }
  }

  public final int getLicenseStatus ()
  {
    status = 0;
    return licenseStatus;
  }

  public final int setActiveToken (int val)
  {
    if (acquire() == 0) {
      activeToken = val;
      status = 0;
      release();
      return 0;
    } else {
      status = 6;
      return 6;
    }
  }

  public final int getActiveToken ()
  {
    status = 0;
    return activeToken;
  }

  public final int setGmtOffset (int val)
  {
    if (acquire() == 0) {
      gmtOffset = val;
      status = 0;
      release();
      return 0;
    } else {
      status = 6;
      return 6;
    }
  }

  public final int getGmtOffset ()
  {
    status = 0;
    return gmtOffset;
  }

  public final int setJadRead (boolean val)
  {
    if (acquire() == 0) {
      jadRead = val;
      status = 0;
      release();
      return 0;
    } else {
      status = 6;
      return 6;
    }
  }

  public final boolean isJadRead ()
  {
    status = 0;
    return jadRead;
  }

  public final int setDaylightSaving (boolean val)
  {
    if (acquire() == 0) {
      daylightSaving = val;
      status = 0;
      release();
      return 0;
    } else {
      status = 6;
      return 6;
    }
  }

  public final boolean isDaylightSaving ()
  {
    status = 0;
    return daylightSaving;
  }

  public final int setShowDemo (boolean val)
  {
    if (acquire() == 0) {
      showDemo = val;
      status = 0;
      release();
      return 0;
    } else {
      status = 6;
      return 6;
    }
  }

  public final boolean isShowDemo ()
  {
    status = 0;
    return showDemo;
  }


  /**
  * Writes the global record to the given stream.
  * @param out the DataOutputStream to write to.
  */
  public final void serialize(DataOutputStream out)
  {
    // The write order must match the reading constructor field for field. The total is 8 bytes of
    // header chars, five ints at 4 bytes, one long at 8 bytes and four booleans at 1 byte each,
    // giving 40.
    try {
      for (int i = 0; i < 4; i++) {
        out.writeChar(header[i]);
      }
      out.writeInt(licenseStatus);
      out.writeInt(activeToken);
      out.writeInt(gmtOffset);
      out.writeBoolean(locked);
      out.writeLong   (timestamp);
      out.writeInt    (counter);
      out.writeInt    (status);
      out.writeBoolean(jadRead);
      out.writeBoolean(daylightSaving);
      out.writeBoolean(showDemo);
    }
    catch(IOException e) {
      throw new RuntimeException("Glob.serialize");
    }
  }


  //
  // Instance Variables
  //
  private char[] header;
  private int  licenseStatus;
  private int  activeToken;
  private int  gmtOffset;
  private boolean locked;
  private long timestamp;
  private int  counter;
  private int  status;
  /**
   * Declaration order does not matter here. The stream order is jadRead, daylightSaving, showDemo.
   */
  private boolean jadRead;
  private boolean showDemo;
  private boolean daylightSaving;
}
