package com.galrerio.httpcache;

import java.io.File;

/**
 * Told how much of a URL is cached, as a percent from 0 to 100.
 */
public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, double percentsAvailable);
}
