/*
 * Declares the operations a cache client uses, all keyed by track URL, plus StatusListener,
 * through which state changes are pushed to the client.
 */
package com.renvafen.ufashifa;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: downloads of track URLs to local files and the state
 * of each entry.
 */
public interface AudioCacheManager {
    /**
     * Receives the key and the entry's new state each time the map reports a change.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State status);
    }

    boolean queueDownload(String uri);
    boolean download(String key, boolean overwrite, boolean playWhenDone, PendingIntent autoplayIntent);
    void setItemFlag(String key, boolean cached);
    boolean deleteItem(String key);
    CacheItem getItem(String key);
    boolean isCached(String key);
    String getItemPath(String key);
    boolean containsItem(String key);
}
