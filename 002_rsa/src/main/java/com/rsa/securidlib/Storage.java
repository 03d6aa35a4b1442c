package com.rsa.securidlib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

//********************************************************************
//*
//*    C L A S S   S T O R A G E
//*
//********************************************************************
public final class Storage
{

   /** Number of token slots in database.
    */
   private int slotCount;

   /** RMS data store.
    */
   private RecordStore recordStore;

   /** Store name.
    */
   private static final String storeName = new String("SecurID Shared Data");

    /** Constructor
    * @param slotCountx
    */
   public Storage(int slotCountx)
   {
      slotCount = slotCountx;
   }    // constructor


   private boolean storeExists()
   {
   	try
   	{
         // A RecordStoreNotFoundException here means the store is absent; every other failure becomes a
         // RuntimeException. An existing store is closed again, because this call only probes for
         // it.
         recordStore = RecordStore.openRecordStore(storeName, false);              // open if exists(no create)
       }
      catch(RecordStoreNotFoundException rsnf)   { return false; }          // rsnf: status = no such record store
      catch(RecordStoreFullException rsf)  { throw new RuntimeException("s.e rsf"); }
      catch(RecordStoreException rs)  { throw new RuntimeException("s.e rse"); }
      catch(IllegalArgumentException iae) { throw new RuntimeException("s.e iae"); }
      closeStore();
      return true;
    }


   private void createStore()
   {
      try
      {
         recordStore = RecordStore.openRecordStore(storeName, true);              // open, auto-create
      }
      catch(RecordStoreFullException rsf)  { throw new RuntimeException("s.cr rsf"); }
      catch(RecordStoreException rs)  { throw new RuntimeException("s.cr "); }
      catch(IllegalArgumentException iae) { throw new RuntimeException("s.cr "); }

      // Records are created in order so that the global record gets id 1 and the tokens get ids
      // 2..slotCount+1. load and save address these fixed ids.
      for (int i = 0; i < slotCount + 1; i ++)                // Create N+1 records: one global record and one per token
      {
         try
         {
            // The empty records give later setRecord calls existing ids to replace.
            recordStore.addRecord(null, 0, 0);              // create an empty record in the store
         }
         catch(RecordStoreNotOpenException rsno2) { throw new RuntimeException("s.cr rsno2"); }
         catch(RecordStoreFullException rsf2)  { throw new RuntimeException("s.cr rsf2"); }
         catch(RecordStoreException rse2)  { throw new RuntimeException("s.cr rse2"); }
         catch(SecurityException sec2) { throw new RuntimeException("s.cr sec2"); }
      }
      closeStore();
   }


   private void closeStore()
   {
      try
      {
         recordStore.closeRecordStore();
      }
      catch(RecordStoreNotOpenException rsno) { throw new RuntimeException("s.cl rsno"); }
      catch(RecordStoreException rs)  { throw new RuntimeException("s.cl rs"); }
   }


   private void openStore()
   {
   	try
   	{
         recordStore = RecordStore.openRecordStore(storeName, true);             // open existing store, auto-create if needed
      }
      catch(RecordStoreNotFoundException       rsnf)  { throw new RuntimeException("s.o rsnf"); }
      catch(RecordStoreFullException rsf)  { throw new RuntimeException("s.o rsf"); }
      catch(RecordStoreException              rse)  { throw new RuntimeException("s.o rse"); }
      catch(IllegalArgumentException  iae)  { throw new RuntimeException("s.o iae"); }
   }


    /**
    * Update single record in open store.
    * @param record_id
    * @param record_data
    */
   private void writeRecord(int record_id, byte[] record_data)
   {
      try
      {
         // This replaces the whole record, and the id must already exist in the store.
         recordStore.setRecord(record_id, record_data, 0, record_data.length);
      }
      catch(RecordStoreNotOpenException     rsno)  { throw new RuntimeException("s.wr rsno"); }
      catch(RecordStoreFullException rsf)   { throw new RuntimeException("s.wr rsf"); }
      catch(InvalidRecordIDException   ire)   { throw new RuntimeException("s.wr ire"); }
      catch(RecordStoreException               rs)    { throw new RuntimeException("s.wr rs"); }
      catch(SecurityException          se)    { throw new RuntimeException("s.wr se"); }
   }


