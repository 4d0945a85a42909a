/*
 * Drives the player screen under Robolectric against three 180-second tracks from PlayerHost. Each
 * press clicks a view and then hands the queued service intents to PlayServiceLite, so the
 * assertions see the player after the command has run. setUp registers the track list before
 * building the activity. tearDown destroys the screen before PlayerHost releases the player and
 * stops the server. The tests cover play and pause with the wake lock, wrap-around of previous and
 * next, repeat and shuffle, a track that cannot be opened, progress texts with seeking, and both
 * stop commands.
 */
package bd.org.qm.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import bd.quantum.feeling.AppHost;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {

    private PlayerHost host;
    private ActivityController<AudioPlayerActivity> screen;
    private DeMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        host = new PlayerHost(180_000);
        player = DeMediaPlayer.getInstance();
        player.registerMediaList(host.tracks);
        screen = Robolectric.buildActivity(AudioPlayerActivity.class).setup();
    }

    @After
    public void tearDown() {
        screen.destroy();
        host.close();
    }

    private void press(int id) {
        screen.get().findViewById(id).performClick();
        // A click only queues an intent for PlayServiceLite, so the player has not changed until
        // the intent is delivered here.
        host.deliverCommands();
    }

    private int icon(int id) {
        // Robolectric records the resource each drawable was created from, so the button's current
        // icon is compared by resource id.
        return shadowOf(((ImageButton) screen.get().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    @Test
    public void playPauseNextPreviousWrapAround() {
        press(R.id.button_play);
        assertTrue(player.isPlaying());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Track 1", text(R.id.textView_info));
        assertEquals(R.drawable.ic_baseline_pause_24, icon(R.id.button_play));
        press(R.id.button_play);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_baseline_play_arrow_24, icon(R.id.button_play));
        press(R.id.button_play);
        // After a pause, resuming is expected to take the wake lock again.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // From index 0, previous wraps to the last index, 2, and next from index 2 wraps back to
        // 0.
        press(R.id.button_previous);
        assertEquals(2, player.getCurrentPositionInPlaylist());
        assertEquals("Track 3", text(R.id.textView_info));
        press(R.id.button_next);
        assertEquals(0, player.getCurrentPositionInPlaylist());
        press(R.id.button_next);
        assertEquals(1, player.getCurrentPositionInPlaylist());
        assertTrue(player.isPlaying());
    }

    @Test
    public void repeatModesAndShuffleDecideTheNextTrack() {
        press(R.id.button_play);
        // Successive presses are expected to give ONE, then the repeat-off icon, then ALL.
        press(R.id.button_repeat);
        assertEquals(DeMediaPlayer.RepeatMode.ONE, player.getRepeatMode());
        assertEquals(R.drawable.ic_baseline_repeat_one_24, icon(R.id.button_repeat));
        // Under repeat-one, next keeps index 0, and so does a completed track, whose player stays
        // prepared.
        press(R.id.button_next);
        assertEquals(0, player.getCurrentPositionInPlaylist());
        shadowOf(player.getMediaPlayer()).invokeCompletionListener();
        assertEquals(0, player.getCurrentPositionInPlaylist());
        assertTrue(player.hasMediaPlayerReady());

        press(R.id.button_repeat);
        assertEquals(R.drawable.ic_baseline_repeat_off_24, icon(R.id.button_repeat));
        // With repeat off, the end of track 0 is expected to leave no prepared player and no
        // playback.
        shadowOf(player.getMediaPlayer()).invokeCompletionListener();
        assertFalse(player.hasMediaPlayerReady());
        assertFalse(player.isPlaying());

        press(R.id.button_repeat);
        assertEquals(DeMediaPlayer.RepeatMode.ALL, player.getRepeatMode());
        assertEquals(R.drawable.ic_baseline_shuffle_off_24, icon(R.id.button_shuffle));
        press(R.id.button_shuffle);
        assertTrue(player.isShuffled());
        assertEquals(R.drawable.ic_baseline_shuffle_24, icon(R.id.button_shuffle));
        boolean[] seen = new boolean[3];
        // Forty next presses with shuffle on are expected to reach all three indexes.
        for (int i = 0; i < 40; i++) {
            press(R.id.button_next);
            seen[player.getCurrentPositionInPlaylist()] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }

    @Test
    public void trackThatCannotBeOpenedLeavesNoPlayerBehind() {
        // Makes Robolectric throw IOException when the player sets the URL of index 1 as its data
        // source. Next onto that track must leave no player behind, and a later play must still
        // start playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.tracks.get(1).getUrl()), new IOException("unreadable"));
        press(R.id.button_play);
        press(R.id.button_next);
        assertFalse(player.hasMediaPlayerReady());
        press(R.id.button_play);
        assertTrue(player.isPlaying());
    }

    @Test
    public void progressTextsSeekAndSetPosition() {
        press(R.id.button_play);
        // 65 s of main-looper time makes elapsed read 1:5, with seconds not zero-padded. Remaining
        // is 180 − 65 = 115 s, which shows as -1:55.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        AppHost.idleUntil(() -> text(R.id.text_time_elapsed).equals("1:5"));
        assertEquals("-1:55", text(R.id.text_time_remaining));
        SeekBar seekBar = screen.get().findViewById(R.id.seekBar);
        // The seek bar's maximum is the track length in milliseconds, 180000.
        assertEquals(180_000, seekBar.getMax());

        seekBar.setProgress(120_000);
        // Calling the listener directly acts as the user releasing the thumb at 120000 ms. The
        // seek reaches the player only after the queued command is delivered.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        host.deliverCommands();
        assertEquals(120_000, player.getMediaPlayer().getCurrentPosition());

        // The activity's inflated layout is the first child of the content frame, and a second
        // controller built over it can still start index 2.
        View layout = ((android.view.ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        MediaUiController.buildWith(layout).play(2);
        host.deliverCommands();
        assertEquals(2, player.getCurrentPositionInPlaylist());
        assertTrue(player.isPlaying());
    }

    @Test
    public void stopAndReleaseThenStopAndExitEndPlaybackAndService() {
        press(R.id.button_play);
        // STOP_AND_RELEASE is expected to free the player, reset the play icon, and have the
        // service stop itself.
        PlayServiceLite service = host.command(PlayServiceLite.ACTION_STOP_AND_RELEASE);
        assertFalse(player.hasMediaPlayerReady());
        assertEquals(R.drawable.ic_baseline_play_arrow_24, icon(R.id.button_play));
        assertTrue(shadowOf(service).isStoppedBySelf());

        press(R.id.button_play);
        // STOP_AND_EXIT also stops the service, replaces the DeMediaPlayer singleton and leaves no
        // notification posted.
        service = host.command(PlayServiceLite.ACTION_STOP_AND_EXIT);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNotEquals(player, DeMediaPlayer.getInstance());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertFalse(player.hasMediaPlayerReady());
    }
}
