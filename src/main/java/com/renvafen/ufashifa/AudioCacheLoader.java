/*
 * Handles one request at a time on IntentService's worker thread. It loads the named cache file
 * through AudioCacheMap.load and registers the result with AudioCacheService. The broadcast action
 * starts as LOADED and is replaced when the load fails, in which case nothing is registered.
 */
package com.renvafen.ufashifa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers its map with AudioCacheService under that name and
 * broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read. The
 * request's extras (MERGE_AND_DELETE too) travel back with the broadcast.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.renvafen.ufashifa.extra.FILENAME");
        String action = "com.renvafen.ufashifa.AudioCacheLoader.broadcast.LOADED";

        try {
            // FileNotFoundException is a subclass of IOException, so it must be caught first; that
            // way a missing file reports FILE_NOT_FOUND rather than ERROR.
            AudioCacheService.registerCacheMap(file, AudioCacheMap.load(this, file));
        } catch (FileNotFoundException e) {
            action = "com.renvafen.ufashifa.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.renvafen.ufashifa.AudioCacheLoader.broadcast.ERROR";
        }

        // putExtras copies every extra of the request onto the broadcast, so a receiver can tell
        // which file and which request the result answers.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
