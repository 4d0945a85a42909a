/*
 * Exercises PlayServiceLite through its notification, with PlayerHost delivering each command as
 * the system would. The notification posted under the config's id shows the position as index + 1
 * over the list size, followed by the track title, and tapping it opens AudioPlayerActivity. It
 * carries four actions: previous, play/pause, next and stop. Sending an action's PendingIntent and
 * delivering the resulting command changes the player. Deleting the notification while playback is
 * paused releases the player and stops the service.
 */
package bd.org.qm.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayServiceLiteTest {

    private PlayerHost host;
    private DeMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        host = new PlayerHost(180_000);
        player = DeMediaPlayer.getInstance();
        player.registerMediaList(host.tracks);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up again on each call, so every check sees the latest notification posted under
        // that id.
        return shadowOf(manager).getNotification(MediaConfigManager.getConfig().getNotificationId());
    }

    private void press(PendingIntent action) throws Exception {
        action.send();
        host.deliverCommands();
    }

    @Test
    public void notificationShowsPositionAndItsActionsReachTheService() throws Exception {
        host.command(PlayServiceLite.ACTION_PLAY);
        Notification notification = notification();
        assertEquals("1/3", shadowOf(notification).getContentTitle());
        assertEquals("Track 1", shadowOf(notification).getContentText());
        assertEquals(AudioPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(4, notification.actions.length);
        assertEquals("Previous", notification.actions[0].title);

        // Next from index 0 shows 2/3, and previous then returns to index 0.
        press(notification.actions[2].actionIntent);
        assertEquals("2/3", shadowOf(notification()).getContentTitle());
        press(notification().actions[0].actionIntent);
        assertEquals(0, player.getCurrentPositionInPlaylist());
        // The second action toggles, pausing first and then playing again.
        press(notification().actions[1].actionIntent);
        assertFalse(player.isPlaying());
        press(notification().actions[1].actionIntent);
        assertTrue(player.isPlaying());
        press(notification().actions[3].actionIntent);
        assertFalse(player.hasMediaPlayerReady());
    }

    @Test
    public void swipingAwayThePausedNotificationEndsPlayback() throws Exception {
        host.command(PlayServiceLite.ACTION_PLAY);
        // While paused the player stays prepared, so the swipe below is what must release it.
        PlayServiceLite service = host.command(PlayServiceLite.ACTION_PAUSE);
        assertTrue(player.hasMediaPlayerReady());

        // deleteIntent is sent when the user dismisses the notification.
        press(notification().deleteIntent);
        assertFalse(player.hasMediaPlayerReady());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
