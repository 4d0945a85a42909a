/*
 * Stores string key/value pairs in one SQLite table and exposes them through a static singleton. A
 * read of a missing key inserts an empty row and returns null. update calls get first so the
 * UPDATE has a row to change. beginInstance must run before getInstance, getValue or updateValue,
 * or those calls work on a null instance. Each method opens and closes the database itself.
 */
package org.galrerio.commons;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PrefBus extends SQLiteOpenHelper {
  
  private static PrefBus instance;
  
  private static String DB_NAME = "key_value_pair.db";

  private static String COL_KEY = "_key";

  private static String COL_VALUE = "_value";

  private static String TABLE_NAME = "_table";

  public synchronized void update(String key, String value) {
    // Ensures a row for the key exists before updating it
    get(key);
    SQLiteDatabase db = getWritableDatabase();
  
    // Placeholders bind value and key in that order, and every row with a matching key is changed.
    db.execSQL("UPDATE " + TABLE_NAME + " SET " + COL_VALUE + "=? WHERE " + COL_KEY + "=?",
            new String[] { value, key });
    db.close();
  }

  public synchronized String get(String key) {
    String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + COL_KEY + "= ?";
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = db.rawQuery(query, new String[] { key });
    // On a miss the key is inserted with a null value, so the next lookup finds a row.
    if (cursor.getCount() == 0) {
      cursor.close();
      db.close();
      add(key);
      return null;
    }
    
    // Only the first matching row is read.
    cursor.moveToNext();
    // A key that was added but never updated yields null here.
    String value = cursor.getString(cursor.getColumnIndex(COL_VALUE));

    cursor.close();
    db.close();
    return value;
  }

  public synchronized void add(String key) {
    ContentValues values = new ContentValues();
    values.put(COL_KEY, key);
    SQLiteDatabase db = getWritableDatabase();
    // The key column has no uniqueness constraint, so adding an existing key creates a second row.
    // A failed insert throws SQLException.
    db.insertOrThrow(TABLE_NAME, null, values);
    db.close();
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + COL_KEY + " TEXT, " + COL_VALUE + " TEXT)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Any upgrade drops all stored pairs and recreates an empty table.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    onCreate(db);
  }

  public PrefBus(Context context) {
    // The helper keeps the application context rather than the one passed in. The schema version
    // is fixed at 1.
    super(context.getApplicationContext(), DB_NAME, null, 1);
  }
  
  public static void beginInstance(Context context){
    // Only the first call builds the instance, and later contexts are ignored.
    if(instance==null){
      instance = new PrefBus(context);
    }
  }
  
  public static PrefBus getInstance(){
    return instance;
  }
  
  public static String getValue(String key){
    return getInstance().get(key);
  }
  
  public static void updateValue(String key, String value){
    getInstance().update(key, value);
  }
}
