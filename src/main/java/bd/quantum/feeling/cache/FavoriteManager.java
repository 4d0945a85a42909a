/*
 * Keeps favourite ids in a one-table SQLite database. setFavorite checks isFavorite first, so an
 * id is stored at most once through it, and each method opens and closes its own database handle.
 */
package bd.quantum.feeling.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavoriteManager extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "_favorite.db";
    private static final String TABLE_NAME = "_favorites";
    private Context context;

    public FavoriteManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only rowId is written by this class; date and tag stay null.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(rowId text, date text, tag text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns the stored ids in the order the query yields them, with no sorting; an empty table
     * gives an empty array.
     */
    public String[] getFavoriteList() {
        SQLiteDatabase db = getReadableDatabase();
        String SQL_QUERY = "SELECT * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(SQL_QUERY, null);

        String[] list = new String[cursor.getCount()];

        if (cursor.moveToFirst()) {
            int index = 0;
            do {
                String id = cursor.getString(cursor.getColumnIndex("rowId"));
                list[index] = id;
                index++;
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return list;
    }

    public void removeFavorite(String rowId) {
        SQLiteDatabase db = getWritableDatabase();
        // The id is bound as a parameter, and every row with that id is removed.
        db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE rowId = ?", new String[]{rowId});
        db.close();
    }

    public void setFavorite(String rowId) {
        // Calling it twice with the same id leaves a single row.
        if (isFavorite(rowId)) return;

        ContentValues cv = new ContentValues();
        cv.put("rowId", rowId);
        SQLiteDatabase db = getWritableDatabase();
        // insertOrThrow raises SQLException if the insert fails, instead of returning -1.
        db.insertOrThrow(TABLE_NAME, null, cv);
        db.close();
    }

    public boolean isFavorite(String rowId) {
        boolean isFavorite = false;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT * FROM " + TABLE_NAME + " WHERE rowId = ?",
                new String[]{rowId});
        // True when at least one row matches.
        isFavorite = cursor.moveToFirst();
        cursor.close();
        db.close();
        return isFavorite;
    }
}
