/*
 * Serves Feelings records by id from an in-memory LRU cache, reading through a
 * FeelingsStorageCache on a miss and storing the result; getInstance makes one process-wide
 * instance lazily.
 */
package bd.quantum.feeling.cache;

import android.content.Context;
import android.util.Log;
import android.util.LruCache;

import bd.quantum.feeling.core.Feelings;

public class FeelingsCache {

    private static final String TAG = "FeelingsCache";

    private static FeelingsCache instance;

    public static FeelingsCache getInstance(Context context) {
        if (instance == null) {
            instance = new FeelingsCache(context);
        }
        return instance;
    }

    private FeelingsStorageCache feelingsStorageCache;
    private Cache cache;

    private FeelingsCache(Context context) {
        // This is a separate helper from the one made by FeelingsStorageCache.init, and it opens
        // the same database file.
        feelingsStorageCache = new FeelingsStorageCache(context);

        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Cache does not override sizeOf, so each entry counts as one and this number caps the
        // entry count; for example a 256 MB heap gives 262144 / 8 = 32768 entries.
        final int cacheSize = maxMemory / 8; //Use 1/8th of the available memory for this memory cache.
        cache = new Cache(cacheSize);

        Log.d(TAG, "Max Memory : " + maxMemory + ", Video Cache Size : " + cacheSize);
    }

    public Feelings get(int id) {
        Feelings feelings = cache.get(id);
        if (null == feelings) {
            feelings = feelingsStorageCache.getFeelingsBy(id);
            cache.put(id, feelings);
        }
        return feelings;
    }

    private class Cache extends LruCache<Integer, Feelings> {
        public Cache(int maxSize) {
            super(maxSize);
        }
    }
}
