package bd.org.qm.gui;

/**
 * Holds the MediaConfig the player service uses for its notification.
 */
public class MediaConfigManager {

    private static final MediaConfig config = new DefaultMediaConfig();

    public static MediaConfig getConfig() {
        return config;
    }
}
