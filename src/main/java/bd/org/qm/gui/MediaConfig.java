/*
 * Supplies the activity class, large icon, texts and ids for the player notification and its
 * channel.
 */
package bd.org.qm.gui;

public interface MediaConfig {
    Class<?> getContentIntentClass();

    int getLargeIconResForNotification();

    String getContentInfoForNotification();

    String getNotificationChannelName();

    int getNotificationId();

    String getPlayerNotificationChannelId();

}
