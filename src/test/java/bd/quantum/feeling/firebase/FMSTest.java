/*
 * Builds FMS through Robolectric and sends it two RemoteMessages made from one Bundle, then uses
 * the NotificationManager shadow to count the notifications posted and read their channel, text
 * and tap target.
 */
package bd.quantum.feeling.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import bd.quantum.feeling.ui.LauncherActivity;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FMSTest {

    @Test
    public void notificationMessagePostsOneNotificationOpeningLauncherDataOnlyPostsNone() {
        FMS fms = Robolectric.buildService(FMS.class).create().get();
        NotificationManager manager = (NotificationManager) fms.getSystemService(Context.NOTIFICATION_SERVICE);

        // Data-only message: without the gcm.n.e flag, RemoteMessage reports no notification part,
        // so nothing may be posted.
        Bundle data = new Bundle();
        data.putString("from", "/topics/news");
        data.putString("google.message_id", "1");
        data.putString("story", "104");
        fms.onMessageReceived(new RemoteMessage(data));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // The same bundle is reused, so adding gcm.n.e=1, a title and a body turns it into a
        // notification message that still carries the story data.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.notification.title", "Feelings");
        data.putString("gcm.notification.body", "A new story");
        fms.onMessageReceived(new RemoteMessage(data));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("news_channel", posted.get(0).getChannelId());
        assertEquals("A new story", shadowOf(posted.get(0)).getContentText());
        // The tap target is read from the Intent saved in the PendingIntent's shadow, because
        // contentIntent is a PendingIntent, not an Intent.
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
