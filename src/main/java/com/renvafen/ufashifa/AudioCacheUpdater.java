/*
 * Goes to the foreground first, then finds the map to change. It prefers the one AudioCacheService
 * has registered under the file name, so that a live map and its listeners see the update, and
 * otherwise loads the file or starts from an empty map. It then sets the path, the cached flag and
 * the state, in that order, and saves the whole map.
 */
package com.renvafen.ufashifa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY saved at PATH) as cached and DOWNLOADED in the cache file
 * AUDIO_CACHE_FILENAME, which is not AudioCacheService's current one: in its registered map if
 * there is one, else in the file's content (a new map when there is no file), and writes the file.
 * Broadcasts SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));

        String file = intent.getStringExtra("com.renvafen.ufashifa.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.renvafen.ufashifa.extra.KEY");
        String action = "com.renvafen.ufashifa.AudioCacheUpdater.broadcast.SAVED";

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(file);

            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, file);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }

            // The path is set first, so a listener told about the cached flag or the DOWNLOADED
            // state can already read the file's new path.
            map.setPath(key, intent.getStringExtra("com.renvafen.ufashifa.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.State.DOWNLOADED);
            // When the registered map is used, save writes every entry in it, including changes
            // other callers have made.
            map.save(this, file);
        } catch (IOException e) {
            action = "com.renvafen.ufashifa.AudioCacheUpdater.broadcast.ERROR";
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
