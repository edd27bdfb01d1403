package com.dalrebex.crowdsource.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the local database and creates the table of CSDatabase.
 */
public class CSSQLite extends SQLiteOpenHelper {

  public CSSQLite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(CSDatabase.createDBQuery);
  }

  /**
   * A new version starts from an empty table.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS " + CSDatabase.TABLE_CSDATA + ";");
    onCreate(db);
  }
}
