/*
 * Stores feeling records in a local SQLite table whose columns come from the jsonKeys string
 * array, and reads them back as Feelings objects, id arrays, a row count or the newest publish
 * time. Single-record lookups go through one private query method that turns the first row into a
 * column-name-to-string map, and list lookups turn every row's rowId into an int array. Each
 * public query method opens the database, runs one query and closes it again. init creates the
 * shared instance that getInstance returns, and getInstance returns null before init.
 */
package bd.quantum.feeling.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import bd.quantum.feeling.R;
import bd.quantum.feeling.core.Feelings;
import bd.quantum.feeling.lib.TimeConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FeelingsStorageCache extends SQLiteOpenHelper {

    private static final String TAG = "FeelingsSCache";

    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "_feelings_cache.db";
    private static final String TABLE_NAME = "_main_table";

    public static final String COL_ID = "rowId";

    private static FeelingsStorageCache instance;

    private Context context;

    public static void init(Context context) {
        if (instance == null) {
            instance = new FeelingsStorageCache(context);
        }
    }

    public static FeelingsStorageCache getInstance() {
        return instance;
    }

    /**
     * The context is kept because onCreate needs it to read the column names from resources.
     */
    public FeelingsStorageCache(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getNewestTime() {

        SQLiteDatabase db = getReadableDatabase();
        // date() parses the stored text, so rows sort by calendar day; rows on the same day have
        // no set order.
        String SQL_NEWEST_DATA = "SELECT * FROM " + TABLE_NAME + " ORDER BY date(nod_published_date) DESC LIMIT 1";
        Cursor cursor = db.rawQuery(SQL_NEWEST_DATA, null);

        String newestTime = null;

        // An empty table leaves newestTime null.
        if (cursor.getCount() != 0) {
            cursor.moveToNext();
            String latestDateTime = cursor.getString(cursor.getColumnIndex("nod_published_date"));
            TimeConverter timeConverter = new TimeConverter();
            // TimeConverter turns the text date into Unix time, which is returned as a decimal
            // string.
            long unixTime = timeConverter.convertToUnix(latestDateTime);
            newestTime = String.valueOf(unixTime);
            Log.d(TAG, "latest date " + latestDateTime + ", time = " + unixTime);
        }

        cursor.close();
        db.close();

        return newestTime;
    }

    public Feelings getRandomFeeling() {
        // RANDOM() order picks any one row; an empty table yields a Feelings built from a null
        // map.
        String SQL_RANDOM_DATA = "SELECT * FROM " + TABLE_NAME + " ORDER BY RANDOM() LIMIT 1;";
        return getFeelingsBy(SQL_RANDOM_DATA, null);
    }

    public Feelings getFeelingsBy(int id) {
        String SQL_GET_DATA_WITH_ID = "SELECT * FROM " + TABLE_NAME + " WHERE " + COL_ID + " = ?";
        return getFeelingsBy(SQL_GET_DATA_WITH_ID, new String[]{String.valueOf(id)});
    }

    public Feelings getFeelingsByNode(String nodeId) {
        String SQL_GET_DATA_WITH_NODE_ID = "SELECT * FROM " + TABLE_NAME + " WHERE nod_node_id = ?";
        return getFeelingsBy(SQL_GET_DATA_WITH_NODE_ID, new String[]{nodeId});
    }

    private Feelings getFeelingsBy(String sql, String[] args) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);

        // Holds the first row only, or null when nothing matched; the map is built before the
        // cursor is closed.
        HashMap<String, String> pairs = getHashMapFrom(cursor);
        cursor.close();
        db.close();

        // A Feelings is always returned, even when pairs is null.
        return new Feelings(this, pairs);
    }

    public int[] getIdListBySearch(String key) {

        // Wrapping the key in % makes a substring match, and % or _ inside the key also act as
        // wildcards; for example the key "art" matches the title "Heartbeat".
        String searchKeyWrap = "%" + key + "%";
        String SQL_SEARCH = "SELECT * FROM " + TABLE_NAME +
                " WHERE ((nod_title LIKE ?) OR (nod_name LIKE ?) OR (nod_occupation LIKE ?))";

        Log.d(TAG, SQL_SEARCH);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(SQL_SEARCH,
                new String[]{
                        searchKeyWrap,
                        searchKeyWrap,
                        searchKeyWrap});
        int[] data = getIdListBy(cursor);

        cursor.close();
        db.close();

        return data;
    }

    public int[] getRandomIdList(int randomListSize) {
        // The size is joined into the SQL text; a value larger than the table returns every row in
        // random order.
        String SQL_RANDOM_GET_ID_LIST = "SELECT * FROM " + TABLE_NAME + " ORDER BY RANDOM() LIMIT " + randomListSize;
        return getIdListBy(SQL_RANDOM_GET_ID_LIST, null);
    }

    public int[] getIdList() {
        String SQL_GET_ID_LIST = "SELECT * FROM " + TABLE_NAME;
        return getIdListBy(SQL_GET_ID_LIST, null);
    }

    public int[] getIdListBy(String sql, String[] args) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        int[] data = getIdListBy(cursor);

        Log.d(TAG, "IdList Size : " + data.length);

        cursor.close();
        db.close();

        return data;
    }

    public int getRowCount() {
        SQLiteDatabase db = getReadableDatabase();
        // The alias count lets the value be read by column name below.
        String SQL_GET_ROW_COUNT = "SELECT count(*) AS count FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(SQL_GET_ROW_COUNT, null);
        cursor.moveToFirst();
        int count = 0;
        try {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
        db.close();
        return count;
    }

    private int[] getIdListBy(Cursor cursor) {
        // The array is sized from the row count, so index never passes its end.
        int[] list = new int[cursor.getCount()];

        if (cursor.moveToFirst()) {
            int index = 0;
            do {
                int id = cursor.getInt(cursor.getColumnIndex(COL_ID));
                list[index] = id;
                index++;
            } while (cursor.moveToNext());
        }

        return list;
    }

    /**
     * Copies every column as a string, keyed by the cursor's own column names.
     */
    private HashMap<String, String> getHashMapFrom(Cursor cursor) {
        int columnCount = cursor.getColumnCount();
        List<String> columnNames = new ArrayList<>();
        for (int i = 0; i < columnCount; i++) {
            columnNames.add(cursor.getColumnName(i));
        }

        HashMap<String, String> data = null;

        if (cursor.moveToFirst()) {
            data = new HashMap<>();
            for (String key : columnNames) {
                data.put(key, cursor.getString(cursor.getColumnIndex(key)));
            }
        }

        return data;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String[] jsonKeys = context.getResources().getStringArray(R.array.jsonKeys);

        int i = jsonKeys.length;
        // rowId comes first as the autoincrement key, and each jsonKeys entry becomes a TEXT
        // column.
        String columnList = COL_ID + " integer not null primary key autoincrement, ";
        for (String jsonKey : jsonKeys) {
            columnList += jsonKey + " TEXT";
            // i starts at the key count and drops once per key, so a separator follows every key
            // but the last. For keys a and b, i is 2 at a, so ", " is added, then 1 at b, so none
            // is added, giving "rowId integer not null primary key autoincrement, a TEXT, b TEXT".
            if ((i--) > 1) {
                columnList += ", ";
            }
        }
        db.execSQL("create table if not exists " + TABLE_NAME + " (" + columnList + ")");
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
