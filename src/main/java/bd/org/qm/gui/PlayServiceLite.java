/*
 * Carries out the playback commands that the UI and the notification send, as a started service
 * with no binding. onStartCommand reads the command from the KEY_ACTION extra, or from the Intent
 * action for notification buttons, and interpretAction applies it to the DeMediaPlayer singleton.
 * Most commands then post a playing or paused PlayEvent on the default EventBus and rebuild the
 * media notification, which from Android 8.0 on also promotes the service to the foreground. A
 * MediaSessionCompat created in onCreate maps media buttons and transport controls onto the same
 * player.
 */
package bd.org.qm.gui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import org.greenrobot.eventbus.EventBus;

public class PlayServiceLite extends Service {
    private static final String TAG = "PlayServiceLite";
    /**
     * Extra keys shared with MediaUiController; KEY_DATA carries an optional string argument such
     * as a seek or playlist position.
     */
    public static final String KEY_ACTION = "_key_action";
    public static final String KEY_DATA = "_key_data";

    public static final String ACTION_SET_POSITION = "bd.org.qm.lib.gui.action_set_position";
    public static final String ACTION_TOGGLE_PLAY_STATE = "bd.org.qm.lib.gui.action_toggle_play_state";
    public static final String ACTION_REQUEST_UI = "bd.org.qm.lib.gui.action_request_ui";
    public static final String ACTION_PLAY = "bd.org.qm.lib.gui.action_play";
    public static final String ACTION_SET_PLAYLIST_POSITION = "bd.org.qm.lib.gui.set_play_list_position";
    public static final String ACTION_STOP_AND_RELEASE = "bd.org.qm.lib.gui_action_stop_and_release";
    public static final String ACTION_PAUSE = "bd.org.qm.lib.gui.action_pause";
    public static final String ACTION_CLOSE = "bd.org.qm.lib.gui.action_close";
    public static final String ACTION_PLAY_NEXT = "bd.org.qm.lib.gui.action_play_next";
    public static final String ACTION_PLAY_PREVIOUS = "bd.org.qm.lib.gui.action_play_previous";
    public static final String ACTION_STOP_AND_EXIT = "bd.org.qm.lib.gui.action_stop_and_exit";
    public static final String ACTION_NOTIFICATION_CLEAR = "bd.org.qm.lib.gui.action_clear";
    private static final int PLAY_NOTIFICATION_ID = 9808;
    private MediaSessionCompat mediaSession;

