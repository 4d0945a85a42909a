/*
 * Receives push messages and turns each one that carries a notification payload into a system
 * notification that opens the launcher screen. fireUpFMS is called separately to subscribe the
 * device to the "news" topic and log the current token. onMessageReceived hands the notification
 * body to sendNotification, which builds the notification on the "news_channel" channel.
 */
package bd.quantum.feeling.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import bd.quantum.feeling.R;
import bd.quantum.feeling.ui.LauncherActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FMS extends FirebaseMessagingService {
    private static final String notification_channel_name = "News";
    private static final String notification_channel_id = "news_channel";
    private static final String TAG = "FCM Service";

    public static void fireUpFMS() {
        FirebaseMessaging.getInstance().subscribeToTopic("news");
        Log.d(TAG, "Token : " + FirebaseInstanceId.getInstance().getToken());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Messages without a notification part, such as data-only messages, are logged and
        // otherwise ignored here.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());

            sendNotification(remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "New Tag Found : " + token);
    }

    private void sendNotification(String body) {
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_ONE_SHOT, the PendingIntent can be used once.
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing LauncherActivity in the
        // task instead of stacking a new one on top of them.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notification_channel_id)
                .setSmallIcon(R.drawable.ic_comment_white_24dp)
                .setContentTitle("Feelings")
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From Android O a notification needs its channel to exist. The channel is created on
        // every call, and re-creating one that already exists keeps the user's settings for it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(notification_channel_id, notification_channel_name, NotificationManager.IMPORTANCE_DEFAULT);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        if (notificationManager != null) {
            // The notification id is fixed at 0, so each new message replaces the previous
            // notification instead of adding another.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }
}
