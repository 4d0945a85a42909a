/*
 * Shows every stored feeling in a staggered grid, with a search box in the action bar. onCreate
 * starts ActivityLoader, whose background step opens FeelingsStorageCache and reads the id list
 * into allFeelingsIdArray. Its onPostExecute step then builds the RecyclerView from that array on
 * the UI thread. initRecyclerView must run only after the loader has filled the array, because it
 * hands the array to the adapter and logs its length. refreshColumns in turn needs the adapter
 * already set, because it calls notifyDataSetChanged on it.
 */
package bd.quantum.feeling.ui;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import bd.quantum.feeling.R;
import bd.quantum.feeling.adapters.FeelingsAdapter;
import bd.quantum.feeling.cache.FeelingsStorageCache;

public class ActivityAllFeelings extends AppCompatActivity {

    /**
     * Filled by ActivityLoader.doInBackground and read by initRecyclerView, so it stays null until
     * the loader finishes.
     */
    int allFeelingsIdArray[];
    RecyclerView recyclerViewMain;
    FeelingsAdapter feelingsAdapter;
    FeelingsStorageCache feelingsStorageCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_feelings);

        try {
            // getSupportActionBar returns null when the theme has no action bar; the catch keeps
            // that case from ending onCreate.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch (Exception e){
            e.printStackTrace();
        }

        new ActivityLoader().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_launcher, menu);

        try {
            SearchManager searchManager =
                    (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            // The search item's action view is tied to this activity's searchable configuration,
            // so submitted queries go through SearchManager.
            SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            if (null != searchView) {
                searchView.setSearchableInfo(searchManager
                        .getSearchableInfo(getComponentName()));
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes this activity, which returns the user to the screen beneath
        // it.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initRecyclerView(){
        recyclerViewMain = findViewById(R.id.activity_all_feelings_recyclerView_main);
        feelingsAdapter = new FeelingsAdapter(ActivityAllFeelings.this, allFeelingsIdArray);
        recyclerViewMain.setAdapter(feelingsAdapter);
        recyclerViewMain.setNestedScrollingEnabled(false);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();

        FeelingItemDecoration decoration = new FeelingItemDecoration(0);
        recyclerViewMain.addItemDecoration(decoration);

        recyclerViewMain.setItemAnimator(itemAnimator);

        // Runs after setAdapter because refreshColumns calls notifyDataSetChanged on getAdapter().
        refreshColumns();

        Log.d("Main", "Data Size : " + allFeelingsIdArray.length);
    }

    private void refreshColumns(){
        RecyclerView recyclerView = findViewById(R.id.activity_all_feelings_recyclerView_main);

        int columnCount ;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int colW;

        // One column per 200dp of screen width
        colW = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,200, getResources().getDisplayMetrics());
        // Integer division truncates. For example, at density 3.0, 200dp is 600px, so a
        // 1080px-wide screen gets 1 column; at density 1.5, 200dp is 300px and the same width gets
        // 3.
        columnCount = width / colW;
        StaggeredGridLayoutManager columnLayoutManager;
        columnLayoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(columnLayoutManager);
        // Rebinds every item so the items are laid out again under the new layout manager.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private class ActivityLoader extends AsyncTask<Void, Void, Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setTitle("Loading");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Opening the database and reading the ids both happen here, off the main thread.
            feelingsStorageCache = new FeelingsStorageCache(ActivityAllFeelings.this);
            allFeelingsIdArray = feelingsStorageCache.getIdList();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Clears the "Loading" title set in onPreExecute once the data is in.
            setTitle("");
            initRecyclerView();
        }
    }
}