    /**
     * Media button broadcasts are aimed at MediaButtonIntentReceiver, and the callback forwards
     * play, pause and seek to the player while skip and stop are only logged. The session token is
     * attached to the notification's MediaStyle in updateNotification, so the session must exist
     * before any notification is built.
     */
    private void setupMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonIntentReceiver.class);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonReceiver);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);

        mediaSession = new MediaSessionCompat(this, getResources().getString(R.string.app_name), mediaButtonReceiver, pendingIntent);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                Log.d(TAG, "Handling onPlay() In MediaSession Callback");
                DeMediaPlayer.getInstance().play();
            }

            @Override
            public void onPause() {
                Log.d(TAG, "Handling onPause() In MediaSession Callback");
                DeMediaPlayer.getInstance().pause();
            }

            @Override
            public void onSkipToNext() {
                Log.d(TAG, "Handling onSkipToNext() In MediaSession Callback");
            }

            @Override
            public void onSkipToPrevious() {
                Log.d(TAG, "Handling onSkipToPrevious() In MediaSession Callback");
            }

            @Override
            public void onStop() {
                Log.d(TAG, "Handling onStop() In MediaSession Callback");
            }

            @Override
            public void onSeekTo(long pos) {
                Log.d(TAG, "Handling onSeekTo() In MediaSession Callback");
                // The session supplies a long, which is narrowed to int for the player's seekTo.
                DeMediaPlayer.getInstance().seekTo((int) pos);
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                // Raw button events go to the receiver's static handler, whose result tells the
                // session whether the event was consumed.
                return MediaButtonIntentReceiver.handleIntent(PlayServiceLite.this, mediaButtonEvent);
            }

        });
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setMediaButtonReceiver(pendingIntent);
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    /**
     * Unknown actions fall through the switch with no effect. Seek and set-playlist-position
     * change the player without broadcasting or touching the notification; MediaUiController.play
     * follows a position change with ACTION_PLAY. A null or non-numeric data string makes parseInt
     * throw NumberFormatException, which onStartCommand catches and prints.
     */
    private void interpretAction(String action, String data) {

        Log.e(TAG, action + " : " + data);

        DeMediaPlayer player = DeMediaPlayer.getInstance();

        switch (action) {
            case ACTION_PLAY:
                player.play();
                broadcastUiStatus(true);
                break;
            case ACTION_SET_POSITION:
                player.seekTo(data);
                break;
            case ACTION_PAUSE:
                player.pause();
                broadcastUiStatus(true);
                break;
            case ACTION_NOTIFICATION_CLEAR:
            // Dismissing the notification fires ACTION_NOTIFICATION_CLEAR through its delete
            // intent, which is treated the same as the Stop button.
            case ACTION_STOP_AND_RELEASE:
                player.stopAndRelease();
                stopSelf();
                break;
            case ACTION_STOP_AND_EXIT:
                stopAndExit();
                break;
            case ACTION_REQUEST_UI:
                broadcastUiStatus(true);
                break;
            case ACTION_SET_PLAYLIST_POSITION:
                int position = Integer.parseInt(data);
                DeMediaPlayer.getInstance().stopAndRelease();
                DeMediaPlayer.getInstance().setCurrentPositionInPlaylist(position);
                break;
            case ACTION_PLAY_NEXT:
                DeMediaPlayer.getInstance().next();
                broadcastUiStatus(true);
                break;
            case ACTION_PLAY_PREVIOUS:
                DeMediaPlayer.getInstance().previous();
                broadcastUiStatus(true);
                break;
            case ACTION_TOGGLE_PLAY_STATE:
                DeMediaPlayer.getInstance().togglePlayState();
                broadcastUiStatus(true);
                break;
        }

    }

    /**
     * Calls releaseInstance on the singleton instead of stopAndRelease, and cancels the
     * notification before stopping the service.
     */
    private void stopAndExit() {
        DeMediaPlayer.releaseInstance();
        clearNotification();
        stopSelf();
    }

    /**
     * Posts one event reflecting the player's state after the command, which
     * handleMediaActionEvent turns into the pause or play icon. Every call in this class passes
     * true; a failure while building the notification is printed and does not undo the event
     * already posted.
     */
    private void broadcastUiStatus(boolean showNotification) {
        if (DeMediaPlayer.getInstance().isPlaying()) {
            EventBus.getDefault().post(new GuiLibEvents.PlayEvent("_event_playing_started"));
        } else {
            EventBus.getDefault().post(new GuiLibEvents.PlayEvent("_event_paused"));
        }
        if (showNotification) {
            try {
                updateNotification();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            clearNotification();
        }
    }

    private void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Uses the configured notification id, the same one passed to startForeground and notify.
        notificationManager.cancel(MediaConfigManager.getConfig().getNotificationId());
    }

    private void updateNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        AudioInfo info = DeMediaPlayer.getInstance().getCurrentAudio();
        MediaConfig mediaConfig = MediaConfigManager.getConfig();
        // The playlist position is zero-based, so index 0 of 5 entries shows as "1/5".
        String playlistInfo = (DeMediaPlayer.getInstance().getCurrentPositionInPlaylist() + 1) + "/" + DeMediaPlayer.getInstance().getPlaylistLength();
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, mediaConfig.getContentIntentClass()), 0);
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.default_player_notification);
        int drawableResource = R.drawable.ic_baseline_play_arrow_24;

        if (DeMediaPlayer.getInstance().isPlaying())
            drawableResource = R.drawable.ic_baseline_pause_24;

        // Icon and button action both follow the current state: while playing, the button shows
        // pause and sends ACTION_PAUSE; otherwise it shows play and sends ACTION_PLAY.
        String playPauseAction = DeMediaPlayer.getInstance().isPlaying() ? ACTION_PAUSE : ACTION_PLAY;

        contentView.setImageViewResource(R.id.imageButton_playControl, drawableResource);
        contentView.setTextViewText(R.id.textView_text, info.getTitle());

        PendingIntent closeIntent = getPlaybackAction(ACTION_NOTIFICATION_CLEAR);

        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this, mediaConfig.getPlayerNotificationChannelId());
        nBuilder.setContent(contentView);
        nBuilder.setContentIntent(contentIntent);
        // Swiping the notification away sends ACTION_NOTIFICATION_CLEAR to this service, stopping
        // playback; setOngoing makes it non-dismissable only while audio plays.
        nBuilder.setDeleteIntent(closeIntent);
        nBuilder.setSmallIcon(R.drawable.ic_baseline_play_arrow_24);
        nBuilder.setOngoing(DeMediaPlayer.getInstance().isPlaying());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            nBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), mediaConfig.getLargeIconResForNotification()));
            nBuilder.setContentTitle(playlistInfo);
            nBuilder.setContentText(info.getTitle());
            nBuilder.setContentInfo(mediaConfig.getContentInfoForNotification());

            NotificationCompat.Action actionPlayPause = new NotificationCompat.Action(drawableResource, "Play/Pause", getPlaybackAction(playPauseAction));
            NotificationCompat.Action actionPrevious = new NotificationCompat.Action(R.drawable.ic_baseline_skip_previous_24, "Previous", getPlaybackAction(ACTION_PLAY_PREVIOUS));
            NotificationCompat.Action actionNext = new NotificationCompat.Action(R.drawable.ic_baseline_skip_next_24, "Next", getPlaybackAction(ACTION_PLAY_NEXT));
            NotificationCompat.Action actionClose = new NotificationCompat.Action(R.drawable.ic_baseline_stop_24, "Stop", getPlaybackAction(ACTION_STOP_AND_RELEASE));

            // The order of these calls fixes the action indices: previous 0, play/pause 1, next 2,
            // stop 3, so setShowActionsInCompactView(0, 1, 2) shows every action but stop in the
            // collapsed view.
            nBuilder.addAction(actionPrevious);
            nBuilder.addAction(actionPlayPause);
            nBuilder.addAction(actionNext);
            nBuilder.addAction(actionClose);
            nBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(getMediaSession().getSessionToken()).setShowActionsInCompactView(0, 1, 2)).setVisibility(Notification.VISIBILITY_PUBLIC);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                nBuilder.setColor(Color.TRANSPARENT);
            }
        } else {
            // Before Lollipop the buttons live in the custom RemoteViews: play/pause, previous and
            // next are sent as broadcasts carrying only the action string, while the close button
            // reuses the service delete intent.
            Intent playPauseIntent = new Intent(playPauseAction);
            Intent previousIntent = new Intent(ACTION_PLAY_PREVIOUS);
            Intent nextIntent = new Intent(ACTION_PLAY_NEXT);
            PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(this, 0, playPauseIntent, 0);
            PendingIntent previousPendingIntent = PendingIntent.getBroadcast(this, 1, previousIntent, 0);
            PendingIntent nextPendingIntent = PendingIntent.getBroadcast(this, 2, nextIntent, 0);
            contentView.setOnClickPendingIntent(R.id.imageButton_playControl, playPausePendingIntent);
            contentView.setOnClickPendingIntent(R.id.imageButton_nextControl, nextPendingIntent);
            contentView.setOnClickPendingIntent(R.id.imageButton_previousControl, previousPendingIntent);
            contentView.setOnClickPendingIntent(R.id.imageButton_closeControl, closeIntent);
        }


        Notification notification = nBuilder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is built on every update; creating a channel whose id already exists
            // does not add a second one, and low importance keeps the notification silent.
            NotificationChannel notificationChannel = new NotificationChannel(mediaConfig.getPlayerNotificationChannelId(),
                    mediaConfig.getNotificationChannelName(),
                    NotificationManager.IMPORTANCE_LOW);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                Log.d(TAG, "NotificationManager is null @O");
            }
            Log.d(TAG, "Notification Channel Created");
        }


        // From O on, the service is promoted to the foreground here, as startForegroundService
        // requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(mediaConfig.getNotificationId(), notification);
        } else {
            notificationManager.notify(mediaConfig.getNotificationId(), notification);
        }


    }

    /**
     * Each action gets its own PendingIntent even though all share request code 147, because
     * Intents with different actions are not equal; FLAG_UPDATE_CURRENT refreshes an existing one
     * in place. The explicit component routes the action back into onStartCommand, which reads it
     * from getAction since no KEY_ACTION extra is set.
     */
    private PendingIntent getPlaybackAction(String action) {
        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(this, PlayServiceLite.class));
        return PendingIntent.getService(this, 147, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Runs before the first onStartCommand, so the media session exists by the time
     * updateNotification reads its token.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        DeMediaPlayer.getInstance().setPowerManager((PowerManager) getSystemService(POWER_SERVICE));
        setupMediaSession();
    }

    /**
     * Releases the session set up in onCreate; the player itself is not released here.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        mediaSession.release();
        super.onDestroy();
    }

    /**
     * A null Intent is ignored. An empty KEY_ACTION extra falls back to the Intent action, and if
     * both are empty nothing happens. Any exception from a command is printed and swallowed so one
     * bad request does not crash the service; START_NOT_STICKY keeps the system from restarting it
     * after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() : " + (intent != null ? intent.getAction() : "null"));
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String key = intent.hasExtra(KEY_ACTION) ? intent.getStringExtra(KEY_ACTION) : null;

        //handle cases via key action
        if (TextUtils.isEmpty(key) && intent.getAction() != null) {
            key = intent.getAction();
        }

        String data = intent.hasExtra(KEY_DATA) ? intent.getStringExtra(KEY_DATA) : null;
        if (!TextUtils.isEmpty(key)) {
            try {
                interpretAction(key, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Binding is not supported; all commands arrive as startService Intents and replies go out
     * over EventBus.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
