/*
 * Shows the player screen by inflating its layout, wrapping it in a MediaUiController, and passing
 * each PlayEvent that EventBus posts to that controller on the main thread. The controller is
 * built before the activity registers for events, so any event delivered afterwards finds it. On
 * destroy the activity unregisters first, so no further event reaches a controller that is being
 * torn down.
 */
package bd.org.qm.gui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The player screen: a MediaUiController over its layout, fed with the player's events.
 */
public class AudioPlayerActivity extends AppCompatActivity {

    private MediaUiController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated root is kept because the controller is built over it.
        View layout = getLayoutInflater().inflate(R.layout.activity_audio_player, null);
        setContentView(layout);
        controller = MediaUiController.buildWith(layout);
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayEvent(GuiLibEvents.PlayEvent event) {
        controller.handleMediaActionEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.onActivityResume();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        controller.onActivityDestroy();
        super.onDestroy();
    }
}
