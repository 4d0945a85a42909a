/*
 * Runs SyncService and InterfaceAPI against the AppHost server and checks the feelings table
 * through FeelingsStorageCache and the GET requests the server recorded. The server starts with
 * four feelings. The first sync asks for all of them in one page. Later syncs send update_gt,
 * built from the newest publish time already stored, so only newer items are fetched: new nodes
 * are added and known nodes are updated in place.
 */
package bd.quantum.feeling.scripts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import bd.quantum.feeling.AppHost;
import bd.quantum.feeling.cache.FeelingsStorageCache;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private AppHost host;
    private FeelingsStorageCache storage;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        storage = FeelingsStorageCache.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Starts the service with ACTION_SYNC as the app does, then has AppHost run it, because
     * Robolectric only records services that are started.
     */
    private void sync() {
        RuntimeEnvironment.getApplication().startService(
                new Intent(RuntimeEnvironment.getApplication(), SyncService.class)
                        .setAction(SyncService.ACTION_SYNC));
        host.runStartedServices();
    }

    @Test
    public void firstSyncFillsTableLaterSyncsAddNewRowsAndUpdateKnownOnes() throws Exception {
        sync();
        // First sync: the table is empty, so the request asks for one page of up to 10000 Bengali
        // feelings.
        assertEquals(List.of("GET /api?page_size=10000&language=bn"), host.server.requests());
        assertEquals(4, storage.getRowCount());
        assertEquals("Karim Sheikh", storage.getFeelingsByNode("104").getName());

        host.server.publish(feeling("105", "New one", "2021-01-01 09:00:00"));
        host.server.publish(feeling("101", "Changed title", "2021-02-01 09:00:00"));
        sync();
        // update_gt is the newest stored publish time as epoch seconds in the default zone; both
        // published items are newer, so both come back.
        long newest = LocalDateTime.of(2020, 9, 1, 17, 45).atZone(ZoneId.systemDefault()).toEpochSecond();
        assertEquals("GET /api?update_gt=" + newest + "&language=bn", host.server.requests().get(1));
        // Node 105 is new, so the row count grows from 4 to 5. Node 101 is known, so its title
        // changes while its stored name stays, because the published item has no name field.
        assertEquals(5, storage.getRowCount());
        assertEquals("New one", storage.getFeelingsByNode("105").getTitle());
        assertEquals("Changed title", storage.getFeelingsByNode("101").getTitle());
        assertEquals("রহিম উদ্দিন", storage.getFeelingsByNode("101").getName());
    }

    @Test
    public void emptyOrFailedAnswerReturnsFalseAndChangesNothing() {
        // A new InterfaceAPI on the same storage; the first call succeeds against the normal
        // endpoint.
        InterfaceAPI api = new InterfaceAPI(storage);
        assertTrue(api.syncDatabase());
        // URL_STR is static, so this changes the endpoint for every InterfaceAPI. An empty answer
        // makes syncDatabase return false, and so does an unreachable server after the reset
        // below.
        InterfaceAPI.URL_STR = host.server.url("/files/empty.json");
        assertFalse(api.syncDatabase());
        host.server.stop();
        InterfaceAPI.URL_STR = host.server.url("/api");
        assertFalse(api.syncDatabase());
        assertEquals(4, storage.getRowCount());
    }

    /**
     * Builds a published item without name or occupation fields and with an empty image array.
     */
    private static JSONObject feeling(String node, String title, String date) throws Exception {
        return new JSONObject().put("nod_node_id", node).put("language", "bn")
                .put("nod_title", title).put("nod_published_date", date)
                .put("nod_image", new JSONArray());
    }
}
