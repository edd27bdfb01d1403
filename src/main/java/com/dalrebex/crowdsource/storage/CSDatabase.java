package com.dalrebex.crowdsource.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalrebex.crowdsource.core.CSEntry;
import com.dalrebex.crowdsource.core.GoFlowPersistency;

import java.util.Vector;

/**
 * A data access object (DAO) interface to persist the crowdsourced data through the Android Sqlite engine.
 * Specifically, queries on databases should be executed in functions of this class.
 * This interface creates table,
 * inserts and deletes entries, runs common queries and closes the database.
 * There is a function that showContent() for debugging.
 * 
 *
 */
public class CSDatabase implements GoFlowPersistency {

  /**
   * Passed to CSSQLite together with NAME_DB as the database version.
   */
  private static final int VERSION_DB = 7;
  private static final String NAME_DB = "csdata.db";
  
  public static final String TABLE_CSDATA = "table_csdata";
  private static final String COL_ID = "ID";
  /**
   * The NUM_COL_* values are column indexes into SELECT * rows. They must follow the column order
   * in createDBQuery: ID, UID, CH, TP, CT.
   */
  private static final int NUM_COL_ID = 0;
  private static final String COL_UID = "UID";
  private static final int NUM_COL_UID = 1;
  private static final String COL_CHANNEL = "CH";
  private static final int NUM_COL_CHANNEL = 2;
  private static final String COL_TOPIC = "TP";
  private static final int NUM_COL_TOPIC = 3;
  private static final String COL_CONTENT = "CT";
  private static final int NUM_COL_CONTENT = 4;
  
  public static final String selectQuery = "SELECT * FROM "+TABLE_CSDATA+" ORDER BY "+COL_ID+" DESC";
  /**
   * selectQueryTS1 + ts + selectQueryTS2 gives e.g. "... WHERE ID < 1500 ORDER BY ID DESC". That
   * is strictly older entries, newest first.
   */
  public static final String selectQueryTS1 = "SELECT * FROM "+TABLE_CSDATA+" WHERE "+COL_ID+" < ";
  public static final String selectQueryTS2 = " ORDER BY "+COL_ID+" DESC";
  public static final String selectQueryID1 = "SELECT * FROM "+TABLE_CSDATA+" WHERE "+COL_UID+" = ";
  /**
   * ID holds the entry timestamp, not a generated key. It has neither a NOT NULL nor a uniqueness
   * constraint.
   */
  public static final String createDBQuery =
    "CREATE TABLE "
    + TABLE_CSDATA + " ("
    + COL_ID+" BIGINT, "
    + COL_UID+" TEXT NOT NULL, "
    + COL_CHANNEL+" TEXT NOT NULL, "
    + COL_TOPIC+" TEXT NOT NULL, "
    + COL_CONTENT+" TEXT NOT NULL"
    + ");";
  

  private SQLiteDatabase bdd;
  private CSSQLite dbHelper;

  // table_csdata has 5 fields: ID, UID, CHANNEL, TOPIC, CONTENT
  /**
   * Constructs the data access object with a database name that is specific 
   * to the data sourced.
   * @param context Sets the context for the database.
   */
  public CSDatabase(Context context)
  {
    //On cree la BDD et sa table
    dbHelper = new CSSQLite(context, NAME_DB, null, VERSION_DB);
  }

  // Open and close database, useful if many queries are executed/
  /**
   * Opens writable database.
   */
  @Override
  public void open(){
    //On ouvre la BDD en ecriture
    bdd = dbHelper.getWritableDatabase();
  }

  /**
   * Closes database.
   */
  @Override
  public void close(){
    //On ferme l'accès à la BDD
    bdd.close();
  }  
  
  public SQLiteDatabase getBDD(){
    return bdd;
  }

  /**
   * Gets the number of all entries in the database. 
   * @return number of entries
   */
  public int count() {
    // Counts rows by running the full select and reading the cursor size.
    Cursor c = bdd.rawQuery(selectQuery,null);
    int nres = c.getCount();
    c.close();
    return nres;
  }
  /**
   * Gets the number of all entries inferior to a specific timestamp.
   * @param ts specific timestamp
   * @return number of entries that are older
   */
  public int countOlder(long ts) {
    // The comparison is strict, so an entry whose ID equals ts is not counted.
    Cursor c = bdd.rawQuery(selectQueryTS1+ts+selectQueryTS2, null);
    int nres = c.getCount();
    c.close();
    return nres;
  }

  /**
   * Inserts entry into database.
   * @param entry entry to be inserted.
   * @return the row ID of the inserted entry, or -1 if an error occurred.
   */
  public long insertEntryLast(CSEntry entry){
    ContentValues values = new ContentValues();
    values.put(COL_UID, entry.getUid());
    values.put(COL_CHANNEL, entry.getChannel());
    values.put(COL_TOPIC, entry.getTopic());
    values.put(COL_CONTENT, entry.getContent());
    // The timestamp becomes the ID column, which orders and filters every select here.
    values.put(COL_ID, entry.getTimestamp());
    return bdd.insert(TABLE_CSDATA, null, values);
  }

