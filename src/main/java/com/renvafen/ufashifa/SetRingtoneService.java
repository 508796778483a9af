/*
 * Handles one request per intent on the IntentService worker thread. copyTrack writes the track
 * into the public alarms, notifications or ringtones folder. onHandleIntent then adds that file to
 * the external audio media store with the matching sound flag and makes the new entry the system
 * default for that type. Every request ends in one local broadcast: RINGTONE_SET on success, or
 * ERROR with a message naming the track; only an IOException is turned into ERROR.
 */
package com.renvafen.ufashifa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared folder for its kind of system sound, registers it with the
 * media store and makes it the default sound of that kind, then tells the screen how it went.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.renvafen.ufashifa.SetRingtoneService.";

    public SetRingtoneService() { super("SetRingtoneService"); }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // Without a type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // This assumes success; it is replaced by an ERROR intent if any step below throws
        // IOException.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            String path = copyTrack(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type).getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the extension of the copied file's name.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(path));
            // For the ringtone, notification and alarm types exactly one of these three flags is
            // true; any other type sets none of them.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI means the insert failed, so it takes the same error path as a failed
            // copy.
            if (uri == null)
                throw new IOException("Not added to the media store: " + path);
            // This runs only after a successful insert, so the default always points at a media
            // store entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.renvafen.ufashifa.extra.ERROR_MESSAGE", getString(R.string.unable_to_set_sound, item.title));
        }
        // Both outcomes get this category, so receivers whose filter lists the default category
        // match them.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the asset, the downloaded copy or the web file into the folder for the sound type. */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // Any type other than alarm or notification goes to the ringtones folder.
        String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // The return value is ignored; if the folder can't be made, opening the output file below
        // throws an IOException.
        dir.mkdirs();
        // The file is named after the URL's last path segment, so an earlier copy with the same
        // name is overwritten.
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        // The map may be null when none is registered; then only the asset or the network is
        // tried.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        InputStream in;
        // Sources are tried in this order: the bundled asset (under folder when it is non-empty),
        // then the cached download, then the network.
        if (item.isAssetFile())
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        else if (cache != null && cache.isCached(item.url))
            in = new FileInputStream(cache.getPath(item.url));
        else
            in = new URL(item.url).openStream();
        // Both streams are closed even if a read or write fails, and the failure reaches
        // onHandleIntent as an IOException.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
        return file;
    }
}
