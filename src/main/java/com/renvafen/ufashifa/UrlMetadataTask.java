package com.renvafen.ufashifa;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a web track from its URL. */
class UrlMetadataTask extends InfoTask<String> {
    /** Gets the tags read from the track. */
    TrackInfoListener infoListener;
    private TrackInfo info;

    UrlMetadataTask(Listener listener) { super(listener); }

    @Override
    protected LoadedTrack doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            info = TrackInfo.read(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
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
