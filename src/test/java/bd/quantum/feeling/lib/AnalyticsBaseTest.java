/*
 * Checks that Analytics.init uploads the events in the UX database that have no SERVER_ID yet. It
 * reads both the rows still unsynced and the requests and events the AppHost server recorded. The
 * third init still posts when nothing is pending, which is why the wait helper counts posts rather
 * than events.
 */
package bd.quantum.feeling.lib;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import bd.quantum.feeling.AppHost;
import bd.quantum.feeling.app.Analytics;

import java.util.List;

import org.galrerio.commons.PrefBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsBaseTest {

    /**
     * These are rows the server has not yet accepted; a successful upload gives them a SERVER_ID
     * and so removes them from this query.
     */
    private static final String UNSYNCED = "SELECT user_activity FROM _main_table WHERE SERVER_ID IS NULL";

    private AppHost host;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * The request count is cumulative within one test, so callers pass 1, 2, 3 on their first,
     * second and third init. The wait also needs every row synced.
     */
    private void initAndWaitForPost(int posts) {
        Analytics.init(context);
        AppHost.idleUntil(() -> host.server.requests().size() == posts
                && AppHost.query("UX", UNSYNCED).isEmpty());
    }

    @Test
    public void storedEventsArePostedOnceWithAppNameAndKeptUserId() throws Exception {
        initAndWaitForPost(1);
        // This is the id the first init stored under UUID; the later upload must carry the same
        // value.
        String userId = new PrefBus(context).get("UUID");

        Analytics.logEvent(Analytics.EVENT_CLICK, "101");
        assertEquals(List.of(Analytics.EVENT_CLICK), AppHost.query("UX", UNSYNCED));
        initAndWaitForPost(2);
        List<JSONObject> events = host.server.events();
        assertEquals(1, events.size());
        assertEquals(Analytics.EVENT_CLICK, events.get(0).getString("user_activity"));
        assertEquals("101", events.get(0).getString("visited_node_id"));
        assertEquals("android_feelings", events.get(0).getString("app_name"));
        assertEquals(userId, events.get(0).getString("user_unique_id"));

        // The third run finds nothing unsynced and still posts, but the event count stays at 1, so
        // no event is sent twice.
        initAndWaitForPost(3);
        assertEquals(1, host.server.events().size());
        assertEquals(List.of("POST /analytics", "POST /analytics", "POST /analytics"), host.server.requests());
    }

    @Test
    public void failedUploadLeavesEventsUnsyncedForTheNextRun() {
        initAndWaitForPost(1);
        host.server.stop();
        Analytics.logEvent(Analytics.EVENT_CLICK, "101");
        // With the server stopped the upload fails; after a fixed wait the click must still be
        // unsynced, ready for the next init.
        Analytics.init(context);
        AppHost.idleFor(1000);
        assertEquals(List.of(Analytics.EVENT_CLICK), AppHost.query("UX", UNSYNCED));
    }
}
