/*
 * Runs a MediaMetadataRetriever off the main thread on the first track given and keeps the tags in
 * info. Back on the main thread, onPostExecute hands the tags to infoListener when one is set, or
 * else reports the empty track to listener. A failed read goes to fail() instead.
 */
package com.renvafen.ufashifa;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset or web track for the track info dialog. */
abstract class TagTask<P> extends InfoTask<P> {
    /** Gets the tags read from the track. */
    TrackInfoListener infoListener;
    private TrackInfo info;

    TagTask(Listener listener) { super(listener); }

    /** Points the retriever at the track. */
    abstract void setSource(MediaMetadataRetriever retriever, P track) throws IOException;

    @Override
    @SafeVarargs
    protected final LoadedTrack doInBackground(P... tracks) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, tracks[0]);
            info = TrackInfo.read(retriever);
        } catch (IOException | RuntimeException e) {
            // Returning null is how onPostExecute learns that the read failed.
            return null;
        }
        // A non-null result only signals success; the tags travel in info.
        return LoadedTrack.empty();
    }

    @Override
    protected void onPostExecute(LoadedTrack track) {
        if (track == null)
            fail();
        else if (infoListener != null)
            infoListener.onTrackInfo(info);
        else
            listener.onInfoLoaded(track);
    }
}
