/*
 * Drives a player screen's widgets from an existing layout and relays user actions to
 * PlayServiceLite as started-service Intents carrying an action string and optional data. Shuffle
 * and repeat are the exception: they flip state on the DeMediaPlayer singleton directly and only
 * refresh their icons. Status comes back as PlayEvents handed to handleMediaActionEvent, whose
 * event names match those the service posts; they update the play icon, title, time labels and
 * seek bar. As a CacheListener, it also registers with the player's caching proxy for the current
 * track URL and shows the download percentage as the seek bar's secondary progress.
 */
package bd.org.qm.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galrerio.httpcache.CacheListener;
import com.galrerio.httpcache.HttpProxyCacheServer;

import java.io.File;

public class MediaUiController implements CacheListener {

    private static final String TAG = MediaUiController.class.getSimpleName();

    final View baseLayout;
    final TextView textViewCurrentAudio;
    final TextView textViewTimeElapsed;
    final TextView textViewTimeRemaining;
    final SeekBar seekBarPositionController;
    final ImageButton playButton;
    final ImageButton previousButton;
    final ImageButton nextButton;
    final ImageButton repeatButton;
    final ImageButton shuffleButton;
    final Context context;
    private AudioInfo currentAudio;
    /**
     * Recomputed on every loop event; true once the current progress has passed 70% of the
     * maximum.
     */
    boolean is70Percent = false;
    boolean insertedInDb = false;
    private HttpProxyCacheServer proxy;
    /**
     * Becomes true after the first request sent through requestServiceAction; onActivityResume
     * checks it so status is re-requested only if a service command was issued earlier.
     */
    boolean serviceLaunched = false;

    /**
     * When the player already has a track playing or prepared, the service is asked to rebroadcast
     * its status so a recreated screen picks up the current state.
     */
    public static MediaUiController buildWith(View baseLayout) {

        MediaUiController controller = new MediaUiController(baseLayout);

        if (DeMediaPlayer.getInstance().isPlaying() || DeMediaPlayer.getInstance().hasMediaPlayerReady()) {
            controller.requestServiceForUI();
        }

        return controller;
    }

