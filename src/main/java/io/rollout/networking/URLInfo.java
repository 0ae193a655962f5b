/*
 * Pairs a base URL with a path and a flag marking a cache target; with a private constructor,
 * instances come only from direct, which sets the flag false, or fromCache, which sets it true.
 */
package io.rollout.networking;

import java.net.URL;

public class URLInfo {
    private URL url;
    private String path;
    private boolean isFromCache;

    private URLInfo(URL url, String path, boolean isFromCache) {
        this.url = url;
        this.path = path;
        this.isFromCache = isFromCache;
    }

    public static URLInfo direct(URL url, String path) {
        return new URLInfo(url, path, false);
    }

    public static URLInfo fromCache(URL url, String path) {
        return new URLInfo(url, path, true);
    }

    public URL getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public boolean isFromCache() {
        return isFromCache;
    }
}
