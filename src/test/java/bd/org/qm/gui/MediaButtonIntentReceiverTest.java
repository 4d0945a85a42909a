/*
 * Sends ACTION_MEDIA_BUTTON broadcasts within the app and checks which PlayServiceLite actions the
 * receiver starts. Headset-hook presses 100 ms apart count as one gesture: one, two or three
 * presses give toggle, next or previous. The gesture is read after a further 500 ms of main-looper
 * time. Each media key maps to a single command, kept in the order pressed.
 */
package bd.org.qm.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonIntentReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void key(int code) {
        long now = SystemClock.uptimeMillis();
        // setPackage limits the broadcast to this app's own receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> commands() {
        // The idle lets a pending click count settle before the started services are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<String> actions = new ArrayList<>();
        Intent intent;
        // Drains every queued service intent, so the next call sees only new commands.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(PlayServiceLite.class.getName(), intent.getComponent().getClassName());
            actions.add(intent.getAction());
        }
        return actions;
    }

    private List<String> clicks(int count) {
        for (int i = 0; i < count; i++) {
            key(KeyEvent.KEYCODE_HEADSETHOOK);
            // 100 ms between presses keeps them inside one gesture, so three presses give a single
            // command.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return commands();
    }

    @Test
    public void headsetClicksToggleNextAndPrevious() {
        assertEquals(List.of(PlayServiceLite.ACTION_TOGGLE_PLAY_STATE), clicks(1));
        assertEquals(List.of(PlayServiceLite.ACTION_PLAY_NEXT), clicks(2));
        assertEquals(List.of(PlayServiceLite.ACTION_PLAY_PREVIOUS), clicks(3));
    }

    @Test
    public void mediaKeysMapToTheirCommands() {
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(List.of(PlayServiceLite.ACTION_PLAY, PlayServiceLite.ACTION_PAUSE,
                PlayServiceLite.ACTION_PLAY_NEXT, PlayServiceLite.ACTION_PLAY_PREVIOUS,
                PlayServiceLite.ACTION_STOP_AND_RELEASE), commands());
    }
}
