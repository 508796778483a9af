/*
 * Handles one save request at a time on the IntentService worker thread. It first goes to the
 * foreground with the shared notification, then looks up the live map by file name in
 * AudioCacheService and writes it with AudioCacheMap.save. The broadcast carries only FILENAME,
 * unlike the loader and the updater, which echo every extra of the request.
 */
package com.renvafen.ufashifa;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under FILENAME to that private file,
 * then broadcasts SAVED, or ERROR when the write fails.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() { super("AudioCacheSaver"); }

    /**
     * Shown by the saver and the updater, which are started with startForegroundService, on the
     * "audio_cache" channel that AudioCacheService creates.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                   .setContentTitle(context.getString(R.string.audio_cache_saving))
                   .setSmallIcon(android.R.drawable.stat_notify_sync).build();
    }

    @Override protected void onHandleIntent(Intent intent) {
        // A service started with startForegroundService must call startForeground shortly
        // afterwards, so this happens before any file work.
        startForeground(R.id.audio_cache_notification, notification(this));

        String file = intent.getStringExtra("com.renvafen.ufashifa.extra.FILENAME");
        String action = "com.renvafen.ufashifa.AudioCacheSaver.broadcast.SAVED";

        try {
            AudioCacheService.getCacheMap(file).save(this, file);
        } catch (IOException e) {
            action = "com.renvafen.ufashifa.AudioCacheSaver.broadcast.ERROR";
        }

        // A receiver matches the result to its request by FILENAME alone, because the request's
        // other extras are not copied.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.renvafen.ufashifa.extra.FILENAME", file));
    }
}
