/*
 * Shows the user's favorite feelings in a staggered grid, in the reverse of the order
 * FavoriteManager returns them. refreshFavorite starts Loader both in onCreate and in every
 * onResume, so the list is rebuilt whenever the screen comes back, for example after a favorite is
 * removed on the detail screen. On first launch it runs twice, because onResume follows onCreate.
 * Loader's background step turns favorite node ids into row ids; its UI step puts a new
 * FeelingsAdapter over those ids and then sets the column count.
 */
package bd.quantum.feeling.ui;

import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import bd.quantum.feeling.R;
import bd.quantum.feeling.adapters.FeelingsAdapter;
import bd.quantum.feeling.cache.FavoriteManager;
import bd.quantum.feeling.cache.FeelingsStorageCache;

public class ActivityFavorite extends AppCompatActivity{

    private FeelingsAdapter feelingsAdapter;
    private  RecyclerView recyclerView ;
    private FavoriteManager favoriteManager;
    /**
     * Both arrays are written by Loader.doInBackground, and index i of favRowIdList is the row of
     * favNodeList[i] after the reversal.
     */
    private String []favNodeList;
    private int []favRowIdList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch (Exception e){
            e.printStackTrace();
        }

        recyclerView = findViewById(R.id.activity_favorite_recyclerView_main);
        favoriteManager = new FavoriteManager(ActivityFavorite.this);

        refreshFavorite();

    }

    private void refreshFavorite(){
        new Loader().execute();
    }

    private void refreshColumns(){
        RecyclerView recyclerView = findViewById(R.id.activity_favorite_recyclerView_main);

        int columnCount ;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int colW;

        // One column per 200dp of screen width
        colW = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,200, getResources().getDisplayMetrics());
        // Same rule as the other grid screen: one column per whole 200dp of width. For example,
        // 1440px at density 2.0 gives 1440 / 400 = 3 columns.
        columnCount = width / colW;
        StaggeredGridLayoutManager columnLayoutManager;
        columnLayoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(columnLayoutManager);
        // Needs the adapter that onPostExecute sets just before this call.
        recyclerView.getAdapter().notifyDataSetChanged();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the screen, so favorites changed elsewhere show up here.
        refreshFavorite();
    }

    private class Loader extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            // Used only to map node ids to row ids in the loop below.
            FeelingsStorageCache feelingsStorageCache = new FeelingsStorageCache(ActivityFavorite.this);
            favNodeList = favoriteManager.getFavoriteList();


            //reversing array
            String temp;
            // Swaps mirrored pairs up to the middle. For 5 items, 0↔4 and 1↔3 are swapped and
            // index 2 stays; for 0 or 1 items the loop does not run.
            for(int i = 0; i < favNodeList.length/2 ; i++){
                temp = favNodeList[i];
                favNodeList[i] = favNodeList[favNodeList.length-1-i];
                favNodeList[favNodeList.length-1-i] = temp;
            }
            favRowIdList = new int[favNodeList.length];

            int rowID;
            int i = 0;
            for(String node : favNodeList){
                // The adapter takes int ids, so each node's row id string is parsed.
                // Integer.parseInt throws NumberFormatException on a non-numeric string.
                rowID = Integer.parseInt(feelingsStorageCache.getFeelingsByNode(node).getRowID());
                favRowIdList[i++] = rowID;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A new adapter replaces the previous one on each load, so removed favorites disappear
            // from the list.
            feelingsAdapter = new FeelingsAdapter(ActivityFavorite.this, favRowIdList);
            recyclerView.setAdapter(feelingsAdapter);

            DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
            FeelingItemDecoration decoration = new FeelingItemDecoration(0);
            recyclerView.addItemDecoration(decoration);
            recyclerView.setItemAnimator(itemAnimator);
            refreshColumns();

            setTitle("Favorites");
        }
    }

}
