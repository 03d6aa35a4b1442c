package com.rsa.securidlib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Global settings record guarded by a non-blocking lock flag. Setters return 6 immediately instead
 * of waiting when the lock is held. status mirrors the last call's result.
 */
public class GlobalRecord {

  public GlobalRecord ()
  {
    // timestamp and counter are not set here, so they keep Java's default of 0.
    header = new char[4];
    version  = 0;
    cursor   = 0;
    lastSlot = 0;
    locked   = false;
    status   = 0;
    enabled  = false;
    active   = true;
    hidden   = false;
  }


  /**
   * Reads fields in exactly the order serialize writes them, so the two must change together.
   * Closes the stream afterwards. Any IOException becomes an unchecked RuntimeException.
   */
  public GlobalRecord (DataInputStream in)
  {
    header = new char[4];
    try {
      for (int i = 0; i < 4; i++) {
        header[i] = in.readChar();
      }
      version  = in.readInt();
      cursor   = in.readInt();
      lastSlot = in.readInt();
      locked   = in.readBoolean();
      timestamp = in.readLong();
      counter   = in.readInt();
      status    = in.readInt();
      enabled   = in.readBoolean();
      active    = in.readBoolean();
      hidden    = in.readBoolean();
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
   * Clears the lock unconditionally, whether or not the caller holds it.
   */
  public final void release()
  {
     locked = false;
  }

  /**
   * Every setter follows the same pattern: take the lock, write, release. When the lock is held it
   * returns 6 and leaves the value unchanged.
   */
  public final int setVersion (int val)
  {
    if (acquire() == 0) {
      version = val;
      status = 0;
      release();
      return 0;
    } else {
      status = 6;
      return 6;
    }
  }

  /**
   * Getters ignore the lock and reset status to 0.
   */
  public final int getVersion ()
  {
    status = 0;
    return version;
  }

  public final int setCursor (int val)
  {
    if (acquire() == 0) {
      cursor = val;
      status = 0;
      release();
      return 0;
    } else {
      status = 6;
      return 6;
    }
  }

  public final int getCursor ()
  {
    status = 0;
    return cursor;
  }

  public final int setLastSlot (int val)
  {
    if (acquire() == 0) {
      lastSlot = val;
      status = 0;
      release();
      return 0;
    } else {
      status = 6;
      return 6;
    }
  }

  public final int getLastSlot ()
  {
    status = 0;
    return lastSlot;
  }

  public final int setEnabled (boolean val)
  {
    if (acquire() == 0) {
      enabled = val;
      status = 0;
      release();
      return 0;
    } else {
      status = 6;
      return 6;
    }
  }

  public final boolean isEnabled ()
  {
    status = 0;
    return enabled;
  }

  public final int setActive (boolean val)
  {
    if (acquire() == 0) {
      active = val;
      status = 0;
      release();
      return 0;
    } else {
      status = 6;
      return 6;
    }
  }

  public final boolean isActive ()
  {
    status = 0;
    return active;
  }

  public final int setHidden (boolean val)
  {
    if (acquire() == 0) {
      hidden = val;
      status = 0;
      release();
      return 0;
    } else {
      status = 6;
      return 6;
    }
  }

  public final boolean isHidden ()
  {
    status = 0;
    return hidden;
  }


  /**
  * Writes the global record to the given stream.
  * @param out the DataOutputStream to write to.
  */
  public final void serialize(DataOutputStream out)
  {
    try {
      for (int i = 0; i < 4; i++) {
        out.writeChar(header[i]);
      }
      out.writeInt(version);
      out.writeInt(cursor);
      out.writeInt(lastSlot);
      out.writeBoolean(locked);
      out.writeLong   (timestamp);
      out.writeInt    (counter);
      out.writeInt    (status);
      out.writeBoolean(enabled);
      out.writeBoolean(active);
      out.writeBoolean(hidden);
    }
    catch(IOException e) {
      throw new RuntimeException("Glob.serialize");
    }
  }


  //
  // Instance Variables
  //
  private char[] header;
  private int  version;
  private int  cursor;
  private int  lastSlot;
  private boolean locked;
  private long timestamp;
  private int  counter;
  private int  status;
  /**
   * Declaration order does not matter here. The stream order is enabled, active, hidden.
   */
  private boolean enabled;
  private boolean hidden;
  private boolean active;
}
