package bd.org.qm.gui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServer;

/**
 * The host's part for the player, as the device would do it: three tracks served from
 * 127.0.0.1, media decoding by Robolectric's ShadowMediaPlayer with the given track length, and
 * PlayServiceLite run for each command that is sent to it.
 */
public class PlayerHost {

    public final StubServer server;
    public final List<AudioInfo> tracks = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlayServiceLite> service;
    private int startId;

    public PlayerHost(int trackLength) throws Exception {
        server = new StubServer();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackLength, 0));
        for (int i = 0; i < 3; i++) {
            tracks.add(new AudioInfo("Track " + (i + 1), server.url("/files/track" + (i + 1) + ".wav"), i));
        }
    }

    /** Hands each intent started for PlayServiceLite to the service, creating it when needed. */
    public PlayServiceLite deliverCommands() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService(PlayServiceLite.class).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service == null ? null : service.get();
    }

    /** Sends one command to the service as a notification or media key would. */
    public PlayServiceLite command(String action) {
        app.startService(new Intent(app, PlayServiceLite.class).setAction(action));
        return deliverCommands();
    }

    public void close() {
        DeMediaPlayer.releaseInstance();
        server.stop();
    }
}
