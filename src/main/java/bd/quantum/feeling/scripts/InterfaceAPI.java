package bd.quantum.feeling.scripts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import bd.quantum.feeling.R;
import bd.quantum.feeling.cache.FeelingsStorageCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pulls feeling records from the remote endpoint into the table owned by the given
 * FeelingsStorageCache: new ones are inserted, stored ones updated.
 */
public class InterfaceAPI {

    private static final String TAG = "InterfaceAPI";
    public static String URL_STR = "https://content.example/api";
    private FeelingsStorageCache dbManager;
    private String online_data;

    public InterfaceAPI(FeelingsStorageCache dbManager){
        this.dbManager = dbManager;
    }

    /**
     * Get data from online database and return a String
     * @return Null : Error || json format data
     */
    private String getOnlineData(String websiteAddress){
        URL url = null;

        try {
            url = new URL(websiteAddress);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        StringBuilder builder = new StringBuilder();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(url.openStream()))) {

            String inputLine;
            // readLine drops line breaks, so the lines are joined with no separator. JSON does not
            // need them, so the result still parses.
            while ((inputLine = in.readLine()) != null) {
                builder.append(inputLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return builder.toString();
    }

    /**
     * Write data on database
     * @return false, with nothing written, when the data can't be read
     */
    private boolean updateDataBase(){
        Context context = dbManager.getContext();
        String jsonKeys[] = context.getResources().getStringArray(R.array.jsonKeys);
        SQLiteDatabase db = dbManager.getWritableDatabase();

        db.beginTransaction();

        boolean written = false;
        try {
            JSONObject allJson_obj = new JSONObject(online_data);
            JSONArray allJson_array = allJson_obj.getJSONArray("results");
            ContentValues values;
            Log.d(TAG, "New Data Count : " + allJson_array.length());
            for (int i = 0; i < allJson_array.length(); i++) {
                JSONObject json_obj = allJson_array.getJSONObject(i);
                printData(json_obj);
                values = new ContentValues();

                // Only keys listed in R.array.jsonKeys that this object actually has are copied,
                // and each value is stored as a string.
                for (String key : jsonKeys){
                    if(json_obj.has(key))
                        values.put(key,json_obj.getString(key));
                }
                // Rows are keyed by nod_node_id. An id already present is updated in place, so
                // repeating a sync never duplicates rows.
                if(!dataExists(db,json_obj.getString("nod_node_id")))
                    db.insertOrThrow(dbManager.getTableName(), null, values);
                else
                    db.update(dbManager.getTableName(), values, "nod_node_id = ?", new String[]{json_obj.getString("nod_node_id")});

            }
            // Only a fully read answer is committed; a parse error rolls back every row.
            db.setTransactionSuccessful();
            written = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.endTransaction();
        return written;
    }

    private boolean dataExists(SQLiteDatabase db, String uniqueID){
        //if -->> node id exists|| return true ||else false
        String Query = "SELECT * FROM " + dbManager.getTableName() + " WHERE nod_node_id = ?";
        Cursor cursor = db.rawQuery(Query, new String[]{uniqueID});
        if(cursor.moveToFirst()){
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Print data on Console
     */
    private void printData(JSONObject json_obj){
        try {
            Log.d(TAG,json_obj.getString("nod_published_date"));
            Log.d(TAG,json_obj.getString("nod_title"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Access database and update if needed
     */
    public boolean syncDatabase(){
        String last_time = dbManager.getNewestTime();
        String updateURL = URL_STR;
        // With no stored newest time, the first sync asks for one large page. Later syncs ask only
        // for items updated after that time.
        if(last_time == null || last_time.equals("")){
            updateURL += "?page_size=10000";
        }
        else{
            updateURL += "?update_gt=" + last_time ;
        }
        // Always appended after one of the "?" parameters above, so the "&" separator is valid.
        updateURL += "&language=bn";
        Log.d(TAG, updateURL);
        online_data = getOnlineData(updateURL);

        Log.d(TAG,"last_time="+last_time);
        // Null means a bad URL or a network failure, and an empty body counts as failure too, as
        // does an answer that updateDataBase can't read.
        if(online_data == null){
            return false;
        }
        else if(online_data.equals(""))
            return false;

        return updateDataBase();
    }
}
