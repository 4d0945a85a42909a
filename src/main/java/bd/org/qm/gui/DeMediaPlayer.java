/*
 * A single shared player that plays a list of AudioInfo items one at a time, with a new android
 * MediaPlayer for each track and each URL passed through an optional HTTP caching proxy. Every
 * track change goes through requestPlayAtPosition. It stops and releases the old player, prepares
 * the new one synchronously and records the position. When a track completes, the next track is
 * chosen from the repeat mode and the shuffle flag. A background looper thread polls the player
 * about every 80 ms and reports progress to one progress listener and to EventBus. A partial wake
 * lock is held during playback, but only after setPowerManager has supplied a PowerManager.
 */
package bd.org.qm.gui;

import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;

import com.galrerio.httpcache.HttpProxyCacheServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

/**
 * A client wrapper for android MediaPlayer.
 */
@SuppressWarnings({"unused", "CanBeFinal"})
public class DeMediaPlayer {

    private final static String TAG = DeMediaPlayer.class.getSimpleName();
    private static final String WAKE_LOCK_TAG = "meditationApp:playerBase";

    private static DeMediaPlayer instance = null;

    private MediaPlayer mediaPlayer;
    private Thread mediaLooperThread;
    private List<AudioInfo> audioInfoList;
    private boolean isPlaying = false;
    private int currentPosition = 0;
    private MediaLooper mediaLooper;
    private HttpProxyCacheServer proxy;
    private RepeatMode mode = RepeatMode.ALL;
    private boolean shuffled = false;
    private MediaProgressListener mediaProgressListener;
    private List<MediaEventListener> mediaEventListeners = new ArrayList<>();
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
    private PowerManager powerManager;
    private Random random;
    private PowerManager.WakeLock wakeLock;

    public boolean isPlaying() {
        return isPlaying;
    }

    public static DeMediaPlayer getInstance() {
        if (instance == null) {
            instance = new DeMediaPlayer(null);
        }

        return instance;
    }

    // Stops playback, stops the looper and waits for its thread before clearing the singleton, so
    // a later getInstance builds a new player with its own looper thread.
    public static void releaseInstance() {
        if (instance != null) {
            instance.releaseMediaLooperThread();

            instance = null;
        }
    }

    // Has effect only while no instance exists; if getInstance ran first, that instance keeps a
    // null proxy and URLs are played directly.
    public static void init(HttpProxyCacheServer proxy) {
        if (instance == null) {
            instance = new DeMediaPlayer(proxy);
        }
    }

    // Starts the polling thread immediately, so every instance owns a running looper until
    // releaseInstance.
    private DeMediaPlayer(HttpProxyCacheServer proxy) {
        this.proxy = proxy;
        this.random = new Random();

        createLooperThread();
    }

    public HttpProxyCacheServer getProxy() {
        return proxy;
    }

