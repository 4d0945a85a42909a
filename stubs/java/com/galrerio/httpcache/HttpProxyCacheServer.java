package com.galrerio.httpcache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Replacement for the maker's HTTP caching proxy, which no registry serves. The first request for
 * a URL streams it as it is and downloads it once into the app's cache dir, telling the listeners
 * of that URL the percent cached (on the main thread); once the whole file is there, the cached
 * file's path is handed out instead of the URL.
 */
public class HttpProxyCacheServer {

    private static final String TAG = "HttpProxyCacheServer";

    private final File dir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, List<CacheListener>> listeners = new HashMap<>();
    private final Set<String> downloading = new HashSet<>();

    public HttpProxyCacheServer(Context context) {
        dir = new File(context.getCacheDir(), "audio-cache");
        dir.mkdirs();
    }

    public String getProxyUrl(String url) {
        File file = cacheFile(url);
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        download(url);
        return url;
    }

    public boolean isCached(String url) {
        return cacheFile(url).exists();
    }

    public synchronized void registerCacheListener(CacheListener listener, String url) {
        if (!listeners.containsKey(url)) {
            listeners.put(url, new ArrayList<>());
        }
        listeners.get(url).add(listener);
    }

    public synchronized void unregisterCacheListener(CacheListener listener) {
        for (List<CacheListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    private File cacheFile(String url) {
        return new File(dir, UUID.nameUUIDFromBytes(url.getBytes()).toString());
    }

    private synchronized void download(String url) {
        if (!downloading.add(url)) {
            return;
        }
        new Thread(() -> {
            File file = cacheFile(url);
            File part = new File(dir, file.getName() + ".part");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                long length = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int read;
                    int reported = -1;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        int percent = length > 0 ? (int) (done * 100 / length) : 0;
                        if (percent != reported && percent < 100) {
                            reported = percent;
                            notifyListeners(url, part, percent);
                        }
                    }
                }
                if (part.renameTo(file)) {
                    notifyListeners(url, file, 100);
                }
            } catch (IOException e) {
                Log.w(TAG, "Caching " + url + " failed", e);
                part.delete();
            } finally {
                synchronized (this) {
                    downloading.remove(url);
                }
            }
        }).start();
    }

    private void notifyListeners(String url, File file, double percents) {
        mainHandler.post(() -> {
            List<CacheListener> current;
            synchronized (this) {
                List<CacheListener> list = listeners.get(url);
                current = list == null ? new ArrayList<>() : new ArrayList<>(list);
            }
            for (CacheListener listener : current) {
                listener.onCacheAvailable(file, url, percents);
            }
        });
    }
}
