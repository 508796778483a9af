/*
 * Fetches the status page in doInBackground and parses it with LoadedTrack.fromStatusPage. On
 * failure it returns null and leaves the reason in errorState, which onPostExecute reads on the
 * main thread. When a callback is set, it takes the result instead of the listener, and on failure
 * it is told before fail runs.
 */
package com.renvafen.ufashifa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live stream's server status from the "7.html" page at the stream URL's host and port. */
class LiveMetadataTask extends InfoTask<String> {
    /** The status page can't be fetched. */
    static final int PAGE_UNREACHABLE = -1;
    /** The status page is short or garbled. */
    static final int PAGE_UNREADABLE = -3;

    /** Told of the loaded track, and of a status page that can't be read (onError). */
    TrackCallback callback;
    private String url;
    private int errorState;

    LiveMetadataTask(Listener listener) { super(listener); }

    @Override
    protected LoadedTrack doInBackground(String... urls) {
        url = urls[0];
        LoadedTrack track;
        try {
            track = LoadedTrack.fromStatusPage(read(new URL(new URL(url), "/7.html")));
        } catch (IOException e) {
            errorState = PAGE_UNREACHABLE;
            return null;
        }
        // The page was fetched, but fromStatusPage rejected it.
        if (track == null)
            errorState = PAGE_UNREADABLE;
        return track;
    }

    @Override
    protected void onPostExecute(LoadedTrack track) {
        // A failure reaches both the callback and fail, so onFailure, or the listener's empty
        // track, still fires when a callback is set.
        if (track == null) {
            if (callback != null)
                callback.onError(url, errorState);
            fail();
        } else if (callback != null)
            callback.onTrackLoaded(track);
        else
            listener.onInfoLoaded(track);
    }

    private static String read(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)page.openConnection();
        // SHOUTcast servers answer clients that aren't browsers with the stream instead of the page
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
