/*
 * Records user activity events through Mint and in a local SQLite table, then sends unsent rows to
 * an HTTP endpoint on a background thread. init creates one shared instance and starts the sync,
 * and logEvent stores rows only once that instance exists. Each sync reads up to MAX_SYNC_ROW rows
 * whose server id is null and posts them as a JSON array tagged with the app name and a random id
 * kept in preferences. On any reply it writes that reply into the server id column, so those rows
 * are not selected again.
 */
package bd.quantum.feeling.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.splunk.mint.Mint;

import org.galrerio.commons.PrefBus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsBase extends SQLiteOpenHelper {
    private static String DB_NAME = "UX";
    private static String TABLE_NAME = "_main_table";
    private static String COL_SERVER_ID = "SERVER_ID";
    private static String COL_LOCAL_ID = "LOC_ID";
    private static String COL_DATE_TIME = "activity_time";
    private static String COL_ACTIVITY = "user_activity";
    private static String COL_ACTIVITY_DATA = "visited_node_id";

    public static String QUANTUM_ANALYTICS_URL = "http://stats.app-site.example/mobile-visitor";

    private static String UUID_KEY_NAME = "UUID";
    public static String UPDATE_INFORMER_ERROR_LOADING_INFO = "UIELI_A15";

    private PrefBus quantumPreference;
    private String APP_NAME;

    private static AnalyticsBase instance;

    /**
     * Turning this off makes init, logEvent and logException do nothing at all.
     */
    private static boolean ENABLED = true;

    /**
     * Every call starts a new sync thread even when the instance already exists, so calling init
     * twice runs two syncs. The app_name from the first call is the one kept.
     */
    public static void init(Context context, String app_name, String mint_api_key) {
        if (ENABLED) {
            Mint.initAndStartSession(context, mint_api_key);

            if (instance == null)
                instance = new AnalyticsBase(context, app_name);
            instance.prepare_sync();
        }
    }

    /**
     * Before init the event reaches Mint only and is not stored, since instance is still null.
     */
    public static void logEvent(String activity, String extra) {
        if (ENABLED) {
            Mint.logEvent(activity);
            if (instance != null)
                instance.insert(activity, extra);
        }
    }

    public static void logException(Exception e) {
        if (ENABLED)
            Mint.logException(e);
    }

    /**
     * The database is version 1. A higher version would run onUpgrade, which drops the table along
     * with any rows not yet synced.
     */
    public AnalyticsBase(Context context, String app_name) {
        super(context, DB_NAME, null, 1);
        quantumPreference = new PrefBus(context);
        APP_NAME = app_name;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // LOC_ID is the autoincrement key used to match rows when syncing. SERVER_ID starts as
        // NULL, which is how server_sync finds unsent rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + COL_LOCAL_ID + " integer PRIMARY KEY autoincrement, " + COL_SERVER_ID + " TEXT, " + COL_DATE_TIME + " TEXT, " + COL_ACTIVITY + " TEXT, " + COL_ACTIVITY_DATA + " TEXT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    private void insert(String activity, String extra) {
        Calendar c = Calendar.getInstance();
        // The timestamp uses the device's local time zone and default locale, in the form
        // year-month-day hours:minutes:seconds.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = df.format(c.getTime());

        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_DATE_TIME, date);
        contentValues.put(COL_ACTIVITY, activity);
        contentValues.put(COL_ACTIVITY_DATA, extra);

        try {
            // A failed insert is only printed, so the event is lost locally even though Mint has
            // already logged it.
            getWritableDatabase().insertOrThrow(TABLE_NAME, null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("UX:INS", date + " : " + activity + " : " + extra);
    }

    private void prepare_sync() {
        BackgroundSync backgroundSync = new BackgroundSync();
        Thread thread = new Thread(backgroundSync);
        thread.start();
    }

    /**
     * Runs one UPDATE per row, each keyed by LOC_ID, with no transaction around them. A failure
     * midway leaves earlier rows marked and later ones unsynced.
     */
    private void update_server_id(List<UxData> uxDataList) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        Log.d("UX:USI", "Updating " + uxDataList.size() + " items");
        for (UxData uxData : uxDataList) {
            String query = "UPDATE " + TABLE_NAME + " SET " + COL_SERVER_ID + "=? WHERE " + COL_LOCAL_ID + "=?" + ";";
            writableDatabase.execSQL(query, new Object[]{uxData.SERVER_ID, uxData.LOCAL_ID});
            Log.d("UX:USIU", query);
        }
    }

    private static String randomString(int iterations) {
        Random random = new Random();
        StringBuilder randomStringbuilder = new StringBuilder();
        int i = 0;
        while (i < iterations) {
            // Each pass adds one uppercase letter from A to Z. With 10 iterations and a nanoTime
            // of 5000, the result looks like "5000" followed by ten letters such as "QHZKAMBTRE".
            randomStringbuilder.append((char) (random.nextInt(26) + 'A'));
            i++;
        }
        return String.valueOf(System.nanoTime()) + randomStringbuilder.toString();
    }

    private String request_UID() {
        String UID = randomString(10);
        quantumPreference.update(UUID_KEY_NAME, UID);
        return UID;
    }

    private void server_sync() {
        String UID = quantumPreference.get(UUID_KEY_NAME);
        // A missing or empty stored id is replaced by a new one, which is saved so later syncs
        // send the same id.
        if (UID == null) {
            UID = request_UID();
        } else if (UID.equals("")) {
            UID = request_UID();
        }
        Log.d("UX:UID", "UID = " + UID);

        List<UxData> uxDataList = new ArrayList<>();

        String SELECT_QUERY = "SELECT * FROM " + TABLE_NAME + " WHERE " + COL_SERVER_ID + " IS NULL LIMIT " + MAX_SYNC_ROW;
        Cursor cursor = getReadableDatabase().rawQuery(SELECT_QUERY, null);

        Log.d("UX:SSYNC:DB", SELECT_QUERY + " : " + cursor.getCount());

        JSONArray jsonArray = new JSONArray();
        // The cursor starts before the first row, so each pass first moves forward. The pass that
        // moves past the last row throws CursorIndexOutOfBoundsException on its first read; this
        // is caught, and the loop then ends because isAfterLast is true. An empty result skips the
        // loop, and an empty array is still posted.
        while (!cursor.isAfterLast() && cursor.getCount() > 0) {
            try {
                cursor.moveToNext();
                JSONObject jsonObject = new JSONObject();
                UxData uxData = new UxData();

                jsonObject.put(COL_DATE_TIME, cursor.getString(cursor.getColumnIndex(COL_DATE_TIME)));
                jsonObject.put(JCOL_APP_NAME, APP_NAME);
                jsonObject.put(COL_ACTIVITY, cursor.getString(cursor.getColumnIndex(COL_ACTIVITY)));
                jsonObject.put(COL_ACTIVITY_DATA, cursor.getString(cursor.getColumnIndex(COL_ACTIVITY_DATA)));
                jsonObject.put(JCOL_UID, UID);

                // The row is listed before its activity is checked, so rows with an empty activity
                // are not sent but are still marked synced afterwards.
                uxDataList.add(uxData);

                uxData.LOCAL_ID = cursor.getString(cursor.getColumnIndex(COL_LOCAL_ID));

                if (!cursor.getString(cursor.getColumnIndex(COL_ACTIVITY)).equals("")) {
                    jsonArray.put(jsonObject);
                }
            } catch (JSONException e) {
                Log.d("UX_JSON", e.getMessage());
            } catch (CursorIndexOutOfBoundsException c) {
                Log.d("UX_CIOBE", c.getMessage());
            }
        }

        cursor.close();

        Log.d("UX:SSYNC", jsonArray.length() + " items are prepared to be synchronized");
        Log.d("UX:SSYNC:ALL", jsonArray.toString());
        // A failed POST gives null and leaves every row unsynced for the next run.
        String reply = POST(jsonArray.toString());
        if (reply == null) {
            return;
        }
        String received = "MSG : " + reply;
        Log.d("UX:RCV", received);

        // Mark every fetched row as synced, using the server reply as its server id
        for (UxData uxData : uxDataList) {
            uxData.SERVER_ID = received;
        }

        update_server_id(uxDataList);
    }

    /**
     * Sends the body as it is with a form content type and joins the reply lines without line
     * breaks, so lines "ok" and "1" give "ok1". Any exception gives null, including the one
     * getInputStream throws for an error status.
     */
    private String POST(String body) {
        String result = "";
        try {
            URL url = new URL(QUANTUM_ANALYTICS_URL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("charset", "UTF-8");
            // The fixed length counts the bytes the writer sends in the platform charset.
            int length = body.getBytes().length;
            urlConnection.setFixedLengthStreamingMode(length);
            urlConnection.setRequestProperty("Content-length", String.valueOf(length));

            //Post data
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
            outputStreamWriter.write(body);
            outputStreamWriter.close();
            Log.d("UX:SEND", "DONE : " + body.length());
            Log.d("UX:SEND", "ALL : " + body);
            Log.d("UX:SEND", "ORIGINAL : " + body);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            String inputLine;
            while ((inputLine = bufferedReader.readLine()) != null) result += inputLine;

            bufferedReader.close();

            Log.d("UX:RCV", "READ : " + result.length());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Catches everything, so a failed sync only prints and reports to Mint instead of ending the
     * thread with an uncaught exception.
     */
    private class BackgroundSync implements Runnable {
        @Override
        public void run() {
            try {
                server_sync();
            } catch (Exception e) {
                e.printStackTrace();
                Mint.logException(e);
            }
        }
    }

    /**
     * Caps one sync at 50 rows; rows beyond that stay unsynced until the next init starts another
     * sync.
     */
    private static final int MAX_SYNC_ROW = 50;
    private static final String JCOL_APP_NAME = "app_name";
    private static final String JCOL_UID = "user_unique_id";

    private class UxData {
        String DATE;
        String ACTIVITY;
        String LOCAL_ID;
        String SERVER_ID;
    }
}
