package bd.org.qm.gui;

/**
 * One track of a playlist: its title, its URL and its index in the list registered with
 * DeMediaPlayer.registerMediaList.
 */
public class AudioInfo {

    private final String title;
    private final String url;
    private final int position;

    public AudioInfo(String title, String url, int position) {
        this.title = title;
        this.url = url;
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public int getPosition() {
        return position;
    }
}
