/*
 * Keeps one GlobalRecord and NUMSLOTS token records in memory and persists them through a Storage
 * object.
 */
package com.rsa.securidlib;

public class Database {

  public Database () {
    System.out.println(">Database constructor");
    global = new GlobalRecord();
    token = new TokenRecord[NUMSLOTS];

    for (int i = 0; i < token.length; i++) {
      token[i] = new TokenRecord();
    }
    creatingNewDB = true;
  }

  /**
   * Loads stored data into the given database. If creatingNewDB is still true after the load, it
   * makes slot 0 an enabled, active 8-digit demo token with time step 60 and PIN length 1, saves,
   * and clears the flag. The demo setup happens only when the load leaves the flag set.
   */
  public final void initialize(Database db)
  {
    db.creatingNewDB = true;
    db = myStorage.load(db);
    if (db.creatingNewDB) {
      db.global.setJadRead(false);
      db.global.setDaylightSaving(false);
      System.out.println("setting up demo token\n");
      db.global.setActiveToken(0);
      db.token[0].setName   ("Demo Token");
      db.token[0].setSerial ("Demo Token");
      db.token[0].setDeviceId("");
      db.token[0].setDigits (8);
      db.token[0].setTimeStep   (60);
      db.token[0].setPinLength  (1);
      db.token[0].enabled = true;
      db.token[0].initializeSeed ("");
      myStorage.save(db);
      db.creatingNewDB = false;
    }

    System.out.println("<Database constructor");
  }


  /**
   * Calls the storage driver's method to save the database.
   */
  public final int save()
  {
    myStorage.save(this);
    return (0);
  }


  public final int deleteStore()
  {
    return (Storage.deleteStore());
  }


  public boolean creatingNewDB;
  public GlobalRecord global;
  public static final int NUMTOKENS = 10;
  // one slot more than the number of tokens
  public static final int NUMSLOTS = NUMTOKENS + 1;
  public TokenRecord[] token;

  public int status;

  private Storage myStorage = new Storage(NUMSLOTS);

  private static final boolean DEBUG = true;
}