    /**
    * Read individual record from open data store.
    * @param record_id
    * @return
    */
   private byte[] readRecord(int record_id)
   {
      byte[] sp = null;
      try
      {
         sp = recordStore.getRecord(record_id);
      }
      catch(RecordStoreNotOpenException     rsno) { throw new RuntimeException("s.rr rsno"); }
      catch(InvalidRecordIDException   ire)  { throw new RuntimeException("s.rr ire"); }
      catch(RecordStoreException rs)  { throw new RuntimeException("s.rr rs"); }

      return sp;
   }



   /**
    * Load database from the record store into the given instance.
    * If the store does not exist, it is created and creatingNewDB is set.
    * @return the database object
    */
   public final Database load(Database database)
   {
      ByteArrayInputStream bais;
      DataInputStream dis;

      // Check platform

      String profile = System.getProperty("microedition.profiles");

      @SuppressWarnings("unused")
   	int isMidp1 = profile.indexOf("MIDP-1");        			// return >= 0 if MIDP1

      // A new store holds only empty records, so nothing is read. The database keeps its in-memory
      // values, and creatingNewDB tells the caller this happened.
      if (!storeExists())                                   // if store does not exist
      {
         createStore();                                      // create it
         database.creatingNewDB = true; // tell UI that we created both db and tokens
      }
      else // Read db
      {
         byte[] sp = null;
         openStore();

         // Do Global object
         sp = readRecord(1);                               // load the global record
         bais = new ByteArrayInputStream(sp, 0, sp.length);// prep record for readback
         dis = new DataInputStream(bais);                  // create stream
         // The stream is read field by field, so GlobalRecord's reading must match serialize in
         // save.
         database.global = new GlobalRecord(dis);                  // read record fields from stream
         try
         {
            bais.close();                                     // clean up
            dis.close();
         }
         catch(IOException e) { throw new RuntimeException("s.lo glb io ex"); }
         // Load the token records, if any
         for (int i = 0; i < (slotCount); i++)
         {
            // Token i comes from record i+2, because record 1 holds the global data.
            sp = readRecord(i + 2);                          // read in next token tag (token records start at 2)
            bais = new ByteArrayInputStream(sp, 0, sp.length);
            dis = new DataInputStream(bais);
            // Only token[0..slotCount-1] are filled from the store.
            database.token[i] = new TokenRecord(dis);                     // load new token record
            try
            {
               bais.close();   // clean up
               dis.close();
            }
            catch(IOException e) { throw new RuntimeException("s.lo io ex"); }
         } // end for i...
         database.creatingNewDB = false;
         closeStore();
      } // end else
      return database;
   } // load



   /** Save caller's database to disk
    * @return a value that users of recordStore may check to make sure the save runs.
    * This will be unity.
    */
   public final int save(Database database)
   {
      ByteArrayOutputStream baos;
      DataOutputStream dos;
      byte[] sp;
      // Every record is rewritten in full on each save. A failure partway throws and leaves the
      // earlier records already written.
      openStore();

      // Write Global record
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
      database.global.serialize(dos);
      sp = baos.toByteArray();                          // get data for global object
      writeRecord(1, sp);                               // write out record in slot 1
      try
      {
         dos.close();
         baos.close();
      }
      catch(IOException e)
      {
         throw new RuntimeException("ckp gl io ex 2");
      }

      // Write token records, if any
      for(int i = 0; i < slotCount; i ++)
      {
         baos = new ByteArrayOutputStream();
         dos = new DataOutputStream(baos);
         database.token[i].writeTo(dos);
         sp = baos.toByteArray();
         writeRecord(i + 2, sp);
         try
         {
            dos.close();
            baos.close();
         }
         catch(IOException e)
         {
            throw new RuntimeException("ckp re io ex 2");
         }
      }


      // The return is always 1; failures surface as RuntimeException instead.
      closeStore();
      return 1;
   } // save




   /** Method to delete database. Needed when database corruption
    * is discovered by code so that the db can be recreated the
    * next time that the program is run.
    * @return 0 on success or if the store does not exist, 1 on other store errors.
    */
   public static int deleteStore()
   {
      try { RecordStore.deleteRecordStore(storeName); }
      catch(RecordStoreNotFoundException rsnf) { return 0; }
      catch(RecordStoreException rs) { return 1; }
      return 0;  // 0 is success
   } // deleteStore


} // class Storage