  /**
   * Delete an entry from the database. 
   * @param id UID of the entry.
   * @return true if successful, else false. Exceptions are caught.
   */
  public boolean removeEntry(String id)
  {
    //Suppression d'un entry de la BDD grâce à l'UID
    try {
      // UID is bound as an argument. Deleting a UID that matches no row still returns true.
      bdd.delete(TABLE_CSDATA, COL_UID + " = ?", new String[] { String.valueOf(id) });
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * The caller must already have moved the cursor to the wanted row. An empty result gives null.
   */
  private CSEntry cursorToEntry(Cursor c){
    //S'il n'y a pas de element a retourner
    if (c.getCount() == 0)
      return null;


    CSEntry entry = new CSEntry();
    entry.setUid(c.getString(NUM_COL_UID));
    entry.setTopic(c.getString(NUM_COL_TOPIC));
    entry.setChannel(c.getString(NUM_COL_CHANNEL));
    entry.setContent(c.getString(NUM_COL_CONTENT));
    entry.setTimestamp(c.getLong(NUM_COL_ID));

    return entry;
  }

  /**
   * Gets the first element of the database, i.e. the one with the highest ID.
   * @return first entry of the database.
   */
  @Override
  public CSEntry getFirst() {
    Cursor c;
    //On lance la requete de selection et on recupere un curseur
    c = bdd.rawQuery(selectQuery,null);
    //On se place sur l'élément demandé
    c.moveToFirst();

    // Highest ID means the newest timestamp; an empty table gives null.
    CSEntry entry = cursorToEntry(c);

    c.close();
    return entry;
  }
  /**
   * Gets the first element of the database that is older than a specific timestamp.
   * @param ts the given timestamp
   * @return newest element that is older than the given timestamp. null if there is no such entry.
   */
  @Override
  public CSEntry getFirstOlder(long ts) {
    Cursor c;
    // Same strict "ID < ts" filter as countOlder, so the first row is the newest strictly older
    // entry.
    c = bdd.rawQuery(selectQueryTS1+ts+selectQueryTS2, null);
    c.moveToFirst();

    CSEntry e = cursorToEntry(c);

    c.close();
    return e;
  }
  /**
   * Add the input values into database as one entry.
   * @param uid
   * @param channel
   * @param topic
   * @param content
   * @return true if the entry was added to the database successfully, false if there is an error
   */
  @Override
  public boolean addEntry(String uid, String channel, String topic, String content){
    // Add entry into database if possible
    try {
      // No timestamp is set on the entry before insertion. The result is true whenever no
      // exception is thrown; the row ID from insertEntryLast is not checked.
      CSEntry e = new CSEntry();
      e.setUid(uid);
      e.setChannel(channel);
      e.setTopic(topic);
      e.setContent(content);
      insertEntryLast(e);
      return true;
    } catch (Exception e){
      return false;
    }
  }
  @Override
  /**
   * Delete an entry from the database with the input UID.
   * @param uid the UID of entry to delete
   * @return true if the deletion was successful, false if there was an error
   */
  public boolean delEntry(String uid){
    return removeEntry(uid);
  }

  @Override
  public String[] getOlderIDs(long age){
    // Returns all ids of entries that are older(smaller) than the input timestamp
    Vector<String> ret = new Vector<String>();
    // Collects UIDs newest first, all with ID strictly below age. No match gives an empty array.
    Cursor c = bdd.rawQuery(selectQueryTS1+ age+selectQueryTS2, null);
    boolean hasNext = c.moveToFirst();
    while (hasNext){
      ret.add(c.getString(NUM_COL_UID));
      hasNext = c.moveToNext();
    }
    c.close();
    return ret.toArray(new String[0]);
  }
  @Override
  /**
   * Gets and returns the entry with the given uid mentioned.
   * @param uid
   * @return entry of the given uid input
   */
  public CSEntry getEntry(String uid){
    // If several rows share the UID, the cursor's first row is returned.
    Cursor c = bdd.rawQuery(selectQueryID1 + "?", new String[] { String.valueOf(uid) });
    c.moveToFirst();
    CSEntry entry = cursorToEntry(c);
    c.close();
    return entry;      
  }

  /**
   * Show cursor of entries, looping through the rawQuery selectQuery result to print out each entry. For debugging.
   */
  public void showContent(){
    System.out.println();
    System.out.println(">All entries");
    System.out.println();

    Cursor c;
    //On selectionne tout
    c = bdd.rawQuery(selectQuery,null);
    // Debug output only; prints UID, channel, topic and ID for each row, newest first.
    printRecords(c);
    c.close();
  }

  // Print each entry in cursor
  private static void printRecords(Cursor c) {
    //On se place sur le premier element
    if (!c.moveToFirst())
      return;

    //Tant qu'il y a de nouveaux éléments
    do {
      System.out.println(c.getString(NUM_COL_UID)+" : "+c.getString(NUM_COL_CHANNEL)+" "+c.getString(NUM_COL_TOPIC)+" with ID "+c.getLong(NUM_COL_ID));
    } while (c.moveToNext());
  }

}
