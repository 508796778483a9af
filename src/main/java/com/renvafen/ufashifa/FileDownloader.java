/*
 * As an IntentService, it handles requests one at a time on a worker thread, while onStartCommand
 * runs on the main thread as each request arrives. Cancelling relies on that split: onStartCommand
 * records the URI before the cancel waits in the queue, the worker checks the set before
 * connecting and between reads, and the queued cancel removes the URI once the requests ahead of
 * it are done.
 */
package com.renvafen.ufashifa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. A CANCEL request
 * takes effect at once, in onStartCommand, on the running or queued download of its URI; reaching
 * onHandleIntent after those, it is cleared again.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.renvafen.ufashifa.FileDownloader.action.CANCEL";

    /**
     * Written on the main thread and read on the worker, so the set is concurrent; a URI stays in
     * it from the moment its cancel arrives until that cancel is handled.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() { super("FileDownloader"); }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra("com.renvafen.ufashifa.extra.FROM_URI"));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent request) {
        String uri = request.getStringExtra("com.renvafen.ufashifa.extra.FROM_URI");

        if (CANCEL.equals(request.getAction())) {
            cancelled.remove(uri);
            return;
        }

        File file = new File(request.getStringExtra("com.renvafen.ufashifa.extra.TO_PATH"));
        // Starts as CANCELLED, so a URI cancelled before its turn and a download that returns
        // false both end in a CANCELLED broadcast.
        String event = "CANCELLED", error = null;

        try {
            if (!cancelled.contains(uri) && download(request, uri, file))
                event = "DOWNLOADED";
        } catch (IOException e) {
            event = "ERROR";
            error = e.getMessage();
        }

        // a cancelled or failed download leaves no partial file
        if (!event.equals("DOWNLOADED"))
            file.delete();

        // ERROR_MESSAGE stays null unless an IOException was caught; the copied request extras
        // tell receivers which download the event belongs to.
        send(reply(event, request).putExtra("com.renvafen.ufashifa.extra.ERROR_MESSAGE", error));
    }

    /**
     * Returns false when the download was cancelled before its end. A content type on the
     * UNACCEPTABLE_MIME_TYPES list is refused with an IOException, before anything is written.
     */
    private boolean download(Intent request, String uri, File file) throws IOException {
        send(reply("DOWNLOADING", request));

        HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();

        try {
            connection.setRequestProperty("Accept", request.getStringExtra("com.renvafen.ufashifa.extra.ACCEPT_HEADER"));

            // getContentType opens the connection, so the Accept header has to be set before it.
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra("com.renvafen.ufashifa.extra.UNACCEPTABLE_MIME_TYPES");

            // Only the media type before any parameters is compared, so "audio/mpeg; charset=x" is
            // checked as "audio/mpeg".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim()))
                throw new IOException(getString(R.string.download_refused, type));

            long total = connection.getContentLengthLong(), done = 0, reported = -1;
            byte[] buffer = new byte[8192];

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked before each write, so a cancel stops the copy within one read; the
                    // caller then deletes the partial file.
                    if (cancelled.contains(uri))
                        return false;

                    out.write(buffer, 0, n);
                    done += n;

                    // one broadcast per whole percent, or per read when the size is unknown
                    long step = total > 0 ? done * 100 / total : done;

                    // With a total of 1,000,000 bytes, 8192 bytes done gives step 0 and a first
                    // broadcast, because reported starts at -1; 16384 bytes gives step 1 and
                    // another. An unknown length of -1 makes step the byte count, so every read
                    // broadcasts.
                    if (step != reported) {
                        reported = step;
                        send(reply("PROGRESS", request).putExtra("com.renvafen.ufashifa.extra.PROGRESS_BYTES", done)
                            .putExtra("com.renvafen.ufashifa.extra.TOTAL_BYTES", total));
                    }
                }
            }

            return true;
        } finally {
            connection.disconnect();
        }
    }

    private Intent reply(String event, Intent request) {
        return new Intent("com.renvafen.ufashifa.FileDownloader.broadcast." + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
