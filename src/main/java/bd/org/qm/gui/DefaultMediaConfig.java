/*
 * Fixed MediaConfig values: activity AudioPlayerActivity, icon play_red_x512, "Audio Player" for
 * content info and channel name, id 9801, channel "player_channel".
 */
package bd.org.qm.gui;

public class DefaultMediaConfig implements MediaConfig {
    @Override
    public Class<?> getContentIntentClass() {
        return AudioPlayerActivity.class;
    }

    @Override
    public int getLargeIconResForNotification() {
        return R.drawable.play_red_x512;
    }

    @Override
    public String getContentInfoForNotification() {
        return "Audio Player";
    }

    @Override
    public String getNotificationChannelName() {
        return "Audio Player";
    }

    @Override
    public int getNotificationId() {
        return 9801;
    }

    @Override
    public String getPlayerNotificationChannelId() {
        return "player_channel";
    }
}
