/*
 * Checks DeMediaPlayer when it is initialised with an HttpProxyCacheServer. On its first play a
 * track uses its original URL as the data source, and the seek bar's secondary progress climbs to
 * 100 as the proxy caches the file. Once the track is cached, playing it again uses the proxy URL,
 * and the secondary progress is at 100 straight away.
 */
package bd.org.qm.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import bd.quantum.feeling.AppHost;

import com.galrerio.httpcache.HttpProxyCacheServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class HttpCacheTest {

    private PlayerHost host;
    private HttpProxyCacheServer proxy;
    private ActivityController<AudioPlayerActivity> screen;

    @Before
    public void setUp() throws Exception {
        host = new PlayerHost(180_000);
        proxy = new HttpProxyCacheServer(RuntimeEnvironment.getApplication());
        DeMediaPlayer.init(proxy);
        DeMediaPlayer.getInstance().registerMediaList(host.tracks);
        screen = Robolectric.buildActivity(AudioPlayerActivity.class).setup();
    }

    @After
    public void tearDown() {
        screen.destroy();
        host.close();
    }

    @Test
    public void secondaryProgressFollowsCacheAndCachedTrackPlaysFromFile() {
        SeekBar seekBar = screen.get().findViewById(R.id.seekBar);
        String url = host.tracks.get(2).getUrl();
        // Previous from index 0 wraps to index 2, the track whose url was taken above.
        screen.get().findViewById(R.id.button_previous).performClick();
        host.deliverCommands();
        assertEquals(DataSource.toDataSource(url),
                shadowOf(DeMediaPlayer.getInstance().getMediaPlayer()).getDataSource());
        // Waits on the looper because caching runs in the background and reports through the seek
        // bar.
        AppHost.idleUntil(() -> seekBar.getSecondaryProgress() == 100);
        assertTrue(proxy.isCached(url));

        // Next and then previous return to the cached track. Zeroing the secondary progress in
        // between proves that the value is set again rather than left over.
        host.command(PlayServiceLite.ACTION_PLAY_NEXT);
        seekBar.setSecondaryProgress(0);
        host.command(PlayServiceLite.ACTION_PLAY_PREVIOUS);
        assertEquals(100, seekBar.getSecondaryProgress());
        assertEquals(DataSource.toDataSource(proxy.getProxyUrl(url)),
                shadowOf(DeMediaPlayer.getInstance().getMediaPlayer()).getDataSource());
    }
}