    private String getProxyUrl(String url) {
        if (proxy != null) {
            return proxy.getProxyUrl(url);
        }

        return url;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public List<AudioInfo> getAudioInfoList() {
        return audioInfoList;
    }

    public void setPowerManager(PowerManager powerManager) {
        this.powerManager = powerManager;
    }

    /**
     * Register listener to receive events of this media player
     *
     * @param l listener
     */
    public void registerListener(MediaEventListener l) {
        // A repeated registration is ignored, so each listener gets each event once.
        if (!mediaEventListeners.contains(l)) {
            mediaEventListeners.add(l);
        }
    }

    public void unregisterListener(MediaEventListener l) {
        mediaEventListeners.remove(l);
    }

    public void registerMediaList(List<AudioInfo> list) {
        // The list is kept by reference and currentPosition is left unchanged.
        audioInfoList = list;
        notifyPlaylistChanged();
    }

    private void notifyPlaylistChanged() {
        for (MediaEventListener l : mediaEventListeners) {
            l.onPlaylistChanged();
        }
    }

    private void notifyMediaPlayerStopped() {
        for (MediaEventListener l : mediaEventListeners) {
            l.onMediaStop();
        }
        // After the listeners run, a PlayEvent tagged "_event_stopped" is posted on EventBus.
        EventBus.getDefault().post(new GuiLibEvents.PlayEvent("_event_stopped"));
    }

    // Any current player is stopped first, which fires onMediaStop before the new track starts. An
    // index at or beyond the list size leaves nothing playing.
    public void requestPlayAtPosition(int pos) {
        if (mediaPlayer != null) {
            stopAndRelease();
        }

        if (audioInfoList != null && audioInfoList.size() > pos) {
            AudioInfo audioInfo = audioInfoList.get(pos);
            mediaPlayer = new MediaPlayer();
            MediaPlayer m = mediaPlayer;

            // Add buffering listener on the fly
            if (this.onBufferingUpdateListener != null) {
                // Each track gets a new MediaPlayer, so the buffering listener has to be attached
                // again every time.
                m.setOnBufferingUpdateListener(this.onBufferingUpdateListener);
            }

            try {
                Log.e(TAG, "Starting Media Player...");
                String url = audioInfo.getUrl();
                url = getProxyUrl(url);
                Log.e(TAG, "URL: " + url);

                m.setDataSource(url);

                // When the track ends, onMediaPlayFinished releases this player and may advance.
                m.setOnCompletionListener(this::onMediaPlayFinished);

                m.setOnPreparedListener(MediaPlayer::start);

                // WARN: Synchronous prepare may block on online or slow sources
                m.prepare();
                // isPlaying and the wake lock are set as soon as prepare returns; playback itself
                // is started by the prepared callback.
                isPlaying = true;
                acquireWakeLock();
                // The playlist position changes only after prepare succeeds; on IOException the
                // old position stays and the unprepared player is released.
                currentPosition = pos;
            } catch (IOException e) {
                e.printStackTrace();
                m.release();
                mediaPlayer = null;
            }
        }
    }

    // With RepeatMode.NONE playback ends after the track; with ALL or ONE, next() picks what
    // plays.
    public void onMediaPlayFinished(MediaPlayer p) {
        p.release();
        mediaPlayer = null;
        isPlaying = false;
        releaseWakeLock();

        if (mode != RepeatMode.NONE) {
            next();
        }
    }

    public void registerMediaProgressListener(MediaProgressListener l) {
        this.mediaProgressListener = l;
    }

    public void registerBufferListener(MediaPlayer.OnBufferingUpdateListener l) {
        this.onBufferingUpdateListener = l;
    }

    public boolean hasMediaPlayerReady() {
        return mediaPlayer != null;
    }

    public void seekTo(String pos) {
        if (mediaPlayer != null) {
            // The text must parse as an int of milliseconds, or parseInt throws
            // NumberFormatException.
            mediaPlayer.seekTo(Integer.parseInt(pos));
        }
    }

    public void seekTo(int pos) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(pos);
        }
    }

    public AudioInfo getCurrentAudio() {
        // Needs a registered list and an in-range position.
        return audioInfoList.get(currentPosition);
    }

    public int getCurrentPositionInPlaylist() {
        return currentPosition;
    }

    public void setCurrentPositionInPlaylist(int index) {
        // Only moves the index used by a later play() with no player, next() or previous(); the
        // playing track is not changed.
        this.currentPosition = index;
    }

    public int getPlaylistLength() {
        return audioInfoList.size();
    }

    public void togglePlayState() {
        // Decides from the isPlaying flag, not from the MediaPlayer's own state.
        if (isPlaying) {
            mediaPlayer.pause();
            releaseWakeLock();
            isPlaying = false;
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.start();
                acquireWakeLock();
                isPlaying = true;
            }
        }
    }

    public void pause() {
        Log.e(TAG, "pause()");

        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.pause();
        releaseWakeLock();

        isPlaying = false;
    }

    public void play() {
        // With no player, play starts the track at currentPosition from the beginning; otherwise
        // it resumes the paused player.
        if (mediaPlayer == null) {
            Log.e(TAG, "mediaPlayer is null");
            if (audioInfoList != null && audioInfoList.size() != 0) {
                requestPlayAtPosition(currentPosition);
            }
            return;
        }

        mediaPlayer.start();
        acquireWakeLock();

        isPlaying = true;
    }

    public void next() {
        // Needs a non-empty list, because Random.nextInt(0) throws IllegalArgumentException.
        if (isShuffled()) {
            // Shuffle picks any index, including the current one.
            requestPlayAtPosition(random.nextInt(audioInfoList.size()));
        } else {
            if (mode == RepeatMode.ONE) {
                requestPlayAtPosition(currentPosition);
            } else {
                // Example with 3 tracks: from position 2 it wraps to 0, from 1 it goes to 2; ONE
                // replays the same index.
                if (currentPosition == audioInfoList.size() - 1) {
                    requestPlayAtPosition(0);
                } else {
                    requestPlayAtPosition(currentPosition + 1);
                }
            }
        }
    }

    public void previous() {
        if (isShuffled()) {
            requestPlayAtPosition(random.nextInt(audioInfoList.size()));
        } else {
            if (mode == RepeatMode.ONE) {
                requestPlayAtPosition(currentPosition);
            } else {
                // Example with 3 tracks: from position 0 it wraps to 2.
                if (currentPosition == 0) {
                    requestPlayAtPosition(audioInfoList.size() - 1);
                } else {
                    requestPlayAtPosition(currentPosition - 1);
                }
            }
        }

    }

    public void toggleRepeatMode() {
        // Cycles ALL to ONE to NONE and back to ALL.
        this.mode = this.mode.next();
    }

    public RepeatMode getRepeatMode() {
        return this.mode;
    }

    public void toggleShuffle() {
        this.shuffled = !this.shuffled;
    }

    public boolean isShuffled() {
        return this.shuffled;
    }

    public void setShuffled(boolean b) {
        this.shuffled = b;
    }

    public synchronized void stopAndRelease() {
        if (mediaPlayer == null) {
            return;
        }

        // Notify
        notifyMediaPlayerStopped();

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }

        mediaPlayer.release();
        releaseWakeLock();

        mediaPlayer = null;
        isPlaying = false;
    }

    private void releaseMediaLooperThread() {
        // Playback is stopped before the looper is told to end.
        stopAndRelease();

        mediaLooper.stop();
        try {
            // The loop checks its flag after each 80 ms sleep and update, so the join returns
            // shortly after; an interrupt abandons the wait.
            mediaLooperThread.join();
        } catch (InterruptedException ignored) {
        }
    }

    public void createLooperThread() {
        mediaLooper = new MediaLooper();
        mediaLooperThread = new Thread(mediaLooper);
        mediaLooperThread.start();
    }

    public synchronized void acquireWakeLock() {
        // Does nothing until a PowerManager is set, and never takes a second lock while one is
        // held.
        if (wakeLock == null) {
            if (powerManager != null) {
                wakeLock = powerManager
                        .newWakeLock(
                                PowerManager.PARTIAL_WAKE_LOCK
                                , WAKE_LOCK_TAG
                        );
                // The 30-minute timeout lets the lock lapse even if it is never released.
                wakeLock.acquire(30 * 60 * 1000L /*30 minutes*/);
            }
        }
    }

    public synchronized void releaseWakeLock() {
        if (wakeLock != null) {
            // An expired timed lock is no longer held; the field is cleared either way so that a
            // later acquire takes a new lock.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }

    public enum RepeatMode {
        ALL, ONE, NONE;

        private static RepeatMode[] vals = values();

        public RepeatMode next() {
            // Example: NONE has ordinal 2, and (2 + 1) % 3 = 0 gives ALL.
            return vals[(this.ordinal() + 1) % vals.length];
        }

    }

    public interface MediaProgressListener {
        void onProgressChanged(int progress, String timeNow, String timeRemaining);
    }

    public interface MediaEventListener {
        void onPlaylistChanged();

        void onMediaStop();

        void onMediaPlay();

        void onMediaPause();
    }

    private class MediaLooper implements Runnable {

        /**
         * Volatile, so a stop() called from another thread is seen by the loop.
         */
        private volatile boolean running = true;

        public void stop() {
            running = false;
        }

        @Override
        public void run() {
            // Any exception from update is ignored, so polling keeps going.
            while (running) {
                try {
                    Thread.sleep(80L);
                    update();
                } catch (Exception ignored) {
                }
            }
        }

        public void update() throws Exception {
            if (mediaPlayer == null) {
                return;
            }

            int duration = 0;
            int pos = 0;

            // While a player exists but is not playing, pos and duration stay 0.
            if (mediaPlayer.isPlaying()) {
                pos = mediaPlayer.getCurrentPosition();
                duration = mediaPlayer.getDuration();
            }

            int pSeconds = pos / 1000;
            // Seconds are not zero-padded: pos 125000 ms gives 125 s and "2:5"; with duration
            // 185000 the remainder is 60 s, giving "-1:0".
            String timeNow = "" + pSeconds / 60 + ":" + (pSeconds % 60);
            int dSeconds = (duration - pos) / 1000;
            String timeRemaining = "-" + dSeconds / 60 + ":" + (dSeconds % 60);

            // Integer percent: 125000 * 100 / 185000 = 67.
            int progress = pos * 100 / duration;

            if (mediaProgressListener != null) {
                mediaProgressListener.onProgressChanged(progress, timeNow, timeRemaining);
            }

            GuiLibEvents.PlayEvent event = new GuiLibEvents.PlayEvent(
                    "_event_on_loop",
                    timeNow,
                    timeRemaining
            );

            event.setCurrentProgress(pos);
            event.setMaxProgress(duration);

            // Posts only when at least one PlayEvent subscriber is registered.
            if (EventBus.getDefault().hasSubscriberForEvent(GuiLibEvents.PlayEvent.class)) {
                EventBus.getDefault().post(event);
            }
        }
    }
}
