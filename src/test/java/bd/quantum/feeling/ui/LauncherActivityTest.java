package bd.quantum.feeling.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import bd.quantum.feeling.AppHost;
import bd.quantum.feeling.R;
import bd.quantum.feeling.scripts.SyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
    public void startLogsStartsSyncAndBindsGrid() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        Intent sync = shadowOf(activity).getNextStartedService();
        assertEquals(SyncService.ACTION_SYNC, sync.getAction());
        RecyclerView grid = activity.findViewById(R.id.launcher_recyclerView_main);
        assertEquals(0, grid.getAdapter().getItemCount());
    }
}
