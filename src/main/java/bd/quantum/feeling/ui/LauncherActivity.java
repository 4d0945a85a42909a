/*
 * Opens the app on a two-column staggered grid of feelings whose ids come from
 * FeelingsStorageCache. A plain start shows a random set of stored ids, while a search intent
 * shows the ids that match its query. The start-up work of analytics, FMS and a SyncService sync
 * runs only when the creating intent is not a search. When the system hands the activity a new
 * intent, onNewIntent stores it and rebuilds the adapter, so the list is replaced in place.
 */
package bd.quantum.feeling.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import bd.quantum.feeling.R;
import bd.quantum.feeling.adapters.FeelingsAdapter;
import bd.quantum.feeling.app.Analytics;
import bd.quantum.feeling.cache.FeelingsStorageCache;
import bd.quantum.feeling.firebase.FMS;
import bd.quantum.feeling.scripts.SyncService;

/**
 * The app's start: shows random stored feelings, or the results of a search, and opens the
 * all-feelings and favorites screens.
 */
public class LauncherActivity extends AppCompatActivity {

    /**
     * The number of ids a plain start asks the storage for; search results are not capped here.
     */
    private static final int RANDOM_LIST_SIZE = 20;

    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        // A search from another screen opens a new launcher; only a real start counts as one.
        if (!Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            Analytics.init(this);
            Analytics.logEvent(Analytics.EVENT_APP_START, "");
            FMS.fireUpFMS();
            startService(new Intent(this, SyncService.class).setAction(SyncService.ACTION_SYNC));
        }

        recyclerView = findViewById(R.id.launcher_recyclerView_main);
        recyclerView.setLayoutManager(
                new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.addItemDecoration(new FeelingItemDecoration(0));

        findViewById(R.id.launcher_button_all).setOnClickListener(
                v -> startActivity(new Intent(this, ActivityAllFeelings.class)));
        findViewById(R.id.launcher_button_favorite).setOnClickListener(
                v -> startActivity(new Intent(this, ActivityFavorite.class)));

        showFeelings(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent afterwards returns this intent rather than the one that created
        // the activity.
        setIntent(intent);
        showFeelings(intent);
    }

    private void showFeelings(Intent intent) {
        FeelingsStorageCache storage = FeelingsStorageCache.getInstance();
        // A search intent carries its text in SearchManager.QUERY. Any other action, including
        // none, falls back to RANDOM_LIST_SIZE random ids.
        int[] ids = Intent.ACTION_SEARCH.equals(intent.getAction())
                ? storage.getIdListBySearch(intent.getStringExtra(SearchManager.QUERY))
                : storage.getRandomIdList(RANDOM_LIST_SIZE);
        // A new adapter each time, so the grid shows only the latest id list.
        recyclerView.setAdapter(new FeelingsAdapter(this, ids));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_launcher, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Ties the SearchView to the searchable configuration of this component, so a submitted
        // query is sent as an ACTION_SEARCH intent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        return super.onCreateOptionsMenu(menu);
    }
}
