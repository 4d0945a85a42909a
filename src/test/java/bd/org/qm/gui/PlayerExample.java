/*
 * Runs the player in the order a caller must follow. DeMediaPlayer is initialised with the proxy
 * before the track list is registered, and both happen before the screen is built. Play and next
 * are then clicked, and each click's queued service commands are delivered. After a second of
 * idling, the window is drawn to a PNG and the notification is looked up by the config's id and
 * printed with its action titles.
 */
package bd.org.qm.gui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import bd.quantum.feeling.AppHost;

import com.galrerio.httpcache.HttpProxyCacheServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * How a caller uses the audio player library, run under Robolectric (README:
 * mvn -B test -Dtest=PlayerExample): a cached player over three tracks from 127.0.0.1, its
 * screen, play and next; saves target/player.png and prints the player's notification.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerExample {

    @Test
    public void run() throws Exception {
        PlayerHost host = new PlayerHost(180_000);
        Context context = RuntimeEnvironment.getApplication();

        DeMediaPlayer.init(new HttpProxyCacheServer(context));
        DeMediaPlayer.getInstance().registerMediaList(host.tracks);
        AudioPlayerActivity screen = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
        screen.findViewById(R.id.button_play).performClick();
        // A click only queues a PlayServiceLite intent, so it has no effect on the player until
        // delivered.
        host.deliverCommands();
        screen.findViewById(R.id.button_next).performClick();
        host.deliverCommands();

        // Gives the main looper and background work time to update the screen before it is drawn.
        AppHost.idleFor(1000);
        AppHost.screenshot(screen, "target/player.png");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // After play then next, the title reads 2/3 and the text reads Track 2, following the
        // format PlayServiceLiteTest checks.
        Notification notification = shadowOf(manager).getNotification(
                MediaConfigManager.getConfig().getNotificationId());
        StringBuilder actions = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            actions.append(" [").append(action.title).append("]");
        }
        System.out.println("Notification: " + shadowOf(notification).getContentTitle() + " "
                + shadowOf(notification).getContentText() + ", actions:" + actions);
        System.out.println("Player screenshot saved to target/player.png");
        host.close();
    }
}
