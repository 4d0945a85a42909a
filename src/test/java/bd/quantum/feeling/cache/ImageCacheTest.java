/*
 * Drives ImageCache.display on bare ImageViews and judges each result only by the colour of the
 * top-left pixel: the grey of the placeholder or the blue of the image the AppHost server sends
 * for feeling 101. A new AppHost is created and started before each test and closed after it, so
 * each test can look up stored feelings by node.
 */
package bd.quantum.feeling.cache;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import bd.quantum.feeling.AppHost;
import bd.quantum.feeling.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {

    /**
     * ARGB colours of pixel (0, 0): the placeholder drawable's grey and the blue of the downloaded
     * image.
     */
    private static final int PLACEHOLDER = 0xFF9E9E9E;
    private static final int SKY = 0xFF1E88E5;

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.start();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void placeholderThenServedImageThenFromMemoryAndDisk() {
        String url = FeelingsStorageCache.getInstance().getFeelingsByNode("101").getImageURL();
        // The first display shows the placeholder at once; the downloaded bitmap arrives only
        // after the looper runs, so the test idles until the pixel turns blue.
        ImageView first = show(ImageCache.getInstance(), url);
        assertEquals(PLACEHOLDER, color(first));
        AppHost.idleUntil(() -> color(first) == SKY);

        // With the server stopped, a second display on the shared instance must already be blue,
        // from memory, while a new ImageCache with empty memory can only get the image from the
        // file on disk.
        host.server.stop();
        assertEquals(SKY, color(show(ImageCache.getInstance(), url)));
        ImageView fromDisk = show(new ImageCache(), url);
        AppHost.idleUntil(() -> color(fromDisk) == SKY);
    }

    @Test
    public void undecodableFileOnDiskIsFetchedAgain() throws Exception {
        String url = FeelingsStorageCache.getInstance().getFeelingsByNode("101").getImageURL();
        // Three bytes that no image decoder accepts, written under the name the cache uses for
        // this image, so the cache must download the image again.
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "sky.png").toPath(), new byte[]{1, 2, 3});
        ImageView view = show(ImageCache.getInstance(), url);
        AppHost.idleUntil(() -> color(view) == SKY);
    }

    @Test
    public void feelingWithoutImageKeepsPlaceholder() {
        String url = FeelingsStorageCache.getInstance().getFeelingsByNode("103").getImageURL();
        ImageView view = show(ImageCache.getInstance(), url);
        // Node 103 has no usable image, so after 300 ms of idling the view must still show the
        // placeholder.
        AppHost.idleFor(300);
        assertEquals(PLACEHOLDER, color(view));
    }

    private static ImageView show(ImageCache cache, String url) {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        cache.display(url, view, R.drawable.picture_default_2010);
        return view;
    }

    /**
     * Assumes display always leaves a BitmapDrawable in the view, placeholder included; any other
     * drawable would throw ClassCastException here.
     */
    private static int color(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }
}
