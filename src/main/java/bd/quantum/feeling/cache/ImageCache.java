/*
 * Shows remote images in ImageView widgets through three levels: a memory LRU of bitmaps keyed by
 * URL, files in the app cache directory named by the URL's last path segment, and a network
 * download. display sets the placeholder, then uses a memory hit at once or starts a SetImageTask.
 * The task tries the file, else downloads into the file and decodes it, scales it to the view and
 * puts the bitmap in memory, and then sets it on the UI thread. getInstance makes one shared
 * instance lazily.
 */
package bd.quantum.feeling.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageCache {

    private static final String TAG = "ImageCache";

    private static ImageCache instance;

    public static ImageCache getInstance() {
        if (instance == null) instance = new ImageCache();
        return instance;
    }

    private class BitmapLruCache extends LruCache<String, Bitmap> {
        public BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Sizes are in kilobytes to match the kilobyte cacheSize; for example a 256 MB heap
            // gives a 32768 KB budget.
            return value.getByteCount() / 1024;
        }
    }

    BitmapLruCache cache;

    public ImageCache() {

        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8; //Use 1/8th of the available memory for this memory cache.

        Log.d(TAG, "max memory " + maxMemory + " cache size " + cacheSize);

        cache = new BitmapLruCache(cacheSize);
    }

    private void clean_up() {
        cache.evictAll();
    }

    public void display(String url, ImageView imageView, int defaultDrawableResId) {

        // The placeholder is set first, so it still shows for a null URL or while a load is
        // pending.
        imageView.setImageResource(defaultDrawableResId);

        if (url == null) return;

        Bitmap bmp = cache.get(url);

        if (bmp != null) {
            imageView.setImageBitmap(bmp);
        } else {
            new SetImageTask(imageView).execute(url);
        }
    }

    private class SetImageTask extends AsyncTask<String, Void, Integer> {

        String DIR;

        private ImageView imageview;

        private Bitmap bmp;

        public SetImageTask(ImageView imageView) {
            this.imageview = imageView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // This runs on the UI thread before doInBackground, which builds its file paths from
            // DIR.
            DIR = imageview.getContext().getCacheDir().getAbsolutePath();
        }

        @Override
        protected Integer doInBackground(String... params) {

            int isAlright = 0;

            String url = params[0];

            try {

                String filename = url.substring(url.lastIndexOf('/') + 1);

                bmp = getBitmapFromStorage(DIR + "/" + filename);

                if (bmp == null)
                    bmp = getBitmapFromURL(url);

                // The result code is 1 only when a bitmap was found, and onPostExecute sets the
                // image only for 1.
                if (bmp != null) isAlright = 1;
                else return isAlright;

                cache.put(url, bmp);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return isAlright;
        }

        @Override
        protected void onPostExecute(Integer integer) {

            if (integer == 1) {
                imageview.setImageBitmap(bmp);
            }

            super.onPostExecute(integer);
        }

        private Bitmap getBitmapFromStorage(String path) {
            Bitmap bitmap = null;

            File file = new File(path);

            if (!file.exists()) return bitmap;

            // A view not yet laid out reports 0, and then the raw size is used for that side.
            int w = imageview.getWidth();
            int h = imageview.getHeight();

            Bitmap raw = BitmapFactory.decodeFile(path);
            // A partial or undecodable file is dropped, so the image is fetched again.
            if (raw == null) {
                file.delete();
                return bitmap;
            }
            Matrix mat = new Matrix();
            // CENTER keeps the aspect ratio by using the smaller scale: a 400x200 image in a
            // 100x100 view is scaled by 0.25 to 100x50.
            mat.setRectToRect(
                    new RectF(0, 0, raw.getWidth(), raw.getHeight()),
                    new RectF(0, 0, w == 0 ? raw.getWidth() : w, h == 0 ? raw.getHeight() : h),
                    Matrix.ScaleToFit.CENTER);
            bitmap = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), mat, true);

            return bitmap;
        }

        private Bitmap getBitmapFromURL(String urlText) {
            Bitmap bitmap = null;

            try {
                URL url = new URL(urlText);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // This matches the name used for the lookup in doInBackground, so the next load
                // finds this file.
                String filename = urlText.substring(urlText.lastIndexOf('/') + 1);
                String path = DIR + "/" + filename;

                File file = new File(path);
                if (!file.exists()) {
                    file.createNewFile();
                }

                OutputStream output = new FileOutputStream(file);

                byte[] buffer = new byte[4096];

                int len;

                while ((len = input.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                    output.flush();
                }

                input.close();
                output.close();

                // Decoding from the written file reuses the scaling above.
                bitmap = getBitmapFromStorage(path);

            } catch (IOException ex) {
                // Network or file errors leave bitmap null, so the task reports failure.
                ex.printStackTrace();
            }

            return bitmap;
        }

    }
}