    private MediaUiController(View baseLayout) {
        context = baseLayout.getContext();
        this.baseLayout = baseLayout;
        textViewCurrentAudio = baseLayout.findViewById(R.id.textView_info);
        textViewTimeElapsed = baseLayout.findViewById(R.id.text_time_elapsed);
        textViewTimeRemaining = baseLayout.findViewById(R.id.text_time_remaining);
        seekBarPositionController = baseLayout.findViewById(R.id.seekBar);
        playButton = baseLayout.findViewById(R.id.button_play);
        previousButton = baseLayout.findViewById(R.id.button_previous);
        nextButton = baseLayout.findViewById(R.id.button_next);
        repeatButton = baseLayout.findViewById(R.id.button_repeat);
        shuffleButton = baseLayout.findViewById(R.id.button_shuffle);

        seekBarPositionController.setProgress(0);
        seekBarPositionController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // A seek is sent only when the user releases the thumb, so dragging does not send a
            // stream of seek requests to the service.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekMediaToPosition(seekBar.getProgress());
            }
        });

        playButton.setOnClickListener(this::onActionPlayButton);
        previousButton.setOnClickListener(view -> requestServiceToPlayPrevious());
        nextButton.setOnClickListener(view -> requestServiceToPlayNext());

        // Shuffle and repeat bypass the service: the singleton is toggled in place and a synthetic
        // event reuses the icon-refresh branches of handleMediaActionEvent.
        shuffleButton.setOnClickListener(view -> {
            DeMediaPlayer.getInstance().toggleShuffle();
            handleMediaActionEvent(new GuiLibEvents.PlayEvent("_event_shuffle_status_changed"));
        });
        repeatButton.setOnClickListener(view -> {
            DeMediaPlayer.getInstance().toggleRepeatMode();
            handleMediaActionEvent(new GuiLibEvents.PlayEvent("_event_repeat_mode_changed"));
        });

        // Loaded once so play and pause updates swap these two drawables instead of loading
        // resources on every event.
        drawablePlay = ContextCompat.getDrawable(context, R.drawable.ic_baseline_play_arrow_24);
        drawablePause = ContextCompat.getDrawable(context, R.drawable.ic_baseline_pause_24);

        // May be null; each use in this class checks it, except onCacheAvailable, which runs only
        // after a registration made through a non-null proxy.
        proxy = DeMediaPlayer.getInstance().getProxy();

        //Initialize Shuffle and Repeat button drawables
        handleMediaActionEvent(new GuiLibEvents.PlayEvent("_event_shuffle_status_changed"));
        handleMediaActionEvent(new GuiLibEvents.PlayEvent("_event_repeat_mode_changed"));

    }

    /**
     * Hides the seek bar, both time labels, the title and the play button; previous, next, repeat
     * and shuffle stay visible, and showPlayControlWidgets restores exactly this set.
     */
    public void hidePlayControlWidgets() {
        seekBarPositionController.setVisibility(View.GONE);
        textViewTimeElapsed.setVisibility(View.GONE);
        textViewTimeRemaining.setVisibility(View.GONE);
        textViewCurrentAudio.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
    }

    public void showPlayControlWidgets() {
        seekBarPositionController.setVisibility(View.VISIBLE);
        textViewTimeElapsed.setVisibility(View.VISIBLE);
        textViewTimeRemaining.setVisibility(View.VISIBLE);
        textViewCurrentAudio.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
    }

    private Drawable drawablePlay;
    private Drawable drawablePause;

    public boolean isPlaying() {
        return DeMediaPlayer.getInstance().isPlaying();
    }

    /**
     * Stops playback and the service unconditionally, unlike onActivityDestroy, which does so only
     * while audio is playing.
     */
    public void onActivityFinish() {
        DeMediaPlayer.getInstance().stopAndRelease();
        context.stopService(getPlayServiceIntent());
    }

    public void onActivityPause() {

    }

    public void onActivityResume() {
        if (serviceLaunched)
            requestServiceForUI();
    }

    public AudioInfo getCurrentAudio() {
        return currentAudio;
    }

    /**
     * Detaches from the proxy first so no cache callback reaches the widgets of a destroyed
     * screen; a paused or prepared player is not released here.
     */
    public void onActivityDestroy() {
        if (proxy != null) {
            proxy.unregisterCacheListener(this);
        }
        if (DeMediaPlayer.getInstance().isPlaying()) {
            DeMediaPlayer.getInstance().stopAndRelease();
            context.stopService(getPlayServiceIntent());
        }
    }

    /**
     * The request is chosen from the player's state at click time; the icon changes only when the
     * service answers with a playing or paused event.
     */
    public void onActionPlayButton(View v) {

        if (DeMediaPlayer.getInstance().isPlaying()) {
            requestServiceToPause();
        } else {
            requestServiceToPlay();
        }
    }

    public void handleMediaActionEvent(GuiLibEvents.PlayEvent event) {
        switch (event.event) {
            case "_event_playing_started":
                mediaPlayingStarted();
                //Get current audio
                AudioInfo info = currentAudio = DeMediaPlayer.getInstance().getCurrentAudio();
                textViewCurrentAudio.setText(info.getTitle());

                // The listener is removed first so at most one URL is watched at a time; a fully
                // cached track gets secondary progress 100 without registering, otherwise percent
                // updates arrive in onCacheAvailable.
                if (proxy != null) {
                    proxy.unregisterCacheListener(this);
                    if (proxy.isCached(currentAudio.getUrl())) {
                        seekBarPositionController.setSecondaryProgress(100);
                    } else {
                        proxy.registerCacheListener(this, currentAudio.getUrl());
                    }
                }

                break;
            case "_event_paused":
                mediaPaused();
                break;
            case "_event_repeat_mode_changed":

                int icon;
                // ONE maps to the repeat-one icon, NONE to the repeat-off icon, and any other mode
                // to the plain repeat icon.
                switch (DeMediaPlayer.getInstance().getRepeatMode()) {
                    case ONE:
                        icon = R.drawable.ic_baseline_repeat_one_24;
                        break;
                    case NONE:
                        icon = R.drawable.ic_baseline_repeat_off_24;
                        break;
                    default:
                        icon = R.drawable.ic_baseline_repeat_24;
                        break;
                }

                Drawable drawable = ContextCompat.getDrawable(context, icon);
                repeatButton.setImageDrawable(drawable);

                break;
            case "_event_shuffle_status_changed":

                boolean shuffled = DeMediaPlayer.getInstance().isShuffled();
                int shuffleIcon = R.drawable.ic_baseline_shuffle_24;

                if (!shuffled) {
                    shuffleIcon = R.drawable.ic_baseline_shuffle_off_24;
                }

                shuffleButton.setImageDrawable(ContextCompat.getDrawable(context, shuffleIcon));
                break;
            case "_event_on_loop":
                onLoop(event);
                break;
            case "_event_stopped":
                onMediaStop();
                break;
        }
    }

    /**
     * Looks the entry up by list index, but the service then receives the entry's own getPosition
     * value.
     */
    public void play(int position) {
        AudioInfo audio = DeMediaPlayer.getInstance().getAudioInfoList().get(position);
        play(audio);
    }

    /**
     * Sends up to three requests in order: stop-and-release if something is playing, select the
     * playlist position, then play. currentAudio is set at once so getCurrentAudio reflects the
     * choice before the service reports back.
     */
    public void play(AudioInfo audioInfo) {

        if (DeMediaPlayer.getInstance().isPlaying()) {
            requestServiceToPauseAndRelease();
        }

        requestServiceToSetPlaylistPosition(audioInfo.getPosition());
        requestServiceToPlay();
        currentAudio = audioInfo;
    }

    /**
     * A stop is shown like a pause: only the play icon is restored, while title, times and seek
     * bar keep their last values.
     */
    private void onMediaStop() {
        mediaPaused();
    }

    /**
     * Copies the event's formatted times and progress to the widgets. The 70% test multiplies
     * before dividing, so truncation happens last: with max 15, 70*15/100 = 1050/100 = 10, so
     * progress 11 sets the flag and 10 does not.
     */
    private void onLoop(GuiLibEvents.PlayEvent event) {

        textViewTimeElapsed.setText(event.startTime);
        textViewTimeRemaining.setText(event.endTime);
        seekBarPositionController.setProgress(event.getCurrentProgress());
        seekBarPositionController.setMax(event.getMaxProgress());

        is70Percent = 70 * event.getMaxProgress() / 100 < event.getCurrentProgress();
    }

    private void mediaPaused() {
        AppCompatUtils.setImageButtonSrc(playButton, drawablePlay);
    }

    private void mediaPlayingStarted() {
        AppCompatUtils.setImageButtonSrc(playButton, drawablePause);
    }

    private void requestServiceToPlay() {
        requestServiceAction(PlayServiceLite.ACTION_PLAY, null);
    }

    private void requestServiceToSetPlaylistPosition(int position) {
        requestServiceAction(PlayServiceLite.ACTION_SET_PLAYLIST_POSITION, String.valueOf(position));
    }

    private void requestServiceToPause() {
        requestServiceAction(PlayServiceLite.ACTION_PAUSE, null);
    }

    private void requestServiceToPlayNext() {
        requestServiceAction(PlayServiceLite.ACTION_PLAY_NEXT, null);
    }

    private void requestServiceToPlayPrevious() {
        requestServiceAction(PlayServiceLite.ACTION_PLAY_PREVIOUS, null);
    }

    private void requestServiceToPauseAndRelease() {
        requestServiceAction(PlayServiceLite.ACTION_STOP_AND_RELEASE, null);
    }

    private void requestServiceToStopAndExit() {
        Log.e(TAG, "Requesting service to Stop and Exit");
        requestServiceAction(PlayServiceLite.ACTION_STOP_AND_EXIT, null);
    }

    private void requestServiceForUI() {
        requestServiceAction(PlayServiceLite.ACTION_REQUEST_UI, null);
    }

    private void requestServiceToToggleShuffleMode() {

    }

    private void requestServiceToToggleRepeatMode() {

    }

    private void seekMediaToPosition(int position) {
        requestServiceAction(PlayServiceLite.ACTION_SET_POSITION, String.valueOf(position));
    }

    private Intent getPlayServiceIntent() {
        return new Intent(context, PlayServiceLite.class);
    }

    /**
     * Every command goes through here. From Android 8.0 on, startForegroundService is used, which
     * requires the service to call startForeground soon after. The data extra is null for most
     * actions.
     */
    private void requestServiceAction(String action, String data) {
        Intent intent = getPlayServiceIntent();
        intent.putExtra(PlayServiceLite.KEY_ACTION, action);
        intent.putExtra(PlayServiceLite.KEY_DATA, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        serviceLaunched = true;
    }


    /**
     * Called by the proxy while the current URL downloads; at 100 the listener removes itself, and
     * fractional percents are truncated, so 99.7 shows as 99.
     */
    @Override
    public void onCacheAvailable(File file, String url, double percents) {
        Log.e(TAG, "OnCacheAvailable: " + percents);
        if (percents == 100)
            proxy.unregisterCacheListener(this);

        seekBarPositionController.setSecondaryProgress((int) percents);
    }

}
