/*
 * Builds LauncherActivity with Robolectric and checks what it does on start and on search intents,
 * reading its grid after measuring and laying it out by hand. The first launch comes before any
 * sync, so its grid is empty. Only after AppHost runs the started SyncService does a later launch
 * show the four stored feelings.
 */
package bd.quantum.feeling.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bd.quantum.feeling.AppHost;
import bd.quantum.feeling.R;
import bd.quantum.feeling.app.Analytics;
import bd.quantum.feeling.scripts.SyncService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void startLogsStartsSyncAndShowsRandomFeelings() {
        LauncherActivity first = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Creating the launcher writes exactly one row to the UX table, the app-start event.
        assertEquals(List.of(Analytics.EVENT_APP_START), AppHost.query("UX", "SELECT user_activity FROM _main_table"));
        // peekNextStartedService reads the recorded service intent without taking it off
        // Robolectric's queue, unlike getNextStartedService.
        Intent sync = shadowOf(first).peekNextStartedService();
        assertEquals(SyncService.ACTION_SYNC, sync.getAction());
        assertEquals(0, grid(first).getAdapter().getItemCount());

        host.runStartedServices();
        // host.start builds a second launcher, which now finds the synced rows and binds all four.
        LauncherActivity next = host.start();
        assertEquals(4, grid(next).getAdapter().getItemCount());
        assertTrue(titles(next).contains("নদীর ধারে"));
    }

    @Test
    public void searchShowsMatchesOfTitleNameOrOccupation() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        host.runStartedServices();

        // Each search reaches the same activity through newIntent. The matches show that name,
        // occupation and title are all searched and that case is ignored: "doctor" finds the
        // feeling whose occupation is Doctor.
        controller.newIntent(search("Karim"));
        assertEquals(List.of("নদীর ধারে"), titles(controller.get()));
        controller.newIntent(search("doctor"));
        assertEquals(List.of("মায়ের হাসি"), titles(controller.get()));
        controller.newIntent(search("salary"));
        assertEquals(List.of("First salary"), titles(controller.get()));
        controller.newIntent(search("nowhere"));
        // A query with no match leaves an adapter with zero items; the grid does not fall back to
        // other feelings.
        assertEquals(0, grid(controller.get()).getAdapter().getItemCount());
    }

    private static Intent search(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    private static RecyclerView grid(LauncherActivity activity) {
        return activity.findViewById(R.id.launcher_recyclerView_main);
    }

    private static List<String> titles(LauncherActivity activity) {
        RecyclerView grid = grid(activity);
        grid.measure(0, 0);
        // A box 320 by 2000 px is tall enough here for every matching card to be laid out as a
        // child.
        grid.layout(0, 0, 320, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView title = grid.getChildAt(i).findViewById(R.id.layout_feelings_textView_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }
}
